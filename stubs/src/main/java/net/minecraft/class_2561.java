// Stand-in for Minecraft's Text (intermediary class_2561): literal or translatable content, a style and siblings.
package net.minecraft;

import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;

public interface class_2561 extends Message, class_5348 {
    /** getStyle */
    class_2583 method_10866();

    /** getSiblings */
    List<class_2561> method_10855();

    /** The content's own text, without siblings: the literal string or the resolved translation. */
    String standInContent();

    static class_5250 method_43470(String literal) {
        return new class_5250(new class_5250.Literal(literal == null ? "" : literal));
    }

    static class_5250 method_43471(String key) {
        return new class_5250(new class_5250.Translatable(key, List.of()));
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_5250.Translatable(key, List.of(args)));
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    /** copy: a mutable copy with the same content, style and siblings. */
    default class_5250 method_27661() {
        class_5250 copy = new class_5250(((class_5250) this).content());
        copy.method_10862(method_10866());
        method_10855().forEach(copy::method_10852);
        return copy;
    }

    @Override
    default <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parentStyle) {
        class_2583 style = method_10866().method_27702(parentStyle);
        Optional<T> result = visitor.accept(style, standInContent());
        if (result.isPresent()) return result;
        for (class_2561 sibling : method_10855()) {
            result = sibling.method_27658(visitor, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default String getString() {
        StringBuilder builder = new StringBuilder();
        method_27658((style, part) -> {
            builder.append(part);
            return Optional.empty();
        }, class_2583.field_24360);
        return builder.toString();
    }
}
