// Stand-in for Minecraft's ChatInputSuggestor (intermediary class_4717): the command suggestion popup; it never has suggestions here.
package net.minecraft;

public class class_4717 {
    /** maxSuggestionSize: how many suggestion rows show at once. */
    private final int field_21612;
    private boolean windowActive;

    public class_4717() {
        this.field_21612 = 10;
    }

    public void method_23933(boolean windowActive) {
        this.windowActive = windowActive;
    }

    public void method_23934() {
    }

    public void method_23923(class_332 context, int mouseX, int mouseY) {
    }

    public boolean method_23922(class_11909 click) {
        return false;
    }

    public boolean method_23921(double amount) {
        return false;
    }

    public boolean method_53867() {
        return false;
    }
}
