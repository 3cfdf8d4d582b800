// Stand-in for Minecraft's SliderWidget (intermediary class_357): a value in 0..1 set by clicking along the widget.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** updateMessage */
    protected abstract void method_25346();

    /** applyValue */
    protected abstract void method_25344();

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        double value = (click.comp_4798() - (method_46426() + 4)) / (double) (field_22758 - 8);
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        // applyValue runs even when the value is unchanged; Minecraft calls it only after a
        // change.
        method_25344();
        method_25346();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }
}
