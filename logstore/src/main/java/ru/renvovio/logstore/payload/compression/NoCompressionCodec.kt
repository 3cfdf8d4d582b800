/*
 * Identity codec with id "none"; both directions return a new array rather than the input.
 */
package ru.renvovio.logstore.payload.compression

object NoCompressionCodec : PayloadCompressionCodec {
    override val id: String = "none"

    override fun compress(payload: ByteArray): ByteArray = payload.copyOf()

    override fun decompress(payload: ByteArray): ByteArray = payload.copyOf()
}
