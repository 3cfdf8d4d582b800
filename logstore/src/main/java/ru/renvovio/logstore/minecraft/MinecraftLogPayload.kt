/*
 * Describes one log record as an immutable value, where many text fields come as plain and JSON
 * pairs.
 */
package ru.renvovio.logstore.minecraft

/**
 * Only kind, direction, timestampMillis and plainText lack defaults, so every construction must
 * supply these four; the rest default to null, false, schema 2 or source "minecraft". Being a data
 * class, equality and copy cover every field, so two payloads with identical values compare equal.
 */
data class MinecraftLogPayload(
    val schema: Int = 2,
    val kind: String,
    val direction: String,
    val timestampMillis: Long,
    val server: String? = null,
    val world: String? = null,
    val player: String? = null,
    val plainText: String,
    val rawTextJson: String? = null,
    val readableLine: String? = null,
    val source: String = "minecraft",
    val sessionId: String? = null,
    val serverAddress: String? = null,
    val serverName: String? = null,
    val worldName: String? = null,
    val dimension: String? = null,
    val senderName: String? = null,
    val senderUuid: String? = null,
    val senderDisplayNamePlain: String? = null,
    val senderDisplayNameJson: String? = null,
    val rankPrefixPlain: String? = null,
    val rankPrefixJson: String? = null,
    val messagePlain: String? = null,
    val messageJson: String? = null,
    val bodyPlain: String? = null,
    val bodyJson: String? = null,
    val hasClickEvents: Boolean = false,
    val hasHoverEvents: Boolean = false,
    val clickEventKinds: String? = null,
    val hoverEventKinds: String? = null,
    val language: String? = null,
    val channel: String? = null,
)
