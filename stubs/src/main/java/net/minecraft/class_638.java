// Stand-in for Minecraft's ClientWorld (intermediary class_638): present while the player is in a world.
package net.minecraft;

public class class_638 {
    private final class_5321 registryKey = new class_5321(class_2960.method_60655("minecraft", "overworld"));

    public class_5321 method_27983() {
        return registryKey;
    }
}
