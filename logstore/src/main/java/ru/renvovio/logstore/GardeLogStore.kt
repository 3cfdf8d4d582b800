/*
 * Defines the abstract contract for an append-only binary log. Callers obtain an instance through
 * the companion `open`, which passes directory, name and options to `JvmGardeLogStore`. Every
 * read, metadata, repair, verify and flush member is abstract, so the behaviour comes from that
 * implementation. `appendText` is the only concrete member: it encodes the text and hands it to
 * the field-based `append`.
 */
package ru.renvovio.logstore

import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Path
import ru.renvovio.logstore.core.LogRecord
import ru.renvovio.logstore.core.LogRecordMeta
import ru.renvovio.logstore.core.LogRepairResult
import ru.renvovio.logstore.core.LogStoreOptions
import ru.renvovio.logstore.core.LogVerifyResult
import ru.renvovio.logstore.jvm.JvmGardeLogStore

/**
 * Public contract for the append-only binary log.
 *
 * Typical usage:
 * ```kotlin
 * GardeLogStore.open(Path.of("./data"), "history").use { store ->
 *     store.appendText(text = "Hello from append-only log")
 * }
 * ```
 */
abstract class GardeLogStore : AutoCloseable {
    abstract fun append(
        type: Int,
        payload: ByteArray,
        timestampMillis: Long = System.currentTimeMillis(),
        flags: Int = 0
    ): Long

    abstract fun append(record: LogRecord): Long

    /**
     * Encodes the text with the charset and forwards it to the field-based append; for example,
     * "Hi" in UTF-8 becomes a 2-byte payload with type 0 and flags 0.
     */
    fun appendText(
        type: Int = 0,
        text: String,
        timestampMillis: Long = System.currentTimeMillis(),
        flags: Int = 0,
        charset: Charset = Charsets.UTF_8
    ): Long = append(
        type = type,
        payload = text.toByteArray(charset),
        timestampMillis = timestampMillis,
        flags = flags
    )

    abstract fun readLast(limit: Int): List<LogRecord>
    /**
     * With the default limit of Int.MAX_VALUE, a call with no argument sets no practical cap on
     * the number of records returned.
     */
    abstract fun readAll(limit: Int = Int.MAX_VALUE): List<LogRecord>
    abstract fun readById(id: Long): LogRecord?
    abstract fun readRange(startId: Long, limit: Int): List<LogRecord>
    abstract fun readAfter(id: Long, limit: Int): List<LogRecord>
    abstract fun readBefore(id: Long, limit: Int): List<LogRecord>
    abstract fun metadataLast(limit: Int): List<LogRecordMeta>
    abstract fun metadataRange(startId: Long, limit: Int): List<LogRecordMeta>
    abstract fun metadataAfter(id: Long, limit: Int): List<LogRecordMeta>
    abstract fun metadataBefore(id: Long, limit: Int): List<LogRecordMeta>

    abstract fun rebuildIndex(): Int
    abstract fun repairIndex(): Int
    /**
     * The truncate argument defaults to false, so a plain call passes false to the implementation.
     */
    abstract fun repairPartialLastRecord(truncate: Boolean = false): LogRepairResult

    abstract fun verify(): LogVerifyResult

    @Throws(IOException::class)
    abstract fun flush()

    /**
     * Declared again as abstract so each subclass must supply close; this is what `use { }` calls.
     */
    abstract override fun close()

    companion object {
        // @JvmStatic lets Java call GardeLogStore.open directly. Kotlin default arguments are not
        // visible to Java without @JvmOverloads, so Java callers must pass all three arguments.
        @JvmStatic
        fun open(
            directory: Path,
            name: String = "history",
            options: LogStoreOptions = LogStoreOptions()
        ): GardeLogStore = JvmGardeLogStore.open(directory, name, options)
    }
}
