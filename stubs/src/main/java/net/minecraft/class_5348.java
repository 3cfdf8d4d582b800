// Stand-in for Minecraft's StringVisitable (intermediary class_5348): a piece of styled text that can be visited in order.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    /** Visits the text in order, each part with its style merged over the given parent style; stops at the first non-empty result. */
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String asString);
    }
}
