// Stand-in for Minecraft's StringVisitable (intermediary class_5348): a piece of styled text that can be visited in order.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_5348 {
    /** TERMINATE_VISIT: a non-empty result that ends a visit. */
    Optional<Object> field_25309 = Optional.of(Boolean.TRUE);

    /** styled: a string with one style. */
    static class_5348 method_29431(String text, class_2583 style) {
        return new class_5348() {
            @Override
            public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parentStyle) {
                return visitor.accept(style.method_27702(parentStyle), text);
            }
        };
    }

    /** concat: the parts in order. */
    static class_5348 method_29432(List<? extends class_5348> parts) {
        List<class_5348> copy = List.copyOf(parts);
        return new class_5348() {
            @Override
            public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parentStyle) {
                for (class_5348 part : copy) {
                    Optional<T> result = part.method_27658(visitor, parentStyle);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }
        };
    }

    /** Visits the text in order, each part with its style merged over the given parent style; stops at the first non-empty result. */
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String asString);
    }
}
