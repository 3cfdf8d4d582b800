// Stand-in for Minecraft's ButtonWidget (intermediary class_4185): a button that runs its press action when clicked.
package net.minecraft;

public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = supplier -> supplier;

    protected final class_4241 onPress;

    /**
     * The narration argument is ignored here, while Minecraft's button uses it to build its
     * narration message.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        // This stub fills a flat rectangle, lighter when hovered and grey when inactive, where
        // Minecraft's button draws its sprite texture.
        context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759,
            field_22763 ? (hovered ? 0xFF5A6A8A : 0xFF3A4460) : 0xFF2A2A2A);
        method_75752(context, mouseX, mouseY, deltaTicks);
    }

    /** drawIcon: the label, centred. */
    protected void method_75752(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_27534(class_310.method_1551().field_1772, field_22754, method_46426() + field_22758 / 2,
            method_46427() + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** drawLabel: the label is drawn by drawIcon here. */
    protected void method_75793(class_12225 consumer) {
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        Object createNarrationMessage(Object supplier);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress, field_40754);
        }
    }
}
