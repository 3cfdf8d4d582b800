// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture made from an image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        this.image = image;
    }

    public class_1011 standInImage() {
        return image;
    }
}
