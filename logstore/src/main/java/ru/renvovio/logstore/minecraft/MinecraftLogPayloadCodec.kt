/*
 * Converts a MinecraftLogPayload to and from a single flat JSON object held as UTF-8 bytes.
 * encodeToString writes the schema number first and then adds each field through helpers that each
 * start with a comma. It leaves out null optional strings, false booleans and a source equal to
 * "minecraft". decodeFromString passes the text to FlatJsonObjectParser and reads the resulting
 * name-to-scalar map with typed lookups. It restores the same defaults the encoder leaves out, so
 * encoding and then decoding gives back the skipped values, and any exception during decoding
 * becomes a null result.
 */
package ru.renvovio.logstore.minecraft

import ru.renvovio.logstore.json.FlatJsonObjectParser
import ru.renvovio.logstore.json.JsonScalar
import ru.renvovio.logstore.json.JsonStringEscaper

public object MinecraftLogPayloadCodec {
    public fun encode(payload: MinecraftLogPayload): ByteArray = encodeToString(payload).toByteArray(Charsets.UTF_8)

    /**
     * The object is built by hand in a fixed field order. The schema has to come first because it
     * is the only field written without a leading comma, while every later helper adds one; moving
     * it after another field would produce invalid JSON such as "{,"kind"...".
     */
    public fun encodeToString(payload: MinecraftLogPayload): String = buildString {
        append('{')
        append("\"schema\":")
        // The schema is written as a bare, unquoted number, so decoding reads it through
        // intOrDefault as a NumberValue.
        append(payload.schema)
        appendStringField("kind", payload.kind)
        appendStringField("direction", payload.direction)
        append(",\"timestampMillis\":")
        append(payload.timestampMillis)
        appendOptionalStringField("server", payload.server)
        appendOptionalStringField("world", payload.world)
        appendOptionalStringField("player", payload.player)
        appendStringField("plainText", payload.plainText)
        appendOptionalStringField("rawTextJson", payload.rawTextJson)
        appendOptionalStringField("readableLine", payload.readableLine)
        // Source is left out when it equals "minecraft", and decodeFromString supplies "minecraft"
        // when the field is missing, so the value comes back the same after a round trip.
        appendStringFieldIfNotDefault("source", payload.source, "minecraft")
        appendOptionalStringField("sessionId", payload.sessionId)
        appendOptionalStringField("serverAddress", payload.serverAddress)
        appendOptionalStringField("serverName", payload.serverName)
        appendOptionalStringField("worldName", payload.worldName)
        appendOptionalStringField("dimension", payload.dimension)
        appendOptionalStringField("senderName", payload.senderName)
        appendOptionalStringField("senderUuid", payload.senderUuid)
        appendOptionalStringField("senderDisplayNamePlain", payload.senderDisplayNamePlain)
        appendOptionalStringField("senderDisplayNameJson", payload.senderDisplayNameJson)
        appendOptionalStringField("rankPrefixPlain", payload.rankPrefixPlain)
        appendOptionalStringField("rankPrefixJson", payload.rankPrefixJson)
        appendOptionalStringField("messagePlain", payload.messagePlain)
        appendOptionalStringField("messageJson", payload.messageJson)
        appendOptionalStringField("bodyPlain", payload.bodyPlain)
        appendOptionalStringField("bodyJson", payload.bodyJson)
        // Booleans are written only when true, and a missing flag decodes back to false.
        appendBooleanFieldIfTrue("hasClickEvents", payload.hasClickEvents)
        appendBooleanFieldIfTrue("hasHoverEvents", payload.hasHoverEvents)
        appendOptionalStringField("clickEventKinds", payload.clickEventKinds)
        appendOptionalStringField("hoverEventKinds", payload.hoverEventKinds)
        appendOptionalStringField("language", payload.language)
        appendOptionalStringField("channel", payload.channel)
        append('}')
    }

    public fun decode(bytes: ByteArray): MinecraftLogPayload? = decodeFromString(bytes.toString(Charsets.UTF_8))

    /**
     * runCatching turns every failure into a null return, including a parse error, an unsupported
     * schema, a missing required field or a wrongly typed schema or flag, so callers cannot tell
     * these cases apart.
     */
    public fun decodeFromString(text: String): MinecraftLogPayload? = runCatching {
        val values = FlatJsonObjectParser.parse(text)
        // A payload without a schema field is treated as schema 1. Only 1 and 2 are accepted, so a
        // payload carrying schema 3 decodes to null.
        val schema = intOrDefault(values, "schema", 1)
        require(schema == 1 || schema == 2) {
            "Unsupported Minecraft log payload schema: $schema."
        }

        MinecraftLogPayload(
            schema = schema,
            kind = requiredString(values, "kind"),
            direction = requiredString(values, "direction"),
            timestampMillis = requiredLong(values, "timestampMillis"),
            server = stringOrNull(values, "server"),
            world = stringOrNull(values, "world"),
            player = stringOrNull(values, "player"),
            plainText = requiredString(values, "plainText"),
            rawTextJson = stringOrNull(values, "rawTextJson"),
            readableLine = stringOrNull(values, "readableLine"),
            source = stringOrNull(values, "source") ?: "minecraft",
            sessionId = stringOrNull(values, "sessionId"),
            serverAddress = stringOrNull(values, "serverAddress"),
            serverName = stringOrNull(values, "serverName"),
            worldName = stringOrNull(values, "worldName"),
            dimension = stringOrNull(values, "dimension"),
            senderName = stringOrNull(values, "senderName"),
            senderUuid = stringOrNull(values, "senderUuid"),
            senderDisplayNamePlain = stringOrNull(values, "senderDisplayNamePlain"),
            senderDisplayNameJson = stringOrNull(values, "senderDisplayNameJson"),
            rankPrefixPlain = stringOrNull(values, "rankPrefixPlain"),
            rankPrefixJson = stringOrNull(values, "rankPrefixJson"),
            messagePlain = stringOrNull(values, "messagePlain"),
            messageJson = stringOrNull(values, "messageJson"),
            bodyPlain = stringOrNull(values, "bodyPlain"),
            bodyJson = stringOrNull(values, "bodyJson"),
            hasClickEvents = booleanOrDefault(values, "hasClickEvents", false),
            hasHoverEvents = booleanOrDefault(values, "hasHoverEvents", false),
            clickEventKinds = stringOrNull(values, "clickEventKinds"),
            hoverEventKinds = stringOrNull(values, "hoverEventKinds"),
            language = stringOrNull(values, "language"),
            channel = stringOrNull(values, "channel"),
        )
    }.getOrNull()

    /**
     * Always starts with a comma, which relies on the schema field already having been written.
     * The value goes through JsonStringEscaper but the name is appended as is, so field names must
     * not need escaping.
     */
    private fun StringBuilder.appendStringField(name: String, value: String) {
        append(',')
        append('"')
        append(name)
        append("\":\"")
        append(JsonStringEscaper.escape(value))
        append('"')
    }

    private fun StringBuilder.appendOptionalStringField(name: String, value: String?) {
        if (value != null) {
            appendStringField(name, value)
        }
    }

    private fun StringBuilder.appendStringFieldIfNotDefault(name: String, value: String, defaultValue: String) {
        if (value != defaultValue) {
            appendStringField(name, value)
        }
    }

    private fun StringBuilder.appendBooleanFieldIfTrue(name: String, value: Boolean) {
        if (value) {
            append(',')
            append('"')
            append(name)
            append("\":")
            append(value)
        }
    }

    /**
     * An absent field, a JSON null and a value of a non-string type all count as missing here,
     * because stringOrNull maps each of them to null.
     */
    private fun requiredString(values: Map<String, JsonScalar>, name: String): String =
        requireNotNull(stringOrNull(values, name)) { "Missing string field: $name." }

    /**
     * Accepts only a NumberValue, so a timestamp sent as a quoted string fails with the same
     * missing-field message.
     */
    private fun requiredLong(values: Map<String, JsonScalar>, name: String): Long =
        (values[name] as? JsonScalar.NumberValue)?.value
            ?: throw IllegalArgumentException("Missing integer field: $name.")

    /**
     * The number is range-checked before it is narrowed, so a schema of 3000000000 throws instead
     * of wrapping to a negative Int. A present value that is not a number throws rather than
     * falling back to the default.
     */
    private fun intOrDefault(values: Map<String, JsonScalar>, name: String, defaultValue: Int): Int =
        when (val value = values[name]) {
            is JsonScalar.NumberValue -> require(value.value in Int.MIN_VALUE..Int.MAX_VALUE) {
                "Field $name is out of Int range."
            }.let { value.value.toInt() }
            null -> defaultValue
            else -> throw IllegalArgumentException("Field $name is not an integer.")
        }

    /**
     * Unlike stringOrNull, a present value of the wrong type throws here, which makes the whole
     * decode return null.
     */
    private fun booleanOrDefault(values: Map<String, JsonScalar>, name: String, defaultValue: Boolean): Boolean =
        when (val value = values[name]) {
            is JsonScalar.BooleanValue -> value.value
            null -> defaultValue
            else -> throw IllegalArgumentException("Field $name is not a boolean.")
        }

    /**
     * Never throws: a number, boolean or JSON null in a string field reads as absent. Optional
     * fields therefore tolerate type mismatches that required fields reject through
     * requiredString.
     */
    private fun stringOrNull(values: Map<String, JsonScalar>, name: String): String? =
        when (val value = values[name]) {
            is JsonScalar.StringValue -> value.value
            JsonScalar.NullValue -> null
            else -> null
        }
}
