/*
 * Serializes a PayloadEnvelope to a flat byte array and parses it back. The layout is a fixed
 * big-endian header (magic, flags, codec id length, original size, payload length), then the UTF-8
 * codec id, then the payload. decode returns null for bytes without the magic and throws on a
 * malformed header.
 */
package ru.renvovio.logstore.payload

import java.nio.ByteBuffer

object PayloadEnvelopeCodec {
    private val magic = byteArrayOf('G'.code.toByte(), 'L'.code.toByte(), 'P'.code.toByte(), '1'.code.toByte())
    /**
     * Header is 4 magic + 4 flags + 2 codec length + 4 original size + 4 payload length = 18
     * bytes; e.g. codec "gzip" with a 10-byte payload encodes to 18 + 4 + 10 = 32 bytes.
     */
    private const val headerSize = 4 + Int.SIZE_BYTES + Short.SIZE_BYTES + Int.SIZE_BYTES + Int.SIZE_BYTES

    fun encode(envelope: PayloadEnvelope): ByteArray {
        val codecBytes = envelope.codecId.toByteArray(Charsets.UTF_8)
        // The length goes into an unsigned 16-bit field, so longer codec ids cannot be stored.
        require(codecBytes.size in 1..UShort.MAX_VALUE.toInt()) {
            "codecId must be between 1 and ${UShort.MAX_VALUE} UTF-8 bytes."
        }
        val buffer = ByteBuffer.allocate(headerSize + codecBytes.size + envelope.payload.size)
        buffer.put(magic)
        buffer.putInt(envelope.flags)
        buffer.putShort(codecBytes.size.toShort())
        buffer.putInt(envelope.originalSize)
        buffer.putInt(envelope.payload.size)
        buffer.put(codecBytes)
        buffer.put(envelope.payload)
        return buffer.array()
    }

    fun decode(bytes: ByteArray): PayloadEnvelope? {
        if (!isEnvelope(bytes)) return null
        require(bytes.size >= headerSize) { "Payload envelope is truncated." }
        val buffer = ByteBuffer.wrap(bytes)
        buffer.position(magic.size)
        val flags = buffer.int
        // Masking reads the length as unsigned, matching the 0..65535 range encode accepts.
        val codecSize = buffer.short.toInt() and 0xFFFF
        val originalSize = buffer.int
        val payloadSize = buffer.int
        require(codecSize > 0) { "Payload envelope codec id is empty." }
        require(originalSize >= 0) { "Payload envelope original size is negative." }
        require(payloadSize >= 0) { "Payload envelope payload size is negative." }
        // Exact equality rejects both truncated input and trailing bytes after the payload.
        require(buffer.remaining() == codecSize + payloadSize) {
            "Payload envelope size fields do not match byte length."
        }
        val codecBytes = ByteArray(codecSize)
        buffer.get(codecBytes)
        val payload = ByteArray(payloadSize)
        buffer.get(payload)
        return PayloadEnvelope(
            flags = flags,
            codecId = String(codecBytes, Charsets.UTF_8),
            originalSize = originalSize,
            payload = payload,
        )
    }

    fun isEnvelope(bytes: ByteArray): Boolean =
        bytes.size >= magic.size && magic.indices.all { index -> bytes[index] == magic[index] }
}
