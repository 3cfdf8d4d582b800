// Stand-in for Minecraft's Screen (intermediary class_437): children, focus, init and close.
package net.minecraft;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** init(client, width, height): sets the size, clears the children and runs init(). */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    /** removed */
    public void method_25432() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, deltaTicks);
        }
    }

    /**
     * Empty in this stub, while Minecraft's Screen draws a background here, such as a blur or
     * darkening over the world.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape always closes the screen here, while Minecraft's Screen first asks
        // shouldCloseOnEsc and also moves focus on Tab and the arrow keys.
        if (input.method_74228() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(input);
    }

    @Override
    public boolean standInType(String text) {
        return focused != null && focused.standInType(text);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                if (click.method_74245() == 0) method_25398(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        children.add(child);
        drawables.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
        drawables.clear();
        focused = null;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    public class_364 method_25399() {
        return focused;
    }

    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    public void method_25398(boolean dragging) {
        this.dragging = dragging;
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    /** insertText: a plain screen has nowhere to put it. */
    protected void method_25415(String text, boolean override) {
    }

    /** handleClickEvent: runs a click event as the game would. */
    protected static void method_71999(class_2558 clickEvent, class_310 client, class_437 screen) {
        if (clickEvent instanceof class_2558.class_10609 run) {
            String command = run.comp_3506().startsWith("/") ? run.comp_3506().substring(1) : run.comp_3506();
            client.method_1562().method_45730(command);
        } else if (clickEvent instanceof class_2558.class_10608 url) {
            // The link opens at once here, while Minecraft checks the chat-links option and may
            // first ask in a confirmation screen.
            class_156.method_668().method_673(url.comp_3505());
        } else if (clickEvent instanceof class_2558.class_10607 file) {
            class_156.method_668().method_60932(Path.of(file.comp_3504()));
        } else if (clickEvent instanceof class_2558.class_10606 copy) {
            client.field_1774.method_1455(copy.comp_3503());
        } else if (clickEvent instanceof class_2558.class_10610 suggest && screen != null) {
            screen.method_25415(suggest.comp_3507(), true);
        }
    }
}
