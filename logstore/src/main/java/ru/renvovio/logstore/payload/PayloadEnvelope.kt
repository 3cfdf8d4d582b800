package ru.renvovio.logstore.payload

/**
 * Generic byte payload wrapper with a stable header, used for optional compression.
 */
data class PayloadEnvelope(
    val flags: Int,
    val codecId: String,
    val originalSize: Int,
    val payload: ByteArray,
) {
    /**
     * Reject values decode also rejects, so an envelope built here cannot fail to read back.
     */
    init {
        require(codecId.isNotBlank()) { "codecId must not be blank." }
        require(originalSize >= 0) { "originalSize must not be negative." }
    }

    // Compares the payload by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PayloadEnvelope) return false
        return flags == other.flags &&
            codecId == other.codecId &&
            originalSize == other.originalSize &&
            payload.contentEquals(other.payload)
    }

    /**
     * Uses the array content hash to stay consistent with equals; an identity hash would split
     * equal envelopes.
     */
    override fun hashCode(): Int {
        var result = flags
        result = 31 * result + codecId.hashCode()
        result = 31 * result + originalSize
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
