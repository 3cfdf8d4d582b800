/*
 * Compresses a payload with a chosen codec and wraps it in an envelope that records the codec id
 * and uncompressed size. On read, decodeCompressed finds the codec by id in the supplied list,
 * decompresses, and checks the result against that size. Bytes without the envelope magic pass
 * through as a copy.
 */
package ru.renvovio.logstore.payload.compression

import ru.renvovio.logstore.payload.PayloadEnvelope
import ru.renvovio.logstore.payload.PayloadEnvelopeCodec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream

object PayloadCompression {
    /**
     * Set for every codec except NoCompressionCodec; decodeCompressed never reads it and picks the
     * codec by id alone.
     */
    const val FLAG_COMPRESSED: Int = 0b0001

    fun encodeCompressed(payload: ByteArray, codec: PayloadCompressionCodec): ByteArray {
        val compressed = codec.compress(payload)
        return PayloadEnvelopeCodec.encode(
            PayloadEnvelope(
                flags = if (codec == NoCompressionCodec) 0 else FLAG_COMPRESSED,
                codecId = codec.id,
                originalSize = payload.size,
                payload = compressed,
            )
        )
    }

    fun decodeCompressed(
        payload: ByteArray,
        codecs: List<PayloadCompressionCodec> = defaultCodecs,
    ): ByteArray {
        val envelope = PayloadEnvelopeCodec.decode(payload) ?: return payload.copyOf()
        // The first codec with a matching id wins; an id absent from the list throws.
        val codec = codecs.firstOrNull { it.id == envelope.codecId }
            ?: throw IllegalArgumentException("Unknown payload compression codec: ${envelope.codecId}.")
        val decoded = decompressWithin(codec, envelope.payload, envelope.originalSize)
        require(decoded.size == envelope.originalSize) {
            "Decoded payload size ${decoded.size} does not match envelope originalSize=${envelope.originalSize}."
        }
        return decoded
    }

    private fun decompressWithin(codec: PayloadCompressionCodec, payload: ByteArray, limit: Int): ByteArray {
        // Only gzip is bounded while reading; other codecs decompress fully and rely on the size
        // check afterwards.
        if (codec != GzipCompressionCodec) return codec.decompress(payload)
        GZIPInputStream(ByteArrayInputStream(payload)).use { gzip ->
            val output = ByteArrayOutputStream()
            val chunk = ByteArray(8192)
            while (true) {
                val read = gzip.read(chunk)
                if (read < 0) break
                // Checked before writing against the room left: with limit 10000 and 8192 bytes
                // written, a 2000-byte read throws.
                require(read <= limit - output.size()) {
                    "Decoded payload exceeds envelope originalSize=$limit."
                }
                output.write(chunk, 0, read)
            }
            return output.toByteArray()
        }
    }

    val defaultCodecs: List<PayloadCompressionCodec> = listOf(
        NoCompressionCodec,
        GzipCompressionCodec,
    )
}
