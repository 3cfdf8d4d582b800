/*
 * Splits chat text into styled-text and emote segments for rendering. tokenize scans runs of
 * letters, digits and underscores, looks up each word that qualifies in SevenTvEmoteCache, and
 * keeps the gaps between words as text. It then merges neighbouring text runs of equal style. For
 * example, 'hi KEKW!' with KEKW known gives the text 'hi ', the KEKW emote, then the text '!'.
 */
package ru.renvovio.customchat.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MessageTokenizer {
    private static final Pattern WORD_REGEX = Pattern.compile("[\\p{L}\\p{N}_]+");

    private MessageTokenizer() {
    }

    /**
     * Null or empty input gives an immutable empty list; otherwise a new mutable list is returned.
     * Text with no word characters comes back as a single segment.
     */
    public static List<MessageSegment> tokenize(String message, int color) {
        if (message == null || message.isEmpty()) {
            return List.of();
        }

        List<MessageSegment> segments = new ArrayList<>();
        int lastIndex = 0;
        Matcher matcher = WORD_REGEX.matcher(message);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            if (start > lastIndex) {
                segments.add(new StyledText(message.substring(lastIndex, start), color));
            }

            String word = matcher.group();
            Emote emote = null;
            if (isWordBoundary(message, start, end)) {
                emote = SevenTvEmoteCache.findEmote(word);
            }

            if (emote == null) {
                segments.add(new StyledText(word, color));
            } else {
                segments.add(new EmoteEntry(word, emote));
            }

            lastIndex = end;
        }

        if (lastIndex < message.length()) {
            segments.add(new StyledText(message.substring(lastIndex), color));
        }

        return mergeAdjacent(segments);
    }

    // A word touching a ':' is not treated as an emote, unless it starts the message
    private static boolean isWordBoundary(String message, int start, int end) {
        Character previous = start - 1 >= 0 ? message.charAt(start - 1) : null;
        Character next = end < message.length() ? message.charAt(end) : null;
        return previous == null || (previous != ':' && (next == null || next != ':'));
    }

    /**
     * Joins consecutive StyledText only when both color and bold match. An emote or a style change
     * starts a new segment.
     */
    private static List<MessageSegment> mergeAdjacent(List<MessageSegment> segments) {
        List<MessageSegment> merged = new ArrayList<>();
        for (MessageSegment segment : segments) {
            MessageSegment previous = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (previous instanceof StyledText previousText && segment instanceof StyledText currentText) {
                if (previousText.color == currentText.color && previousText.bold == currentText.bold) {
                    merged.set(merged.size() - 1, previousText.withText(previousText.text + currentText.text));
                    continue;
                }
            }

            merged.add(segment);
        }
        return merged;
    }
}
