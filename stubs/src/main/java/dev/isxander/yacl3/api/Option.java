// Stand-in for YACL's Option: a named value edited on the screen as a pending value, written through its binding on save.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import java.util.function.Function;
import net.minecraft.class_2561;

public interface Option<T> {
    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    class_2561 name();

    default ControllerBuilder<T> controller() {
        return null;
    }

    default T pendingValue() {
        return null;
    }

    default void requestSet(T value) {
    }

    /** Writes the pending value through the binding when it differs from the live one. */
    default boolean applyValue() {
        return false;
    }

    final class Bound<T> implements Option<T> {
        private final class_2561 name;
        /**
         * The description is stored, but no description() accessor exists; YACL's Option exposes
         * one.
         */
        private final OptionDescription description;
        private final Binding<T> binding;
        private final ControllerBuilder<T> controller;
        private T pendingValue;

        Bound(class_2561 name, OptionDescription description, Binding<T> binding,
              Function<Option<T>, ControllerBuilder<T>> controller) {
            this.name = name;
            this.description = description;
            this.binding = binding;
            this.pendingValue = binding.getValue();
            this.controller = controller.apply(this);
        }

        public class_2561 name() {
            return name;
        }

        public ControllerBuilder<T> controller() {
            return controller;
        }

        public T pendingValue() {
            return pendingValue;
        }

        public void requestSet(T value) {
            pendingValue = value;
        }

        public boolean applyValue() {
            if (pendingValue.equals(binding.getValue())) return false;
            binding.setValue(pendingValue);
            pendingValue = binding.getValue();
            return true;
        }
    }

    class Builder<T> {
        private class_2561 name;
        private OptionDescription description;
        private Binding<T> binding;
        private Function<Option<T>, ControllerBuilder<T>> controller;

        public Builder<T> name(class_2561 name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(Binding<T> binding) {
            this.binding = binding;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        /**
         * A missing name passes here, unlike YACL's builder, which rejects a null name.
         */
        public Option<T> build() {
            return new Bound<>(name, description, binding, controller);
        }
    }
}
