/*
 * Reads and writes the binary log and index layouts documented below through FileChannel and
 * big-endian ByteBuffers. The header writers rewind to offset 0, while encoded records and index
 * entries are written by writeFully at the channel's current position. readRecord decodes one
 * record at a time, and its nextOffset chains each record to the next. scanLogRecords and
 * readIndexEntries validate the header before reading. Every record carries a CRC32 over all bytes
 * after its length prefix, and length fields are bounded by maxPayloadBytes before any payload
 * array is allocated.
 */
package ru.renvovio.logstore.format

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.util.zip.CRC32
import ru.renvovio.logstore.core.CorruptedRecordException
import ru.renvovio.logstore.core.InvalidLogFormatException
import ru.renvovio.logstore.core.LogRecord
import ru.renvovio.logstore.core.LogRecordMeta
import ru.renvovio.logstore.core.PartialRecordException
import ru.renvovio.logstore.core.UnsupportedLogVersionException

/**
 * Binary layout:
 *
 * log file:
 * header: magic "GLOG" + version Int32
 * record: storedRecordLength Int32 + id Long + timestampMillis Long +
 *         type Int32 + flags Int32 + payloadLength Int32 + payload + crc32
 *
 * index file:
 * header: magic "GIDX" + version Int32
 * entry: id Long + timestampMillis Long + type Int32 + flags Int32 +
 *        offset Long + length Int32
 */
internal object BinaryLogFormat {
    /**
     * Written into both headers and must match exactly on read, or UnsupportedLogVersionException
     * is thrown.
     */
    const val VERSION = 1
    const val LOG_HEADER_BYTES = 8
    const val INDEX_HEADER_BYTES = 8
    /**
     * 8 + 8 + 4 + 4 + 8 + 4 = 36 bytes, matching the index entry layout.
     */
    const val INDEX_ENTRY_BYTES = 36

    private const val RECORD_BODY_WITHOUT_PAYLOAD_BYTES = 8 + 8 + 4 + 4 + 4
    private const val CRC_BYTES = 4
    /**
     * The stored length counts everything after the 4-byte prefix, so an empty payload gives 28 +
     * 4 = 32.
     */
    private const val MIN_STORED_RECORD_BYTES = RECORD_BODY_WITHOUT_PAYLOAD_BYTES + CRC_BYTES
    /**
     * Smallest record on disk with its prefix, 36 bytes, used to reject index entries.
     */
    private const val MIN_TOTAL_RECORD_BYTES = 4 + MIN_STORED_RECORD_BYTES

    private val logMagic = byteArrayOf('G'.code.toByte(), 'L'.code.toByte(), 'O'.code.toByte(), 'G'.code.toByte())
    private val indexMagic = byteArrayOf('G'.code.toByte(), 'I'.code.toByte(), 'D'.code.toByte(), 'X'.code.toByte())

    fun writeLogHeader(channel: FileChannel) {
        channel.position(0L)
        writeFully(channel, headerBuffer(logMagic))
    }

    fun writeIndexHeader(channel: FileChannel) {
        channel.position(0L)
        writeFully(channel, headerBuffer(indexMagic))
    }

    fun validateLogHeader(channel: FileChannel, file: Path) {
        validateHeader(channel, file, logMagic, "log")
    }

    fun validateIndexHeader(channel: FileChannel, file: Path) {
        validateHeader(channel, file, indexMagic, "index")
    }

    /**
     * For a 10-byte payload, storedRecordLength is 42 and the buffer is 46 bytes. The CRC covers
     * bytes 4..41, the body without the prefix, and is stored at 42..45. The buffer is flipped,
     * ready for writeFully.
     */
    fun encodeRecord(record: LogRecord, maxPayloadBytes: Int): ByteBuffer {
        require(record.payload.size <= maxPayloadBytes) {
            "Payload size ${record.payload.size} exceeds maxPayloadBytes=$maxPayloadBytes."
        }

        val storedRecordLength = MIN_STORED_RECORD_BYTES + record.payload.size
        val buffer = ByteBuffer.allocate(4 + storedRecordLength)
        buffer.putInt(storedRecordLength)
        val bodyStart = buffer.position()
        buffer.putLong(record.id)
        buffer.putLong(record.timestampMillis)
        buffer.putInt(record.type)
        buffer.putInt(record.flags)
        buffer.putInt(record.payload.size)
        buffer.put(record.payload)
        val checksumOffset = buffer.position()
        // The backing array of an allocated buffer starts at index 0, so buffer positions index it
        // directly.
        val bytes = buffer.array()
        val checksum = crc32(bytes, bodyStart, checksumOffset - bodyStart)
        // CRC32 gives an unsigned 32-bit value in a Long; toInt keeps the low 32 bits, and
        // readRecord compares values converted the same way.
        buffer.putInt(checksum.toInt())
        buffer.flip()
        return buffer
    }

    /**
     * Decodes and verifies the record at offset. A file ending inside the record raises
     * PartialRecordException, and inconsistent fields or a bad CRC raise CorruptedRecordException.
     */
    fun readRecord(
        channel: FileChannel,
        offset: Long,
        fileSize: Long,
        maxPayloadBytes: Int,
    ): DecodedRecord {
        val lengthBuffer = ByteBuffer.allocate(4)
        // Fewer than 4 readable bytes means the file ends inside the length prefix.
        if (!readFullyAt(channel, lengthBuffer, offset)) {
            val availableBytes = (fileSize - offset).coerceAtLeast(0L)
            throw PartialRecordException(
                message = "Partial record length at offset $offset.",
                offset = offset,
                expectedBytes = 4L,
                availableBytes = availableBytes,
            )
        }

        val storedRecordLength = lengthBuffer.int
        // Both bounds are checked before allocating. With maxPayloadBytes 1024, a stored length
        // outside 32..1056 is rejected.
        if (storedRecordLength < MIN_STORED_RECORD_BYTES) {
            throw CorruptedRecordException("Invalid record length $storedRecordLength at offset $offset.", offset)
        }

        if (storedRecordLength > MIN_STORED_RECORD_BYTES + maxPayloadBytes) {
            throw CorruptedRecordException("Record at offset $offset exceeds max payload size.", offset)
        }

        val totalLength = 4 + storedRecordLength
        val nextOffset = offset + totalLength
        // A record at offset 8 with stored length 42 needs a file of at least 54 bytes; otherwise
        // it is reported as partial, not corrupt.
        if (nextOffset > fileSize) {
            throw PartialRecordException(
                message = "Partial last record at offset $offset.",
                offset = offset,
                expectedBytes = totalLength.toLong(),
                availableBytes = (fileSize - offset).coerceAtLeast(0L),
            )
        }

        val recordBytes = ByteArray(totalLength)
        val recordBuffer = ByteBuffer.wrap(recordBytes)
        if (!readFullyAt(channel, recordBuffer, offset)) {
            throw PartialRecordException(
                message = "Could not read full record at offset $offset.",
                offset = offset,
                expectedBytes = totalLength.toLong(),
                availableBytes = (fileSize - offset).coerceAtLeast(0L),
            )
        }

        val buffer = ByteBuffer.wrap(recordBytes)
        // The prefix is read again with the whole record; a different value means the bytes
        // changed between the two reads.
        val repeatedLength = buffer.int
        if (repeatedLength != storedRecordLength) {
            throw CorruptedRecordException("Record length changed while reading offset $offset.", offset)
        }

        val bodyStart = buffer.position()
        val id = buffer.long
        val timestampMillis = buffer.long
        val type = buffer.int
        val flags = buffer.int
        val payloadLength = buffer.int
        // Checked before ByteArray(payloadLength), which throws on a negative size.
        if (payloadLength < 0 || payloadLength > maxPayloadBytes) {
            throw CorruptedRecordException("Invalid payload length $payloadLength at offset $offset.", offset)
        }

        // Makes the payload plus CRC fill the stored length exactly, so the CRC read below is the
        // record's last 4 bytes.
        if (storedRecordLength != MIN_STORED_RECORD_BYTES + payloadLength) {
            throw CorruptedRecordException("Payload length does not match record length at offset $offset.", offset)
        }

        val payload = ByteArray(payloadLength)
        buffer.get(payload)
        val storedChecksum = buffer.int
        // Same range encodeRecord checksummed: from index 4 for storedRecordLength minus 4 bytes.
        val calculatedChecksum = crc32(recordBytes, bodyStart, storedRecordLength - CRC_BYTES).toInt()
        if (storedChecksum != calculatedChecksum) {
            throw CorruptedRecordException("CRC32 mismatch at offset $offset.", offset)
        }

        val record = LogRecord(id, timestampMillis, type, flags, payload)
        // The length includes the prefix, which is the value index entries store.
        val meta = LogRecordMeta(id, timestampMillis, type, flags, offset, totalLength)
        return DecodedRecord(record, meta, nextOffset)
    }

    fun encodeIndexEntry(meta: LogRecordMeta): ByteBuffer =
        ByteBuffer.allocate(INDEX_ENTRY_BYTES).apply {
            putLong(meta.id)
            putLong(meta.timestampMillis)
            putInt(meta.type)
            putInt(meta.flags)
            putLong(meta.offset)
            putInt(meta.length)
            flip()
        }

    /**
     * The bytes after the header must be whole 36-byte entries: an 80-byte file holds 2 entries, a
     * 50-byte file is rejected.
     */
    fun readIndexEntries(channel: FileChannel, file: Path): List<LogRecordMeta> {
        validateIndexHeader(channel, file)

        val size = channel.size()
        val entriesBytes = size - INDEX_HEADER_BYTES
        if (entriesBytes < 0L || entriesBytes % INDEX_ENTRY_BYTES != 0L) {
            throw InvalidLogFormatException("Index file $file has an invalid length.")
        }

        val count = (entriesBytes / INDEX_ENTRY_BYTES).toInt()
        val entries = ArrayList<LogRecordMeta>(count)
        var position = INDEX_HEADER_BYTES.toLong()
        repeat(count) {
            val buffer = ByteBuffer.allocate(INDEX_ENTRY_BYTES)
            if (!readFullyAt(channel, buffer, position)) {
                throw InvalidLogFormatException("Could not read index entry at offset $position.")
            }

            val meta = LogRecordMeta(
                id = buffer.long,
                timestampMillis = buffer.long,
                type = buffer.int,
                flags = buffer.int,
                offset = buffer.long,
                length = buffer.int,
            )
            // Only lower bounds are checked: the entry must start past the log header and span at
            // least 36 bytes; it is not compared with the log file.
            if (meta.offset < LOG_HEADER_BYTES.toLong() || meta.length < MIN_TOTAL_RECORD_BYTES) {
                throw InvalidLogFormatException("Index entry at offset $position points to an invalid record.")
            }

            entries.add(meta)
            position += INDEX_ENTRY_BYTES
        }
        return entries
    }

    /**
     * Hands each record to onRecord and then advances to its nextOffset; returns the count
     * delivered. A partial or corrupt record ends the scan by exception after the earlier records
     * were already delivered.
     */
    fun scanLogRecords(
        channel: FileChannel,
        file: Path,
        maxPayloadBytes: Int,
        onRecord: (DecodedRecord) -> Unit,
    ): Int {
        validateLogHeader(channel, file)

        var offset = LOG_HEADER_BYTES.toLong()
        // Read once, so bytes appended during the scan are not visited.
        val fileSize = channel.size()
        var count = 0
        while (offset < fileSize) {
            val decoded = readRecord(channel, offset, fileSize, maxPayloadBytes)
            onRecord(decoded)
            offset = decoded.nextOffset
            count++
        }
        return count
    }

    /**
     * A single write may take only part of the buffer, so it repeats until the buffer is drained;
     * each write advances the channel position.
     */
    fun writeFully(channel: FileChannel, buffer: ByteBuffer) {
        while (buffer.hasRemaining()) {
            channel.write(buffer)
        }
    }

    /**
     * nextOffset equals meta.offset + meta.length.
     */
    data class DecodedRecord(
        val record: LogRecord,
        val meta: LogRecordMeta,
        val nextOffset: Long,
    )

    /**
     * Serves both header kinds, since both are 8 bytes. Checks run size, magic, then version, so
     * wrong magic is reported as an invalid format before the version is read.
     */
    private fun validateHeader(channel: FileChannel, file: Path, expectedMagic: ByteArray, label: String) {
        if (channel.size() < LOG_HEADER_BYTES) {
            throw InvalidLogFormatException("$label file $file is too short.")
        }

        val buffer = ByteBuffer.allocate(LOG_HEADER_BYTES)
        if (!readFullyAt(channel, buffer, 0L)) {
            throw InvalidLogFormatException("Could not read $label file header from $file.")
        }

        val actualMagic = ByteArray(expectedMagic.size)
        buffer.get(actualMagic)
        if (!actualMagic.contentEquals(expectedMagic)) {
            throw InvalidLogFormatException("Invalid $label file magic in $file.")
        }

        val version = buffer.int
        if (version != VERSION) {
            throw UnsupportedLogVersionException("Unsupported $label file version $version in $file.")
        }
    }

    private fun headerBuffer(magic: ByteArray): ByteBuffer =
        ByteBuffer.allocate(LOG_HEADER_BYTES).apply {
            put(magic)
            putInt(VERSION)
            flip()
        }

    /**
     * Positional reads that leave the channel position unchanged. Returns false when a read yields
     * -1 or 0, and flips the buffer on success so callers decode from its start.
     */
    private fun readFullyAt(channel: FileChannel, buffer: ByteBuffer, position: Long): Boolean {
        var currentPosition = position
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, currentPosition)
            if (read <= 0) {
                return false
            }
            currentPosition += read
        }
        buffer.flip()
        return true
    }

    private fun crc32(bytes: ByteArray, offset: Int, length: Int): Long {
        val crc = CRC32()
        crc.update(bytes, offset, length)
        return crc.value
    }
}
