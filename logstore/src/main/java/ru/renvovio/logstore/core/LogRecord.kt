/*
 * Holds one log entry whose payload array is copied when the record is built. Equality, hashing
 * and the string form use the payload's content or size, not the array reference.
 */
package ru.renvovio.logstore.core

import java.nio.charset.Charset

/**
 * Single log record; the payload is copied on construction.
 */
class LogRecord(
    val id: Long,
    val timestampMillis: Long,
    val type: Int,
    val flags: Int,
    payload: ByteArray
) {
    val payload: ByteArray = payload.copyOf()

    /**
     * The payload goes back through the constructor, which copies it again, so the new record
     * never shares its array with this one.
     */
    fun copy(
        id: Long = this.id,
        timestampMillis: Long = this.timestampMillis,
        type: Int = this.type,
        flags: Int = this.flags,
        payload: ByteArray = this.payload
    ): LogRecord = LogRecord(id, timestampMillis, type, flags, payload)

    fun payloadAsString(charset: Charset = Charsets.UTF_8): String = payload.toString(charset)

    /**
     * Arrays compare by reference, so contentEquals is needed; two records built from separate
     * arrays with equal bytes are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogRecord) return false
        return id == other.id &&
            timestampMillis == other.timestampMillis &&
            type == other.type &&
            flags == other.flags &&
            payload.contentEquals(other.payload)
    }

    /**
     * Combines the same five fields as equals with a factor of 31, and uses contentHashCode to
     * match contentEquals, so equal records hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + timestampMillis.hashCode()
        result = 31 * result + type
        result = 31 * result + flags
        result = 31 * result + payload.contentHashCode()
        return result
    }

    /**
     * Shows only the payload size, so the payload bytes never appear in logs or debug output.
     */
    override fun toString(): String =
        "LogRecord(id=$id, timestampMillis=$timestampMillis, type=$type, flags=$flags, payloadSize=${payload.size})"
}
