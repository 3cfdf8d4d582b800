// Stand-in for Minecraft's GameOptions (intermediary class_315): the chat width option.
package net.minecraft;

public class class_315 {
    private final class_7172<Double> chatWidth = new class_7172<>(1.0);

    public class_7172<Double> method_42556() {
        return chatWidth;
    }
}
