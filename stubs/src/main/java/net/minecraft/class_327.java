// Stand-in for Minecraft's TextRenderer (intermediary class_327): every character is 6 px wide, a line is 9 px high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        // Every code point counts here, including section-sign formatting codes, which Minecraft
        // skips when measuring.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(plain(text));
    }

    public int method_30880(class_5481 text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** trimToWidth: the longest start of text that fits. */
    public String method_27523(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= fit) return text;
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** wrapLines: word wrap to maxWidth, keeping each character's style; a newline always breaks. */
    public List<class_5481> method_1728(class_5348 text, int maxWidth) {
        return wrap(text, maxWidth, class_2583.field_24360).stream().map(class_327::ordered).toList();
    }

    public class_5225 method_27527() {
        // A new handler is made on each call, whereas Minecraft returns the one handler it keeps.
        return new class_5225(this);
    }

    /** One wrapped line: its code points, each with its style. */
    record Line(List<Integer> codePoints, List<class_2583> styles, boolean endsWithBreak) {
    }

    /** Every code point of the text in visiting order, each with its merged style. */
    static Line styledCodePoints(class_5348 text, class_2583 parentStyle) {
        List<Integer> codePoints = new ArrayList<>();
        List<class_2583> styles = new ArrayList<>();
        text.method_27658((style, part) -> {
            part.codePoints().forEach(codePoint -> {
                codePoints.add(codePoint);
                styles.add(style);
            });
            return Optional.empty();
        }, parentStyle);
        return new Line(codePoints, styles, false);
    }

    List<Line> wrap(class_5348 text, int maxWidth, class_2583 parentStyle) {
        Line all = styledCodePoints(text, parentStyle);
        List<Integer> codePoints = all.codePoints();
        List<class_2583> styles = all.styles();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<Line> lines = new ArrayList<>();
        int start = 0;
        int size = codePoints.size();
        while (start < size) {
            int end = start;
            int lastSpace = -1;
            while (end < size && end - start < perLine && codePoints.get(end) != '\n') {
                if (codePoints.get(end) == ' ') lastSpace = end;
                end++;
            }
            int next = end;
            // Text that ends in a newline gives no trailing empty line here; Minecraft's wrapping
            // adds one.
            boolean newline = end < size && codePoints.get(end) == '\n';
            if (newline) {
                next = end + 1;
            } else if (end < size && codePoints.get(end) != ' ' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < size && codePoints.get(end) == ' ') {
                next = end + 1;
            }
            lines.add(new Line(List.copyOf(codePoints.subList(start, end)), List.copyOf(styles.subList(start, end)), newline));
            start = next;
        }
        return lines;
    }

    static class_5481 ordered(Line line) {
        return visitor -> {
            for (int i = 0; i < line.codePoints().size(); i++) {
                if (!visitor.accept(i, line.styles().get(i), line.codePoints().get(i))) return false;
            }
            return true;
        };
    }

    static class_5348 visitable(Line line) {
        List<class_5348> parts = new ArrayList<>();
        for (int i = 0; i < line.codePoints().size(); i++) {
            parts.add(class_5348.method_29431(new String(Character.toChars(line.codePoints().get(i))), line.styles().get(i)));
        }
        return class_5348.method_29432(parts);
    }

    static String plain(class_5348 text) {
        StringBuilder builder = new StringBuilder();
        text.method_27658((style, part) -> {
            builder.append(part);
            return Optional.empty();
        }, class_2583.field_24360);
        return builder.toString();
    }
}
