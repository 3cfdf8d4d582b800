// Stand-in for Minecraft's TextureManager (intermediary class_1060): registered textures by identifier.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();

    /** registerTexture */
    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
    }

    /** destroyTexture */
    public void method_4615(class_2960 id) {
        textures.remove(id);
    }

    public class_1043 standInTexture(class_2960 id) {
        return textures.get(id);
    }
}
