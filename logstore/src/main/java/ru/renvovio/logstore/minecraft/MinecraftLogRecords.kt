/*
 * Moves Minecraft payloads into and out of generic log records. Outgoing, a payload is encoded to
 * bytes by MinecraftLogPayloadCodec and tagged with a numeric type from typeFor. That pair either
 * becomes a LogRecord or goes straight into a GardeLogStore. Incoming, only the record's payload
 * bytes are decoded, and the stored type and flags are not read back.
 */
package ru.renvovio.logstore.minecraft

import ru.renvovio.logstore.GardeLogStore
import ru.renvovio.logstore.core.LogRecord

object MinecraftLogRecords {
    /**
     * The type default is derived from the payload but can be overridden. An id of 0 is used
     * unless one is given.
     */
    fun toRecord(
        payload: MinecraftLogPayload,
        type: Int = typeFor(payload),
        id: Long = 0L,
        flags: Int = 0,
    ): LogRecord = LogRecord(
        id = id,
        timestampMillis = payload.timestampMillis,
        type = type,
        flags = flags,
        payload = payloadBytes(payload),
    )

    /**
     * Returns whatever the codec decodes, including null.
     */
    fun fromRecord(record: LogRecord): MinecraftLogPayload? =
        MinecraftLogPayloadCodec.decode(record.payload)

    fun payloadBytes(payload: MinecraftLogPayload): ByteArray =
        MinecraftLogPayloadCodec.encode(payload)

    /**
     * Unlike toRecord, the type here is always derived from the payload and no id is passed. The
     * returned Long is the value store.append returns.
     */
    fun appendTo(store: GardeLogStore, payload: MinecraftLogPayload, flags: Int = 0): Long =
        store.append(
            type = typeFor(payload),
            payload = payloadBytes(payload),
            timestampMillis = payload.timestampMillis,
            flags = flags,
        )

    /**
     * The kinds listed here are the only ones mapped. Any other kind string falls through to
     * SYSTEM, 102. For example, kind WHISPER with direction "client-to-server" normalizes to
     * OUTGOING and yields 105.
     */
    fun typeFor(payload: MinecraftLogPayload): Int = when (payload.kind) {
        MinecraftLogKinds.SYSTEM -> MinecraftLogRecordTypes.SYSTEM
        MinecraftLogKinds.ACTION_BAR -> MinecraftLogRecordTypes.ACTION_BAR
        MinecraftLogKinds.TITLE -> MinecraftLogRecordTypes.TITLE
        MinecraftLogKinds.WHISPER -> when (normalizedDirection(payload.direction)) {
            MinecraftLogDirections.OUTGOING -> MinecraftLogRecordTypes.WHISPER_OUTGOING
            else -> MinecraftLogRecordTypes.WHISPER_INCOMING
        }
        MinecraftLogKinds.COMMAND -> MinecraftLogRecordTypes.COMMAND_OUTGOING
        MinecraftLogKinds.GAME_INFO -> MinecraftLogRecordTypes.GAME_INFO
        // Any chat direction other than outgoing, including LOCAL or an unknown string, yields
        // CHAT_INCOMING, 100.
        MinecraftLogKinds.CHAT -> when (normalizedDirection(payload.direction)) {
            MinecraftLogDirections.OUTGOING -> MinecraftLogRecordTypes.CHAT_OUTGOING
            else -> MinecraftLogRecordTypes.CHAT_INCOMING
        }
        else -> MinecraftLogRecordTypes.SYSTEM
    }

    /**
     * Maps the two hyphenated aliases onto the direction constants. Any other string is returned
     * unchanged, so it reaches the else branches in typeFor.
     */
    private fun normalizedDirection(direction: String): String = when (direction) {
        MinecraftLogDirections.OUTGOING,
        "client-to-server",
        -> MinecraftLogDirections.OUTGOING
        MinecraftLogDirections.INCOMING,
        "server-to-client",
        -> MinecraftLogDirections.INCOMING
        else -> direction
    }
}
