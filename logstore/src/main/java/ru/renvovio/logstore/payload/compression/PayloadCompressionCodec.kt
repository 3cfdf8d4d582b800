/*
 * Named codec; id is matched against the envelope codecId when decoding.
 */
package ru.renvovio.logstore.payload.compression

interface PayloadCompressionCodec {
    val id: String

    fun compress(payload: ByteArray): ByteArray

    fun decompress(payload: ByteArray): ByteArray
}
