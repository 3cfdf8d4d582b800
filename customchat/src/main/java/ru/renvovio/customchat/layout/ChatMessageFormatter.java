/*
 * Builds the rendered form of a ChatLogEntry: an optional grey [HH:mm] timestamp, a type prefix,
 * then the entry's text colored by its type or by highlighting rules. pickMessageColor checks its
 * rules in a fixed order. An outgoing command beats a mention of the player, and a mention beats a
 * URL.
 */
package ru.renvovio.customchat.layout;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

public final class ChatMessageFormatter {
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S+");

    private ChatMessageFormatter() {
    }

    public static class_2561 formatChatLine(ChatLogEntry entry, boolean showTimestamp, boolean highlightSyntax, String currentPlayer) {
        var message = class_2561.method_43473();
        if (showTimestamp) {
            // Uses the JVM's default time zone and a 24-hour clock, so an entry at 14:05 local
            // time renders as "[14:05] ".
            message.method_10852(class_2561.method_43470("[" + TIMESTAMP_FORMATTER.format(entry.getTimestamp().atZone(ZoneId.systemDefault())) + "] ")
                    .method_27694(style -> style.method_36139(0x94A3B8)));
        }
        message.method_10852(buildPrefix(entry));
        // Fills only the parts of the message style that have no color of their own
        message.method_10852(entry.getText().method_27661().method_27696(class_2583.field_24360.method_36139(pickMessageColor(entry, highlightSyntax, currentPlayer))));
        return message;
    }

    private static class_5250 buildPrefix(ChatLogEntry entry) {
        // Switch expressions over all three types must be exhaustive, so a new MessageType
        // constant stops compilation until it is handled here and in defaultMessageColor.
        String prefix = switch (entry.getType()) {
            case OUTGOING -> "> ";
            case SYSTEM -> "* ";
            case INCOMING -> "";
        };
        int color = switch (entry.getType()) {
            case OUTGOING -> 0x60A5FA;
            case SYSTEM -> 0xCBD5E1;
            case INCOMING -> 0xF8FAFC;
        };
        return class_2561.method_43470(prefix).method_27694(style -> style.method_36139(color));
    }

    private static int pickMessageColor(ChatLogEntry entry, boolean highlightSyntax, String currentPlayer) {
        if (!highlightSyntax) {
            return defaultMessageColor(entry);
        }
        if (entry.getType() == MessageType.OUTGOING && entry.getPlainText().startsWith("/")) {
            return 0x93C5FD;
        }
        // An empty player name makes containsIgnoreCase return true, so every line that isn't a
        // command gets the mention color.
        if (currentPlayer != null && containsIgnoreCase(entry.getPlainText(), currentPlayer)) {
            return 0xFDE68A;
        }
        if (URL_PATTERN.matcher(entry.getPlainText()).find()) {
            return 0x67E8F9;
        }
        return defaultMessageColor(entry);
    }

    private static int defaultMessageColor(ChatLogEntry entry) {
        return switch (entry.getType()) {
            case OUTGOING -> 0xDBEAFE;
            case SYSTEM -> 0xCBD5E1;
            case INCOMING -> 0xF8FAFC;
        };
    }

    private static boolean containsIgnoreCase(String value, String token) {
        if (token.isEmpty()) {
            return true;
        }
        // Both sides are lowercased with Locale.ROOT, so the result doesn't depend on the system
        // locale.
        return value.toLowerCase(Locale.ROOT).contains(token.toLowerCase(Locale.ROOT));
    }
}
