// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a positioned widget with a message.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    private int x;
    private int y;
    protected int field_22758;
    protected int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected class_2561 field_22754;
    protected boolean focused;
    protected boolean hovered;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22754 = message;
    }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return field_22758; }

    public int method_25364() { return field_22759; }

    public void method_55444(int width, int height, int x, int y) {
        this.field_22758 = width;
        this.field_22759 = height;
        this.x = x;
        this.y = y;
    }

    public class_2561 method_25369() { return field_22754; }

    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }

    public void method_25355(class_2561 message) { this.field_22754 = message; }

    @Override
    public boolean method_25370() { return focused; }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    public boolean method_49606() { return hovered; }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        if (!field_22764) return;
        // Hover ignores the scissor, and the tooltip stored by method_47400 is never drawn;
        // Minecraft also requires the point to be inside the scissor and renders the tooltip after
        // the widget.
        hovered = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, deltaTicks);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks);

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (!field_22763 || !field_22764 || click.method_74245() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) {
            return false;
        }
        // No sound plays here, unlike Minecraft, which plays the button press sound before
        // onClick.
        method_25348(click, doubled);
        return true;
    }

    /** onClick */
    public void method_25348(class_11909 click, boolean doubled) {
    }
}
