// Stand-in for YACL's config screen: category tabs, a row for each option of the open category, and Save / Done.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.DoubleSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class YACLScreen extends class_437 {
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_WIDTH = 320;

    private final YetAnotherConfigLib config;
    private final class_437 parent;
    private int categoryIndex;

    public YACLScreen(YetAnotherConfigLib config, class_437 parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int left = (field_22789 - ROW_WIDTH) / 2;
        int tabWidth = ROW_WIDTH / Math.max(1, config.categories().size());
        for (int i = 0; i < config.categories().size(); i++) {
            int index = i;
            class_4185 tab = method_37063(class_4185.method_46430(config.categories().get(i).name(), button -> {
                categoryIndex = index;
                method_25423(field_22787, field_22789, field_22790);
            }).method_46434(left + i * tabWidth, 18, tabWidth - 2, 20).method_46431());
            tab.field_22763 = i != categoryIndex;
        }
        ConfigCategory category = config.categories().get(categoryIndex);
        int y = 44;
        for (Option<?> option : category.options()) {
            addRow(option, left, y);
            y += ROW_HEIGHT;
        }
        int footerY = field_22790 - 26;
        method_37063(class_4185.method_46430(class_2561.method_43470("Save Changes"), button -> save())
            .method_46434(left, footerY, ROW_WIDTH / 2 - 2, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done"), button -> method_25419())
            .method_46434(left + ROW_WIDTH / 2 + 2, footerY, ROW_WIDTH / 2 - 2, 20).method_46431());
    }

    @SuppressWarnings("unchecked")
    private void addRow(Option<?> option, int left, int y) {
        int controlX = left + ROW_WIDTH / 2;
        int controlWidth = ROW_WIDTH / 2;
        // Only button options and options with a tick box, double slider or string controller get
        // a widget in this stub. An option with any other controller shows its name but no
        // control, whereas YACL gives each of its controllers a widget.
        if (option instanceof ButtonOption buttonOption) {
            method_37063(class_4185.method_46430(buttonOption.text(), button -> buttonOption.action().accept(this, buttonOption))
                .method_46434(controlX, y, controlWidth, 20).method_46431());
        } else if (option.controller() instanceof TickBoxControllerBuilder) {
            Option<Boolean> tick = (Option<Boolean>) option;
            method_37063(class_4185.method_46430(onOff(tick.pendingValue()), button -> {
                tick.requestSet(!tick.pendingValue());
                button.method_25355(onOff(tick.pendingValue()));
            }).method_46434(controlX, y, controlWidth, 20).method_46431());
        } else if (option.controller() instanceof DoubleSliderControllerBuilder slider) {
            Option<Double> value = (Option<Double>) option;
            method_37063(new SliderButton(controlX, y, controlWidth, value, slider));
        } else if (option.controller() instanceof StringControllerBuilder) {
            Option<String> text = (Option<String>) option;
            class_342 field = new class_342(field_22793, controlX, y + 2, controlWidth, 16, option.name());
            field.method_1880(256);
            field.method_1852(text.pendingValue());
            field.method_1863(text::requestSet);
            method_37063(field);
        }
    }

    private static class_2561 onOff(boolean value) {
        return class_2561.method_43470(value ? "ON" : "OFF");
    }

    /** Writes every pending value through its binding, then runs the save action. */
    private void save() {
        config.categories().forEach(category -> category.options().forEach(Option::applyValue));
        config.saveFunction().run();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF101018);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 5, 0xFFFFFFFF);
        int left = (field_22789 - ROW_WIDTH) / 2;
        int y = 50;
        for (Option<?> option : config.categories().get(categoryIndex).options()) {
            context.method_27535(field_22793, option.name(), left, y, 0xFFE0E0E0);
            y += ROW_HEIGHT;
        }
        super.method_25394(context, mouseX, mouseY, deltaTicks);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    private static final class SliderButton extends class_4185 {
        private final Option<Double> option;
        private final DoubleSliderControllerBuilder slider;

        SliderButton(int x, int y, int width, Option<Double> option, DoubleSliderControllerBuilder slider) {
            super(x, y, width, 20, label(option.pendingValue()), button -> { }, field_40754);
            this.option = option;
            this.slider = slider;
        }

        private static class_2561 label(double value) {
            return class_2561.method_43470(String.format(java.util.Locale.ROOT, "%.2f", value));
        }

        @Override
        public void method_25348(class_11909 click, boolean doubled) {
            // Each click moves the value by one step: down when the click lands left of the
            // button's middle, up otherwise. YACL's slider instead sets the value from the mouse
            // position along the track and follows drags.
            int steps = click.comp_4798() < method_46426() + field_22758 / 2.0 ? -1 : 1;
            option.requestSet(slider.stepped(option.pendingValue(), steps));
            method_25355(label(option.pendingValue()));
        }
    }
}
