/*
 * Recognizes chat lines in two shapes, "<name> text" and "prefix » text" with a prefix of 1 to 96
 * characters, and strips that prefix to leave the message body.
 */
package ru.renvovio.customchat.layout;

import java.util.regex.Pattern;

public final class ChatLineParser {
    private static final char SERVER_SEPARATOR = '»';
    private static final Pattern VANILLA_CHAT_LINE_PATTERN = Pattern.compile("^<[^>]+>\\s+.+");
    /**
     * matches() needs the whole string to fit, and '.' excludes line terminators, so a line
     * containing a newline matches neither pattern.
     */
    private static final Pattern SERVER_CHAT_LINE_PATTERN = Pattern.compile("^.{1,96}\\s+" + SERVER_SEPARATOR + "\\s+.+");

    private ChatLineParser() {
    }

    public static boolean isChatLine(String line) {
        return VANILLA_CHAT_LINE_PATTERN.matcher(line).matches()
                || SERVER_CHAT_LINE_PATTERN.matcher(line).matches();
    }

    public static String stripPrefix(String line) {
        // The angle-bracket form is tried first, so "<Alex>   hi there" gives "hi there"; a line
        // matching neither form is returned unchanged.
        if (VANILLA_CHAT_LINE_PATTERN.matcher(line).matches()) {
            int close = line.indexOf('>');
            String body = close >= 0 ? line.substring(close + 1) : line;
            return trimLeadingWhitespace(body);
        }
        if (SERVER_CHAT_LINE_PATTERN.matcher(line).matches()) {
            // For example, "[VIP] Alex » hello" is cut after the first '»' and the leading spaces
            // are trimmed, giving "hello".
            int separator = line.indexOf(SERVER_SEPARATOR);
            String body = separator >= 0 ? line.substring(separator + 1) : line;
            return trimLeadingWhitespace(body);
        }
        return line;
    }

    private static String trimLeadingWhitespace(String value) {
        int index = 0;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
            index++;
        }
        return index == 0 ? value : value.substring(index);
    }
}
