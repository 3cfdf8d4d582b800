// Stand-in for Minecraft's MessageType (intermediary class_2556): its Parameters are passed along with chat, never read.
package net.minecraft;

public final class class_2556 {
    private class_2556() {
    }

    public record class_7602(class_2561 name) {
    }
}
