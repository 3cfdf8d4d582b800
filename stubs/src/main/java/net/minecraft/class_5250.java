// Stand-in for Minecraft's MutableText (intermediary class_5250): the one Text implementation of the stand-ins.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class class_5250 implements class_2561 {
    public interface Content {
        String resolve();
    }

    public record Literal(String text) implements Content {
        public String resolve() {
            return text;
        }
    }

    public record Translatable(String key, List<Object> args) implements Content {
        /**
         * Only %s and %% are matched here, so any other conversion such as %d stays in the text as
         * written, where Minecraft rejects it as unsupported.
         */
        private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

        public String resolve() {
            Matcher matcher = ARGUMENT.matcher(class_2477.method_10517().method_4679(key));
            StringBuilder out = new StringBuilder();
            int next = 0;
            while (matcher.find()) {
                String replacement = "%";
                if (matcher.group(2).equals("s")) {
                    int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                    // An index past the arguments gives an empty string here, where Minecraft
                    // counts it as a translation error; a Text argument is flattened to plain
                    // text, dropping the style Minecraft keeps.
                    Object arg = index < args.size() ? args.get(index) : "";
                    replacement = arg instanceof class_2561 text ? text.getString() : String.valueOf(arg);
                }
                matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
            }
            return matcher.appendTail(out).toString();
        }
    }

    private final Content content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(Content content) {
        this.content = content;
    }

    public Content content() {
        return content;
    }

    @Override
    public String standInContent() {
        return content.resolve();
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    /** append(Text) */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** append(String) */
    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** formatted: the formatting's colour. */
    public class_5250 method_27692(class_124 formatting) {
        return method_10862(style.method_36139(formatting.standInColor()));
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        return method_10862(styleUpdater.apply(style));
    }

    /** fillStyle: the given style fills what this text's style leaves unset. */
    public class_5250 method_27696(class_2583 parent) {
        return method_10862(style.method_27702(parent));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5250 text && content.equals(text.content) && style.equals(text.style)
            && siblings.equals(text.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(content, style, siblings);
    }

    @Override
    public String toString() {
        return "Text{" + content + ", " + style + ", " + siblings + "}";
    }
}
