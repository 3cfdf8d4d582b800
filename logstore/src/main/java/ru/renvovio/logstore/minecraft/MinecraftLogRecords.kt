package ru.renvovio.logstore.minecraft

import ru.renvovio.logstore.GardeLogStore
import ru.renvovio.logstore.core.LogRecord

object MinecraftLogRecords {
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
     * The result is nullable, so callers must handle payload bytes the codec does not decode.
     */
    fun fromRecord(record: LogRecord): MinecraftLogPayload? =
        MinecraftLogPayloadCodec.decode(record.payload)

    fun payloadBytes(payload: MinecraftLogPayload): ByteArray =
        MinecraftLogPayloadCodec.encode(payload)

    /**
     * The record type is always derived from the payload kind here. Use toRecord to set a type
     * explicitly.
     */
    fun appendTo(store: GardeLogStore, payload: MinecraftLogPayload, flags: Int = 0): Long =
        store.append(
            type = typeFor(payload),
            payload = payloadBytes(payload),
            timestampMillis = payload.timestampMillis,
            flags = flags,
        )

    /**
     * Any unknown kind falls back to SYSTEM. For whisper and chat, only an "outgoing" direction
     * after normalization gives the outgoing type. "local" or any unrecognised direction yields
     * the incoming type. For example, chat with "client-to-server" gives 101.
     */
    fun typeFor(payload: MinecraftLogPayload): Int = when (payload.kind) {
        "system" -> MinecraftLogRecordTypes.SYSTEM
        "action_bar" -> MinecraftLogRecordTypes.ACTION_BAR
        "title" -> MinecraftLogRecordTypes.TITLE
        "whisper" -> when (normalizedDirection(payload.direction)) {
            "outgoing",
            -> MinecraftLogRecordTypes.WHISPER_OUTGOING
            else -> MinecraftLogRecordTypes.WHISPER_INCOMING
        }
        "command" -> MinecraftLogRecordTypes.COMMAND_OUTGOING
        "game_info" -> MinecraftLogRecordTypes.GAME_INFO
        "chat" -> when (normalizedDirection(payload.direction)) {
            "outgoing" -> MinecraftLogRecordTypes.CHAT_OUTGOING
            else -> MinecraftLogRecordTypes.CHAT_INCOMING
        }
        else -> MinecraftLogRecordTypes.SYSTEM
    }

    /**
     * Unrecognised directions are returned unchanged rather than rejected.
     */
    private fun normalizedDirection(direction: String): String = when (direction) {
        "outgoing",
        "client-to-server",
        -> "outgoing"
        "incoming",
        "server-to-client",
        -> "incoming"
        else -> direction
    }
}
