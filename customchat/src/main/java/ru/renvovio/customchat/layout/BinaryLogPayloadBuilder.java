/*
 * Turns a ChatLogEntry into a MinecraftLogPayload and appends its encoded bytes to a
 * GardeLogStore. appendEntry calls buildPayload, which reads session context from the class_310
 * client, trims and sanitizes the texts, scans the text component for click and hover events, and
 * picks the incoming-chat, outgoing-command, outgoing-chat or system factory by message type.
 * Every factory result then goes through copyPayload, which rebuilds it so that session, sender,
 * event and channel fields are filled the same way for every kind. If the encoded bytes exceed the
 * default payload limit, appendEntry rebuilds once without the raw text JSON and throws if the
 * payload is still too large.
 */
package ru.renvovio.customchat.layout;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;

import ru.renvovio.logstore.GardeLogStore;
import ru.renvovio.logstore.core.LogStoreOptions;
import ru.renvovio.logstore.minecraft.MinecraftLogPayload;
import ru.renvovio.logstore.minecraft.MinecraftLogPayloads;
import ru.renvovio.logstore.minecraft.MinecraftLogRecords;

public final class BinaryLogPayloadBuilder {
    /**
     * Caps used by trimContextText (server address, server name, world, dimension), trimPlayerText
     * (sender names) and trimMessage (plain text, display text and message JSON); longer values
     * keep only their first N characters.
     */
    private static final int MAX_CONTEXT_TEXT_CHARS = 256;
    private static final int MAX_PLAYER_TEXT_CHARS = 128;
    private static final int MAX_MESSAGE_CHARS = 8192;
    /**
     * Computed once at class load from a fresh LogStoreOptions; BinaryLogReader.buildOptions
     * passes the same default limit into the stores it opens.
     */
    private static final int MAX_PAYLOAD_BYTES = new LogStoreOptions().getMaxPayloadBytes();
    /**
     * copyPayload sets this channel on every payload, including commands, whose factory call takes
     * no channel argument.
     */
    private static final String CHANNEL_MINECRAFT = "minecraft";

    private BinaryLogPayloadBuilder() {
    }

    /**
     * Returns whatever store.append returns. Nothing is appended when an exception is thrown, so
     * the caller must handle IllegalArgumentException for oversized entries.
     */
    public static long appendEntry(GardeLogStore store, ChatLogEntry entry, String contextName, String messageJson) {
        MinecraftLogPayload payload = buildPayload(entry, contextName, messageJson, true);
        byte[] bytes = MinecraftLogRecords.INSTANCE.payloadBytes(payload);
        // Too large: retry once without the raw text JSON.
        if (bytes.length > MAX_PAYLOAD_BYTES && payload.getRawTextJson() != null) {
            payload = buildPayload(entry, contextName, messageJson, false);
            bytes = MinecraftLogRecords.INSTANCE.payloadBytes(payload);
        }
        // Reached after either the first or the second encoding; the entry is rejected rather than
        // truncated further.
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException(
                    "Custom Chat binary log payload is too large: " + bytes.length + " > " + MAX_PAYLOAD_BYTES
            );
        }
        return store.append(MinecraftLogRecords.INSTANCE.typeFor(payload), bytes, payload.getTimestampMillis(), 0);
    }

    /**
     * includeRawTextJson false both skips TextJsonCodec.toJson and makes copyPayload store null as
     * the raw text JSON, which is how the size retry shrinks the payload.
     */
    private static MinecraftLogPayload buildPayload(
            ChatLogEntry entry,
            String contextName,
            String messageJson,
            boolean includeRawTextJson
    ) {
        class_310 client = class_310.method_1551();
        SessionInfo session = sessionInfo(client, contextName);
        // trimMessage turns null into an empty string and caps at 8192 chars; blankOr then
        // replaces an all-whitespace result with a single space, so a message of "   " is stored
        // as " " and the plain text is never empty.
        String plainText = blankOr(trimMessage(entry.getPlainText()), " ");
        // Display text: translation if present, otherwise the plain text, with the prefix stripped
        // for non-outgoing entries.
        String bodyText = resolveDisplayText(entry, plainText);
        // A null messageJson becomes an empty string here, and JSON longer than 8192 chars keeps
        // only its first 8192.
        String bodyJson = trimMessage(messageJson);
        String senderProfileId = senderNameOf(entry, client);
        // Set only for outgoing entries while client.field_1724 is non-null; system payloads get
        // null here regardless, because the system branch passes null to copyPayload.
        String localPlayer = entry.getType() == MessageType.OUTGOING && client.field_1724 != null
                ? client.field_1724.method_5845()
                : null;
        // The same value goes to copyPayload as both source and sender profile id.
        String source = senderProfileId;
        EventFlags eventFlags = scanEvents(entry.getText());
        String rawTextJson = includeRawTextJson ? TextJsonCodec.toJson(entry.getText(), client) : null;

        // The factory arguments are positional; plainText appears twice and the nulls are fields
        // left unset for this kind.
        if (entry.getType() == MessageType.INCOMING) {
            MinecraftLogPayload payload = MinecraftLogPayloads.INSTANCE.incomingChat(
                    entry.getTimestamp().toEpochMilli(),
                    plainText,
                    null,
                    bodyJson,
                    session.serverAddress,
                    session.worldName,
                    senderProfileId,
                    localPlayer,
                    bodyText,
                    null,
                    null,
                    null,
                    eventFlags.hasClickEvents,
                    eventFlags.hasHoverEvents,
                    eventFlags.clickEventKinds,
                    eventFlags.hoverEventKinds,
                    session.sessionId,
                    session.serverName,
                    session.dimension,
                    source,
                    null,
                    plainText,
                    null,
                    null,
                    CHANNEL_MINECRAFT
            );
            return copyPayload(payload, session, localPlayer, source, plainText, bodyText, eventFlags, rawTextJson, includeRawTextJson);
        }

        if (entry.getType() == MessageType.OUTGOING) {
            MinecraftLogPayload payload;
            // Same leading-slash test that LogCategoryResolver.codeOf uses to choose code 103 over
            // 101; a blank message was turned into " " above, so it never counts as a command.
            if (plainText.startsWith("/")) {
                payload = MinecraftLogPayloads.INSTANCE.outgoingCommand(
                        entry.getTimestamp().toEpochMilli(),
                        plainText,
                        null,
                        bodyJson,
                        session.serverAddress,
                        session.worldName,
                        senderProfileId,
                        session.sessionId
                );
            } else {
                payload = MinecraftLogPayloads.INSTANCE.outgoingChat(
                        entry.getTimestamp().toEpochMilli(),
                        plainText,
                        null,
                        bodyJson,
                        session.serverAddress,
                        session.worldName,
                        senderProfileId,
                        bodyText,
                        null,
                        session.sessionId,
                        CHANNEL_MINECRAFT
                );
            }
            return copyPayload(payload, session, localPlayer, source, plainText, bodyText, eventFlags, rawTextJson, includeRawTextJson);
        }

        // Any type other than INCOMING and OUTGOING falls through to a system payload.
        MinecraftLogPayload payload = MinecraftLogPayloads.INSTANCE.system(
                entry.getTimestamp().toEpochMilli(),
                plainText,
                null,
                bodyJson,
                session.serverAddress,
                session.worldName,
                CHANNEL_MINECRAFT,
                false
        );
        return copyPayload(payload, session, null, source, plainText, bodyText, eventFlags, rawTextJson, includeRawTextJson);
    }

    /**
     * Keeps schema, kind, direction, timestamp, server, world, player, plain text, readable line,
     * source, sender name, sender display JSON, rank prefixes, body JSON and language from the
     * factory payload, but overwrites the session fields, sender player name, sender profile id,
     * prefixed plain text, body text, event flags and channel from the arguments, and always
     * writes null into one position.
     */
    private static MinecraftLogPayload copyPayload(
            MinecraftLogPayload payload,
            SessionInfo session,
            String senderPlayerName,
            String senderProfileId,
            String plainTextWithPrefix,
            String bodyText,
            EventFlags eventFlags,
            String rawTextJson,
            boolean includeRawTextJson
    ) {
        // Raw JSON precedence when included: the TextJsonCodec result, then the factory payload's
        // raw JSON, then its message JSON; e.g. a null codec result with a null factory raw JSON
        // stores the trimmed messageJson.
        String effectiveRawTextJson = null;
        if (includeRawTextJson) {
            effectiveRawTextJson = rawTextJson != null ? rawTextJson : payload.getRawTextJson() != null
                    ? payload.getRawTextJson()
                    : payload.getMessageJson();
        }
        return new MinecraftLogPayload(
                payload.getSchema(),
                payload.getKind(),
                payload.getDirection(),
                payload.getTimestampMillis(),
                payload.getServer(),
                payload.getWorld(),
                payload.getPlayer(),
                payload.getPlainText(),
                effectiveRawTextJson,
                payload.getReadableLine(),
                payload.getSource(),
                session.sessionId,
                session.serverAddress,
                session.serverName,
                session.worldName,
                session.dimension,
                payload.getSenderName(),
                senderPlayerName,
                senderProfileId,
                payload.getSenderDisplayNameJson(),
                payload.getRankPrefixPlain(),
                payload.getRankPrefixJson(),
                plainTextWithPrefix,
                null,
                bodyText,
                payload.getBodyJson(),
                eventFlags.hasClickEvents,
                eventFlags.hasHoverEvents,
                eventFlags.clickEventKinds,
                eventFlags.hoverEventKinds,
                payload.getLanguage(),
                CHANNEL_MINECRAFT
        );
    }

    /**
     * Each context field is null when its source object is null or its trimmed text is blank; the
     * session id is the context name normalized by BinaryLogPaths, the same normalization
     * BinaryLogReader uses to find the files.
     */
    private static SessionInfo sessionInfo(class_310 client, String contextName) {
        String serverAddress = client.method_1558() == null ? null : trimContextText(client.method_1558().field_3761);
        String serverName = client.method_1558() == null ? null : trimContextText(client.method_1558().field_3752);
        String worldName = client.method_1576() == null ? null : trimContextText(client.method_1576().method_27728().method_150());
        String dimension = client.field_1687 == null ? null : trimContextText(client.field_1687.method_27983().method_29177().toString());
        return new SessionInfo(
                BinaryLogPaths.normalizeContextName(contextName),
                serverAddress,
                serverName,
                worldName,
                dimension
        );
    }

    /**
     * Outgoing entries take the name from client.field_1724.method_7334() (null if field_1724 is
     * null); other entries take entry.getSource(); both are trimmed to 128 chars and blank becomes
     * null.
     */
    private static String senderNameOf(ChatLogEntry entry, class_310 client) {
        return entry.getType() == MessageType.OUTGOING
                ? client.field_1724 == null ? null : trimPlayerText(client.field_1724.method_7334().name())
                : trimPlayerText(entry.getSource());
    }

    /**
     * A non-blank translation wins; outgoing text is kept whole, and other text passes through
     * ChatLineParser.stripPrefix. If the chosen text is blank after trimMessage, the full plain
     * text is returned instead, so stripping a line that is only a prefix still leaves a non-blank
     * body.
     */
    private static String resolveDisplayText(ChatLogEntry entry, String plainTextWithPrefix) {
        String translation = entry.getTranslationPlainText();
        String baseText;
        if (translation != null && !translation.isBlank()) {
            baseText = translation;
        } else if (entry.getType() == MessageType.OUTGOING) {
            baseText = plainTextWithPrefix;
        } else {
            baseText = ChatLineParser.stripPrefix(plainTextWithPrefix);
        }
        String normalized = trimMessage(baseText);
        return normalized.isBlank() ? plainTextWithPrefix : normalized;
    }

    /**
     * The visitor lambda always returns Optional.empty() and collects kind names into the sets as
     * a side effect. LinkedHashSet drops duplicates and keeps first-seen order, so click events
     * run_command, open_url, run_command yield "run_command,open_url".
     */
    private static EventFlags scanEvents(class_2561 text) {
        Set<String> clickKinds = new LinkedHashSet<>();
        Set<String> hoverKinds = new LinkedHashSet<>();
        text.method_27658((style, value) -> {
            class_2558 clickEvent = style.method_10970();
            if (clickEvent != null) {
                clickKinds.add(clickKindName(clickEvent));
            }
            class_2568 hoverEvent = style.method_10969();
            if (hoverEvent != null) {
                hoverKinds.add(hoverKindName(hoverEvent));
            }
            return Optional.empty();
        }, class_2583.field_24360);

        // No events gives null rather than an empty string, and the matching flag is then false.
        String clickJoined = clickKinds.isEmpty() ? null : String.join(",", clickKinds);
        String hoverJoined = hoverKinds.isEmpty() ? null : String.join(",", hoverKinds);
        return new EventFlags(!clickKinds.isEmpty(), !hoverKinds.isEmpty(), clickJoined, hoverJoined);
    }

    /**
     * Known event subclasses map to fixed names; any other subclass falls back to
     * event.method_10845().method_15434().
     */
    private static String clickKindName(class_2558 event) {
        if (event instanceof class_2558.class_10610) {
            return "suggest_command";
        }
        if (event instanceof class_2558.class_10609) {
            return "run_command";
        }
        if (event instanceof class_2558.class_10608) {
            return "open_url";
        }
        if (event instanceof class_2558.class_10606) {
            return "copy_to_clipboard";
        }
        if (event instanceof class_2558.class_10605) {
            return "change_page";
        }
        if (event instanceof class_2558.class_11506) {
            return "custom";
        }
        if (event instanceof class_2558.class_10607) {
            return "open_file";
        }
        if (event instanceof class_2558.class_11507) {
            return "show_dialog";
        }
        return event.method_10845().method_15434();
    }

    /**
     * Unknown hover subclasses use their toString up to the first '(' so "Foo(x=1)" gives "Foo"; a
     * blank result becomes "unknown".
     */
    private static String hoverKindName(class_2568 event) {
        if (event instanceof class_2568.class_10613) {
            return "show_text";
        }
        if (event instanceof class_2568.class_10612) {
            return "show_item";
        }
        if (event instanceof class_2568.class_10611) {
            return "show_entity";
        }
        String text = event.toString();
        int paren = text.indexOf('(');
        String value = paren >= 0 ? text.substring(0, paren) : text;
        return value.isBlank() ? "unknown" : value;
    }

    /**
     * Removes each pair of consecutive U+FFFD characters (a lone one stays), does not trim
     * whitespace, and caps at 8192 chars; unlike the other two trims it never returns null.
     */
    private static String trimMessage(String value) {
        String sanitized = (value == null ? "" : value).replace("\uFFFD\uFFFD", "");
        return sanitized.length() <= MAX_MESSAGE_CHARS ? sanitized : sanitized.substring(0, MAX_MESSAGE_CHARS);
    }

    /**
     * Whitespace is trimmed before the 256-char cap, and null or blank input gives null, e.g. "  "
     * becomes null.
     */
    private static String trimContextText(String value) {
        if (value == null) {
            return null;
        }
        String sanitized = value.replace("\uFFFD\uFFFD", "").trim();
        if (sanitized.length() > MAX_CONTEXT_TEXT_CHARS) {
            sanitized = sanitized.substring(0, MAX_CONTEXT_TEXT_CHARS);
        }
        return sanitized.isBlank() ? null : sanitized;
    }

    /**
     * Same steps as trimContextText with a 128-char cap.
     */
    private static String trimPlayerText(String value) {
        if (value == null) {
            return null;
        }
        String sanitized = value.replace("\uFFFD\uFFFD", "").trim();
        if (sanitized.length() > MAX_PLAYER_TEXT_CHARS) {
            sanitized = sanitized.substring(0, MAX_PLAYER_TEXT_CHARS);
        }
        return sanitized.isBlank() ? null : sanitized;
    }

    /**
     * value must be non-null; callers pass the result of trimMessage, which never is null.
     */
    private static String blankOr(String value, String fallback) {
        return value.isBlank() ? fallback : value;
    }

    /**
     * Immutable carrier for sessionInfo results; sessionId comes from BinaryLogPaths, and every
     * other field may be null.
     */
    private static final class SessionInfo {
        private final String sessionId;
        private final String serverAddress;
        private final String serverName;
        private final String worldName;
        private final String dimension;

        private SessionInfo(String sessionId, String serverAddress, String serverName, String worldName, String dimension) {
            this.sessionId = sessionId;
            this.serverAddress = serverAddress;
            this.serverName = serverName;
            this.worldName = worldName;
            this.dimension = dimension;
        }
    }

    /**
     * Each boolean is true exactly when its joined kinds string is non-null.
     */
    private static final class EventFlags {
        private final boolean hasClickEvents;
        private final boolean hasHoverEvents;
        private final String clickEventKinds;
        private final String hoverEventKinds;

        private EventFlags(boolean hasClickEvents, boolean hasHoverEvents, String clickEventKinds, String hoverEventKinds) {
            this.hasClickEvents = hasClickEvents;
            this.hasHoverEvents = hasHoverEvents;
            this.clickEventKinds = clickEventKinds;
            this.hoverEventKinds = hoverEventKinds;
        }
    }
}
