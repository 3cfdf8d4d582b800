// Stand-in for YACL's ButtonOption: a row whose button runs an action.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.gui.YACLScreen;
import java.util.function.BiConsumer;
import net.minecraft.class_2561;

public class ButtonOption implements Option<Object> {
    private final class_2561 name;
    private final class_2561 text;
    private final BiConsumer<YACLScreen, ButtonOption> action;

    /**
     * The description is dropped here, while YACL's button options keep and expose theirs.
     */
    private ButtonOption(class_2561 name, class_2561 text, OptionDescription description, BiConsumer<YACLScreen, ButtonOption> action) {
        this.name = name;
        this.text = text;
        this.action = action;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public class_2561 name() {
        return name;
    }

    public class_2561 text() {
        return text;
    }

    public BiConsumer<YACLScreen, ButtonOption> action() {
        return action;
    }

    public static class Builder {
        private class_2561 name;
        private class_2561 text;
        private OptionDescription description;
        private BiConsumer<YACLScreen, ButtonOption> action;

        public Builder name(class_2561 name) {
            this.name = name;
            return this;
        }

        public Builder text(class_2561 text) {
            this.text = text;
            return this;
        }

        public Builder description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder action(BiConsumer<YACLScreen, ButtonOption> action) {
            this.action = action;
            return this;
        }

        /**
         * Builds even with no name or action; YACL's builder rejects a missing name or action.
         */
        public ButtonOption build() {
            return new ButtonOption(name, text, description, action);
        }
    }
}
