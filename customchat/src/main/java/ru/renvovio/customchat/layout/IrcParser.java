/*
 * Turns one raw IRC line with IRCv3 tags into a ChatMessage, or into null when the line is not a
 * usable PRIVMSG. parseChatMessage calls parseIrcMessage to split the line into tags, prefix,
 * command and params, held in the private IrcMessage. It then picks out channel, text, sender and
 * tags, cutting each to a fixed maximum length. Every failure, including any exception, ends in
 * null, so callers need only a null check.
 */
package ru.renvovio.customchat.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class IrcParser {
    private static final Pattern COLOR_REGEX = Pattern.compile("#[0-9a-fA-F]{6}");

    private static final int MAX_CHANNEL_LENGTH = 25;
    private static final int MAX_LOGIN_LENGTH = 25;
    private static final int MAX_DISPLAY_NAME_LENGTH = 32;
    private static final int MAX_MESSAGE_LENGTH = 500;
    private static final int MAX_TAG_VALUE_LENGTH = 512;
    private static final int MAX_PREFIX_LENGTH = 128;
    private static final int MAX_COMMAND_LENGTH = 32;

    private IrcParser() {
    }

    public static ChatMessage parseChatMessage(String raw) {
        try {
            IrcMessage parsed = parseIrcMessage(raw);
            if (parsed == null || !parsed.command.equalsIgnoreCase("PRIVMSG")) {
                return null;
            }

            String targetParam = parsed.params.size() > 0 ? parsed.params.get(0) : null;
            if (targetParam == null) {
                return null;
            }

            // The first param is the target: one leading '#' is removed, then it is trimmed and
            // lowercased, so '#Chan' becomes 'chan'.
            String channel = truncate(stripPrefix(targetParam, "#").trim().toLowerCase(Locale.ROOT), MAX_CHANNEL_LENGTH);

            String contentParam = parsed.params.size() > 1 ? parsed.params.get(1) : null;
            if (contentParam == null) {
                return null;
            }

            // Doubled U+FFFD sequences are removed and the text is capped at 500 chars before the
            // blank check, so a text made only of those sequences is rejected.
            String message = truncate(contentParam.replace("\ufffd\ufffd", ""), MAX_MESSAGE_LENGTH);
            if (message.isBlank()) {
                return null;
            }

            String nickname = parsed.getNickname();
            if (nickname == null) {
                return null;
            }

            // The sender login comes from the prefix nickname, cleaned like the text and
            // lowercased. A blank result drops the line.
            String username = truncate(nickname.replace("\ufffd\ufffd", "").trim().toLowerCase(Locale.ROOT), MAX_LOGIN_LENGTH);
            if (username.isBlank()) {
                return null;
            }

            String displayNameTag = parsed.tags.get("display-name");
            String displayName = displayNameTag == null
                    ? ""
                    : truncate(displayNameTag.replace("\ufffd\ufffd", "").trim(), MAX_DISPLAY_NAME_LENGTH);
            // A missing or blank display-name tag falls back to the login.
            if (displayName.isBlank()) {
                displayName = username;
            }

            // Badges are passed on raw and unparsed; an absent tag gives an empty string.
            String rawBadges = parsed.tags.getOrDefault("badges", "");
            return new ChatMessage(
                    username,
                    displayName,
                    message,
                    channel,
                    parseColor(parsed.tags.get("color")),
                    truncate(rawBadges, MAX_TAG_VALUE_LENGTH)
            );
        } catch (Exception ignored) {
            // Any runtime error while picking fields is swallowed and treated like an unusable
            // line.
            return null;
        }
    }

    private static IrcMessage parseIrcMessage(String raw) {
        if (raw == null) {
            return null;
        }

        String line = stripTrailingNewlines(raw);
        if (line.isBlank()) {
            return null;
        }

        Map<String, String> tags = new HashMap<>();
        if (line.startsWith("@")) {
            int firstSpace = line.indexOf(' ');
            // No space (-1) or an empty '@' section (1) makes the line unusable.
            if (firstSpace <= 1) {
                return null;
            }

            String rawTags = line.substring(1, firstSpace);
            // Tags are ';'-separated key=value pairs. Values are unescaped and capped at 512
            // chars, and a chunk without '=' becomes a key with an empty value. A repeated key
            // keeps its last value.
            for (String chunk : rawTags.split(";")) {
                int equals = chunk.indexOf('=');
                if (equals > 0) {
                    String key = chunk.substring(0, equals).trim();
                    if (!key.isBlank()) {
                        tags.put(key, truncate(unescapeTag(chunk.substring(equals + 1)), MAX_TAG_VALUE_LENGTH));
                    }
                } else if (!chunk.isBlank()) {
                    tags.put(chunk, "");
                }
            }

            line = line.substring(firstSpace + 1);
        }

        String prefix = null;
        if (line.startsWith(":")) {
            int firstSpace = line.indexOf(' ');
            if (firstSpace <= 1) {
                return null;
            }

            prefix = truncate(line.substring(1, firstSpace), MAX_PREFIX_LENGTH);
            line = line.substring(firstSpace + 1);
        }

        List<String> params = new ArrayList<>();
        // Only the first ' :' marks the trailing param, so later colons stay part of it: 'PRIVMSG
        // #c :a :b' gives the trailing param 'a :b'.
        int trailingMarker = line.indexOf(" :");
        String head;
        if (trailingMarker >= 0) {
            params.add(line.substring(trailingMarker + 2));
            head = line.substring(0, trailingMarker);
        } else {
            head = line;
        }

        String[] headParts = head.split(" ");
        List<String> nonEmptyHeadParts = new ArrayList<>();
        for (String part : headParts) {
            if (!part.isBlank()) {
                nonEmptyHeadParts.add(part);
            }
        }

        if (nonEmptyHeadParts.isEmpty()) {
            return null;
        }

        String command = truncate(nonEmptyHeadParts.get(0), MAX_COMMAND_LENGTH);
        // Middle params are inserted at index 0 from last to first, so they end up in order ahead
        // of the trailing param: '#c', then 'a :b'.
        for (int i = nonEmptyHeadParts.size() - 1; i >= 1; i--) {
            params.add(0, truncate(nonEmptyHeadParts.get(i), MAX_TAG_VALUE_LENGTH));
        }

        return new IrcMessage(tags, prefix, command, params);
    }

    /**
     * Reverses IRCv3 tag escaping: backslash-colon becomes ';', backslash-s a space, backslash-r
     * CR, backslash-n LF, and a double backslash one backslash. Any other escaped char is kept
     * without its backslash, and a lone trailing backslash is kept as is.
     */
    private static String unescapeTag(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                escaped.append(switch (next) {
                    case ':' -> ';';
                    case 's' -> ' ';
                    case 'r' -> '\r';
                    case 'n' -> '\n';
                    case '\\' -> '\\';
                    default -> next;
                });
                i++;
            } else {
                escaped.append(character);
            }
        }
        return escaped.toString();
    }

    /**
     * After trimming, accepts only '#' plus exactly six hex digits and returns the 24-bit RGB
     * value, so '#1E90FF' gives 2003199. A missing, empty or differently shaped tag gives null.
     */
    private static Integer parseColor(String color) {
        String normalized = color == null ? "" : color.trim();
        if (!COLOR_REGEX.matcher(normalized).matches()) {
            return null;
        }

        try {
            return Integer.parseInt(normalized.substring(1), 16);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Removes only trailing CR and LF, so 'PING\r\n' becomes 'PING' and inner text is untouched.
     */
    private static String stripTrailingNewlines(String value) {
        int end = value.length();
        while (end > 0) {
            char character = value.charAt(end - 1);
            if (character != '\r' && character != '\n') {
                break;
            }
            end--;
        }
        return value.substring(0, end);
    }

    private static String stripPrefix(String value, String prefix) {
        return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
    }

    private static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    private static final class IrcMessage {
        private final Map<String, String> tags;
        private final String prefix;
        private final String command;
        private final List<String> params;

        private IrcMessage(Map<String, String> tags, String prefix, String command, List<String> params) {
            this.tags = tags;
            this.prefix = prefix;
            this.command = command;
            this.params = params;
        }

        /**
         * The nickname is the prefix text before '!', so 'nick!user@host' gives 'nick'. A prefix
         * without '!' is returned whole.
         */
        private String getNickname() {
            if (prefix == null) {
                return null;
            }

            int exclamation = prefix.indexOf('!');
            return exclamation >= 0 ? prefix.substring(0, exclamation) : prefix;
        }
    }
}
