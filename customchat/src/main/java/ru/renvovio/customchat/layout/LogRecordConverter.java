/*
 * Turns stored LogRecord bytes into chat text and chat entries, and holds no state. Each record is
 * first given to the logstore Minecraft payload decoder. If that decoder throws, the bytes are
 * read as a UTF-8 JSON object with schema 1 instead. Both paths pass their text through
 * sanitizeText, and either path yields null when its input cannot be read. buildLogLine produces
 * display and search text. toLogEntry builds a ChatLogEntry with a classified message type, a
 * sender label and a text component, which falls back to literal plain text when no stored JSON
 * can be parsed.
 */
package ru.renvovio.customchat.layout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import ru.renvovio.logstore.core.LogRecord;
import ru.renvovio.logstore.minecraft.MinecraftLogPayload;
import ru.renvovio.logstore.minecraft.MinecraftLogPayloadView;
import ru.renvovio.logstore.minecraft.MinecraftLogRecords;

public final class LogRecordConverter {
    /**
     * Upper bound used by sanitizeText; any longer text keeps only its first 8192 chars.
     */
    private static final int MAX_PAYLOAD_TEXT_CHARS = 8192;

    private LogRecordConverter() {
    }

    public static byte[] toPayloadBytes(MinecraftLogPayload payload) {
        return MinecraftLogRecords.INSTANCE.payloadBytes(payload);
    }

    /**
     * Any exception from the decoder becomes null, which tells buildLogLine and toLogEntry to try
     * the JSON path instead.
     */
    public static MinecraftLogPayload parsePayload(LogRecord record) {
        try {
            return MinecraftLogRecords.INSTANCE.fromRecord(record);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The payload is decoded as UTF-8 whatever the record type is. Malformed byte sequences turn
     * into U+FFFD, and sanitizeText may then drop them in pairs.
     */
    public static JsonLogRecord parseJsonRecord(LogRecord record) {
        return parseJsonLine(new String(record.getPayload(), StandardCharsets.UTF_8));
    }

    /**
     * Returns null if the value is not an object, if schema is not 1, if any of kind, direction,
     * timestampMillis, plainText or readableLine is missing, or if Gson throws. The fields server,
     * world, player and rawTextJson are optional and may stay null.
     */
    public static JsonLogRecord parseJsonLine(String line) {
        try {
            JsonElement element = JsonParser.parseString(line);

            if (!element.isJsonObject()) {
                return null;
            }

            JsonObject object = element.getAsJsonObject();
            Integer schema = getIntField(object, "schema");

            // The null check comes before the comparison, so unboxing schema cannot throw.
            if (schema == null || schema != 1) {
                return null;
            }

            String kind = getStringField(object, "kind");
            String direction = getStringField(object, "direction");
            Long timestampMillis = getLongField(object, "timestampMillis");
            String plainText = getStringField(object, "plainText");
            String readableLine = getStringField(object, "readableLine");

            if (kind == null || direction == null || timestampMillis == null || plainText == null || readableLine == null) {
                return null;
            }

            // A missing source becomes "minecraft", which senderOf treats as no sender at all.
            String source = getStringField(object, "source");

            // plainText, readableLine and source are sanitized and capped. rawTextJson only has
            // replacement characters removed through TextJsonCodec and is not cut to length.
            return new JsonLogRecord(
                    schema,
                    kind,
                    direction,
                    timestampMillis,
                    getStringField(object, "server"),
                    getStringField(object, "world"),
                    getStringField(object, "player"),
                    sanitizeText(plainText),
                    TextJsonCodec.removeReplacementChars(getStringField(object, "rawTextJson")),
                    sanitizeText(readableLine),
                    sanitizeText(source == null ? "minecraft" : source)
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The flag is true for the payload path and false for the JSON path. For JSON, the search text
     * joins the distinct non-blank values of plainText, readableLine, player, server and world
     * with newlines, in that order. For example, "hi", "hi" and player "Steve" give "hi\nSteve".
     * Returns null when neither path can read the record.
     */
    public static DecodedChatText buildLogLine(LogRecord record) {
        MinecraftLogPayload payload = parsePayload(record);

        if (payload != null) {
            return new DecodedChatText(
                    sanitizeText(MinecraftLogPayloadView.INSTANCE.displayLine(payload)),
                    sanitizeText(MinecraftLogPayloadView.INSTANCE.searchableText(payload)),
                    true
            );
        }

        JsonLogRecord jsonRecord = parseJsonRecord(record);

        if (jsonRecord == null) {
            return null;
        }

        LinkedHashSet<String> searchableLines = new LinkedHashSet<>();

        addIfPresent(searchableLines, jsonRecord.plainText);
        addIfPresent(searchableLines, jsonRecord.readableLine);
        addIfPresent(searchableLines, jsonRecord.player);
        addIfPresent(searchableLines, jsonRecord.server);
        addIfPresent(searchableLines, jsonRecord.world);

        // readableLine was already sanitized in parseJsonLine, so only the joined search text
        // needs sanitizing here.
        return new DecodedChatText(jsonRecord.readableLine, sanitizeText(String.join("\n", searchableLines)), false);
    }

    /**
     * Decodes the whole record on every call, so calling both displayLine and searchableText
     * parses the record twice.
     */
    public static String displayLine(LogRecord record) {
        DecodedChatText line = buildLogLine(record);
        return line == null ? null : line.displayLine;
    }

    public static String searchableText(LogRecord record) {
        DecodedChatText line = buildLogLine(record);
        return line == null ? null : line.searchableText;
    }

    /**
     * Same order of fallbacks as buildLogLine: the payload decoder first, then schema-1 JSON, with
     * null if both fail.
     */
    public static ChatLogEntry toLogEntry(LogRecord record) {
        MinecraftLogPayload payload = parsePayload(record);

        if (payload != null) {
            return fromPayload(payload, record.getType());
        }

        JsonLogRecord jsonRecord = parseJsonRecord(record);

        if (jsonRecord == null) {
            return null;
        }

        MessageType messageType = classifyRecord(record.getType(), jsonRecord);
        // If TextJsonCodec returns null for the stored JSON, the component is a literal built from
        // plainText.
        class_2561 rawText = rawComponent(jsonRecord.rawTextJson, jsonRecord.plainText);
        // JSON records carry no separate sender name, so player is the first named candidate and
        // source comes after it.
        String playerName = senderOf(messageType, jsonRecord.player, null, jsonRecord.source);
        String textWithoutTimePrefix = ChatLineParser.stripPrefix(jsonRecord.plainText);

        return new ChatLogEntry(
                ChatLogEntry.nextLocalId(),
                Instant.ofEpochMilli(jsonRecord.timestampMillis),
                messageType,
                jsonRecord.plainText,
                rawText,
                jsonRecord.rawTextJson,
                playerName,
                textWithoutTimePrefix
        );
    }

    /**
     * The body text is bodyPlain when that is non-blank. Otherwise it is
     * ChatLineParser.stripPrefix applied to the chosen message text.
     */
    private static ChatLogEntry fromPayload(MinecraftLogPayload payload, int recordType) {
        String messageText = messageText(payload);
        MessageType messageType = classifyPayload(recordType, payload);
        String playerName = senderOf(messageType, payload.getSenderName(), payload.getPlayer(), payload.getSource());
        String textWithoutTimePrefix = payload.getBodyPlain() != null && !payload.getBodyPlain().isBlank()
                ? payload.getBodyPlain()
                : ChatLineParser.stripPrefix(messageText);
        // The stored JSON on the entry is whichever string actually parsed, or null when the
        // literal fallback was used.
        ResolvedText text = resolveComponent(payload.getRawTextJson(), payload.getMessageJson(), messageText);

        return new ChatLogEntry(
                ChatLogEntry.nextLocalId(),
                Instant.ofEpochMilli(payload.getTimestampMillis()),
                messageType,
                messageText,
                text.text,
                text.json,
                playerName,
                textWithoutTimePrefix
        );
    }

    /**
     * messagePlain is preferred, and a null or blank value falls back to plainText. Because the
     * result is sanitized, a null plainText ends up as an empty string.
     */
    private static String messageText(MinecraftLogPayload payload) {
        String messageText = payload.getMessagePlain() == null || payload.getMessagePlain().isBlank()
                ? payload.getPlainText()
                : payload.getMessagePlain();

        return sanitizeText(messageText);
    }

    private static class_2561 rawComponent(String rawTextJson, String fallback) {
        class_2561 component = TextJsonCodec.fromJson(rawTextJson, class_310.method_1551());

        if (component != null) {
            return component;
        }

        return class_2561.method_43470(fallback);
    }

    /**
     * Tries rawTextJson first, then messageJson, but only when it differs from the raw JSON so the
     * same string is not parsed twice. It ends with a literal of the fallback text and null JSON.
     */
    private static ResolvedText resolveComponent(String rawTextJson, String messageJson, String fallback) {
        String safeRawJson = TextJsonCodec.removeReplacementChars(rawTextJson);
        class_2561 component = TextJsonCodec.fromJson(safeRawJson, class_310.method_1551());

        if (component != null) {
            return new ResolvedText(component, safeRawJson);
        }

        String safeMessageJson = TextJsonCodec.removeReplacementChars(messageJson);

        if (safeMessageJson != null && !safeMessageJson.equals(safeRawJson)) {
            class_2561 messageComponent = TextJsonCodec.fromJson(safeMessageJson, class_310.method_1551());

            if (messageComponent != null) {
                return new ResolvedText(messageComponent, safeMessageJson);
            }
        }

        return new ResolvedText(class_2561.method_43470(fallback), null);
    }

    /**
     * Returns null when both arguments are null or blank.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }

        return second != null && !second.isBlank() ? second : null;
    }

    /**
     * OUTGOING and SYSTEM get fixed labels. INCOMING tries senderName, then player, then source,
     * and source is dropped if it is blank or equals "minecraft" ignoring case. For example, null,
     * "" and "bridge" give "bridge", while null, null and "Minecraft" give null.
     */
    private static String senderOf(MessageType messageType, String senderName, String player, String source) {
        return switch (messageType) {
            case OUTGOING -> "local_player";
            case SYSTEM -> "system";
            case INCOMING -> {
                String firstNonBlank = firstNonBlank(senderName, player);

                if (firstNonBlank != null) {
                    yield firstNonBlank;
                }

                yield source != null && !source.isBlank() && !source.equalsIgnoreCase("minecraft") ? source : null;
            }
        };
    }

    /**
     * Known record codes decide the type directly. Any other code falls back to the payload's
     * kind, lower-cased, and then to its direction, so getKind and getDirection must not be null
     * there. For example, code 0 with kind "TITLE" becomes SYSTEM.
     */
    private static MessageType classifyPayload(int recordType, MinecraftLogPayload payload) {
        return switch (recordType) {
            case 100, 104 -> MessageType.INCOMING;
            case 101, 103, 105 -> MessageType.OUTGOING;
            case 102, 106, 107, 108 -> MessageType.SYSTEM;
            default -> {
                String kind = payload.getKind().toLowerCase(Locale.ROOT);

                if (kind.equals("system") || kind.equals("action_bar") || kind.equals("title") || kind.equals("game_info")) {
                    yield MessageType.SYSTEM;
                }

                if (kind.equals("command")) {
                    yield MessageType.OUTGOING;
                }

                yield isOutgoing(payload.getDirection()) ? MessageType.OUTGOING : MessageType.INCOMING;
            }
        };
    }

    /**
     * The JSON path checks explicit codes first, then LogCategoryResolver's category for the code,
     * then the kind values "minecraft_system" and "minecraft_command", and finally direction. Here
     * only "outgoing" counts as outgoing, unlike isOutgoing, which the payload path uses.
     */
    private static MessageType classifyRecord(int recordType, JsonLogRecord jsonRecord) {
        if (recordType == 101 || recordType == 103 || recordType == 105) {
            return MessageType.OUTGOING;
        }

        if (recordType == 100 || recordType == 104) {
            return MessageType.INCOMING;
        }

        LogType logType = LogCategoryResolver.categoryForCode(recordType);

        if (logType == LogType.CHAT) {
            return MessageType.INCOMING;
        }

        if (logType == LogType.COMMANDS) {
            return MessageType.OUTGOING;
        }

        if (logType == LogType.SYSTEM) {
            return MessageType.SYSTEM;
        }

        String kind = jsonRecord.kind.toLowerCase(Locale.ROOT);

        if (kind.equals("minecraft_system")) {
            return MessageType.SYSTEM;
        }

        if (kind.equals("minecraft_command")) {
            return MessageType.OUTGOING;
        }

        return jsonRecord.direction.equalsIgnoreCase("outgoing")
                ? MessageType.OUTGOING
                : MessageType.INCOMING;
    }

    /**
     * Case-insensitive; direction must not be null.
     */
    private static boolean isOutgoing(String direction) {
        return direction.equalsIgnoreCase("outgoing") || direction.equalsIgnoreCase("client-to-server");
    }

    /**
     * Blank values are skipped, and repeated values are absorbed by the set, which keeps the order
     * in which values were first seen.
     */
    private static void addIfPresent(Set<String> target, String value) {
        if (value != null && !value.isBlank()) {
            target.add(value);
        }
    }

    /**
     * Like sanitizeText, except that null stays null instead of becoming an empty string.
     */
    private static String nullableSanitize(String text) {
        return text == null ? null : sanitizeText(text);
    }

    // Drops paired replacement characters and caps the text length.
    private static String sanitizeText(String text) {
        // A null input becomes "". replace removes non-overlapping pairs from left to right, so
        // three U+FFFD in a row leave one behind. The length cap counts UTF-16 chars.
        String normalized = (text == null ? "" : text).replace("\uFFFD\uFFFD", "");
        return normalized.length() <= MAX_PAYLOAD_TEXT_CHARS ? normalized : normalized.substring(0, MAX_PAYLOAD_TEXT_CHARS);
    }

    /**
     * Missing and JSON-null fields give null, and so does any element that Gson cannot return as a
     * string, instead of throwing.
     */
    private static String getStringField(JsonObject object, String name) {
        JsonElement element = object.get(name);

        if (element == null || element.isJsonNull()) {
            return null;
        }

        try {
            return element.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gson also parses numeric strings here, so "123" is read as 123L. A value it cannot read
     * yields null.
     */
    private static Long getLongField(JsonObject object, String name) {
        JsonElement element = object.get(name);

        if (element == null || element.isJsonNull()) {
            return null;
        }

        try {
            return element.getAsLong();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Numeric strings are accepted as well, so a schema of "1" passes the schema check.
     */
    private static Integer getIntField(JsonObject object, String name) {
        JsonElement element = object.get(name);

        if (element == null || element.isJsonNull()) {
            return null;
        }

        try {
            return element.getAsInt();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pairs a parsed component with the JSON string it came from. The JSON is null when the
     * component is a plain literal.
     */
    private record ResolvedText(class_2561 text, String json) {
        public class_2561 text() {
            return text;
        }

        public String json() {
            return json;
        }
    }

}
