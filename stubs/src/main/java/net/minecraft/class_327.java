// Stand-in for Minecraft's TextRenderer (intermediary class_327): every character is 6 px wide, a line is 9 px high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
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
        List<int[]> codePoints = new ArrayList<>();
        List<class_2583> styles = new ArrayList<>();
        text.method_27658((style, part) -> {
            part.codePoints().forEach(codePoint -> {
                codePoints.add(new int[] {codePoint});
                styles.add(style);
            });
            return Optional.empty();
        }, class_2583.field_24360);
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        int start = 0;
        int size = codePoints.size();
        while (start < size) {
            int end = start;
            int lastSpace = -1;
            while (end < size && end - start < perLine && codePoints.get(end)[0] != '\n') {
                if (codePoints.get(end)[0] == ' ') lastSpace = end;
                end++;
            }
            int next = end;
            if (end < size && codePoints.get(end)[0] == '\n') {
                next = end + 1;
            } else if (end < size && codePoints.get(end)[0] != ' ' && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < size && codePoints.get(end)[0] == ' ') {
                next = end + 1;
            }
            lines.add(line(codePoints.subList(start, end), styles.subList(start, end)));
            start = next;
        }
        return lines;
    }

    private static class_5481 line(List<int[]> codePoints, List<class_2583> styles) {
        List<int[]> points = List.copyOf(codePoints);
        List<class_2583> lineStyles = List.copyOf(styles);
        return visitor -> {
            for (int i = 0; i < points.size(); i++) {
                if (!visitor.accept(i, lineStyles.get(i), points.get(i)[0])) return false;
            }
            return true;
        };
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
