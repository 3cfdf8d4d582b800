// Stand-in for Minecraft's KeyInput (intermediary class_11908): a GLFW key code with its modifiers.
package net.minecraft;

public record class_11908(int key, int scancode, int modifiers) {
    public int method_74228() {
        return key;
    }
}
