// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): editable text with a cursor and a changed-listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> changedListener;
    private class_2561 placeholder;
    private boolean drawsBackground = true;
    private boolean textShadow;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public String method_1882() {
        return text;
    }

    /** setText: cut to the maximum length, cursor to the end, listener fired at once. */
    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = text.length();
        changed();
    }

    /** write: inserts at the cursor. */
    public void method_1867(String value) {
        String inserted = text.substring(0, cursor) + value + text.substring(cursor);
        // The whole joined text is trimmed, so text after the cursor can be lost; Minecraft
        // shortens only the inserted part, strips invalid characters such as the section sign and
        // replaces any selection.
        if (inserted.length() > maxLength) inserted = inserted.substring(0, maxLength);
        cursor = Math.min(inserted.length(), cursor + value.length());
        text = inserted;
        changed();
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_1872(boolean shiftKeyPressed) {
        cursor = text.length();
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void method_71503(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    @Override
    public boolean standInType(String typed) {
        if (!focused || !field_22764) return false;
        method_1867(typed);
        return true;
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (!focused) return false;
        // Only backspace, left, right, home and end are handled; Minecraft also handles delete,
        // shift selection, control word moves, and copy, cut, paste and select-all.
        switch (input.method_74228()) {
            case 259 -> {
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        boolean inside = method_25405(click.comp_4798(), click.comp_4799());
        method_25365(inside);
        return inside;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        int x = method_46426();
        int y = method_46427();
        if (drawsBackground) {
            context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, 0xFFA0A0A0);
            context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        }
        int textY = y + (field_22759 - 8) / 2;
        if (text.isEmpty() && placeholder != null) {
            context.method_51439(textRenderer, placeholder, x + 4, textY, 0xFF808080, textShadow);
        } else {
            context.method_51433(textRenderer, textRenderer.method_27523(text, field_22758 - 8), x + 4, textY, 0xFFE0E0E0, textShadow);
        }
    }
}
