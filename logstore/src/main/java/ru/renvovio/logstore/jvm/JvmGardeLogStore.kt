/*
 * Keeps an append-only binary log file next to an index file, and mirrors the index in memory as
 * an id-ordered list plus an id map. open checks the name and the log header, loads or rebuilds
 * the index, and can verify the pair. append writes the encoded record at the end of the data
 * file, then its index entry, then updates memory. Reads find metadata by binary search and decode
 * each record from its stored offset. Every public operation holds one lock and throws once the
 * store is closed.
 */
package ru.renvovio.logstore.jvm

import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import ru.renvovio.logstore.GardeLogStore
import ru.renvovio.logstore.core.CorruptedRecordException
import ru.renvovio.logstore.core.IndexFileIssue
import ru.renvovio.logstore.core.IndexMismatchIssue
import ru.renvovio.logstore.core.InvalidLogFormatException
import ru.renvovio.logstore.core.LogFileIssue
import ru.renvovio.logstore.core.LogRecord
import ru.renvovio.logstore.core.LogRecordMeta
import ru.renvovio.logstore.core.LogRepairResult
import ru.renvovio.logstore.core.LogStoreClosedException
import ru.renvovio.logstore.core.LogStoreException
import ru.renvovio.logstore.core.LogStoreOptions
import ru.renvovio.logstore.core.LogVerifyIssue
import ru.renvovio.logstore.core.LogVerifyIssueKind
import ru.renvovio.logstore.core.LogVerifyResult
import ru.renvovio.logstore.core.PartialRecordException
import ru.renvovio.logstore.core.UnsupportedLogVersionException
import ru.renvovio.logstore.format.BinaryLogFormat

/**
 * JVM-сервис работы с файлами журнала и индекса.
 *
 * Класс отвечает за append-only запись данных, загрузку и восстановление индекса,
 * а также операции чтения бинарного формата [BinaryLogFormat].
 */
class JvmGardeLogStore private constructor(
    private val dataFile: Path,
    private val indexFile: Path,
    private val options: LogStoreOptions,
    private val dataAccess: RandomAccessFile,
    private val indexAccess: RandomAccessFile,
) : GardeLogStore() {
    /**
     * Single monitor that every public method, including close, synchronizes on; it guards both
     * channels and all fields below.
     */
    private val lock = Any()
    /**
     * The binary searches below assume ascending ids. append enforces this, while replaceMetadata
     * takes entries exactly as read from the log or index.
     */
    private val metadata = ArrayList<LogRecordMeta>()
    /**
     * Rebuilt together with metadata; if loaded entries repeat an id, the later entry wins here.
     */
    private val metadataById = HashMap<Long, LogRecordMeta>()
    /**
     * Id handed out by the first append overload: last stored id plus one, or 1 for an empty
     * store.
     */
    private var nextId = 1L
    private var closed = false

    /**
     * RandomAccessFile returns the same FileChannel on each call, so reads and writes share one
     * channel and its position.
     */
    private val dataChannel: FileChannel get() = dataAccess.channel
    private val indexChannel: FileChannel get() = indexAccess.channel

    /**
     * Добавляет новую запись в конец журнала и добавляет соответствующий индекс.
     */
    override fun append(
        type: Int,
        payload: ByteArray,
        timestampMillis: Long,
        flags: Int,
    ): Long = synchronized(lock) {
        ensureOpen()
        // Refuses to allocate Long.MAX_VALUE, because the record overload would then set nextId to
        // MAX_VALUE + 1, which wraps around.
        val id = if (nextId == Long.MAX_VALUE) {
            error("Record id space is exhausted.")
        } else {
            nextId
        }
        // Delegates to the record overload, which checks everything again; taking the monitor a
        // second time is allowed because JVM monitors are reentrant.
        return append(
            LogRecord(
                id = id,
                timestampMillis = timestampMillis,
                type = type,
                payload = payload,
                flags = flags,
            ),
        )
    }

    /**
     * Проверяет идентификатор и размер payload, дописывает запись и возвращает её id.
     */
    override fun append(record: LogRecord): Long = synchronized(lock) {
        ensureOpen()
        require(record.id > 0L) { "Record id must be positive." }
        require(record.payload.size <= options.maxPayloadBytes) {
            "Payload size ${record.payload.size} exceeds maxPayloadBytes=${options.maxPayloadBytes}."
        }
        val last = metadata.lastOrNull()
        val lastId = last?.id ?: 0L
        // Ids only need to increase, not to be consecutive. With last id 7, id 7 is rejected,
        // while id 10 is accepted and nextId becomes 11.
        require(record.id > lastId) {
            "Record id ${record.id} must be greater than the last id $lastId."
        }
        // The payload array is copied, so changes the caller makes after append cannot alter what
        // is encoded.
        val safeRecord = record.copy(payload = record.payload.copyOf())

        // The current file size is where the new record starts; that offset is kept in the
        // metadata for later reads.
        val offset = dataChannel.size()
        val encodedRecord = BinaryLogFormat.encodeRecord(safeRecord, options.maxPayloadBytes)
        // Taken before writeFully consumes the buffer; this is the record's full on-disk length.
        val totalLength = encodedRecord.remaining()
        // Writing starts at the end of the file, whatever position earlier operations left on the
        // shared channel.
        dataChannel.position(offset)
        BinaryLogFormat.writeFully(dataChannel, encodedRecord)

        val meta = LogRecordMeta(
            id = safeRecord.id,
            timestampMillis = safeRecord.timestampMillis,
            type = safeRecord.type,
            flags = safeRecord.flags,
            offset = offset,
            length = totalLength,
        )
        // The index entry is written only after the data write returned. If either write throws,
        // memory stays unchanged.
        indexChannel.position(indexChannel.size())
        BinaryLogFormat.writeFully(indexChannel, BinaryLogFormat.encodeIndexEntry(meta))
        // In-memory state is updated last, so a failed write never leaves an id in memory without
        // its bytes.
        metadata += meta
        metadataById[meta.id] = meta
        nextId = safeRecord.id + 1L

        // Without flushOnAppend, forcing to disk waits for an explicit flush or for close.
        if (options.flushOnAppend) {
            flush()
        }
        return safeRecord.id
    }

    /**
     * Возвращает указанное количество последних записей в порядке хранения.
     */
    override fun readLast(limit: Int): List<LogRecord> = synchronized(lock) {
        ensureOpen()
        require(limit >= 0) { "Limit must not be negative." }
        // Limit 0 gives an empty list, and a limit above the record count gives every record. Each
        // record is decoded from disk.
        metadata.takeLast(limit).map(::readRecord)
    }

    /**
     * Возвращает записи в порядке хранения до указанного лимита включительно.
     */
    override fun readAll(limit: Int): List<LogRecord> = synchronized(lock) {
        ensureOpen()
        require(limit >= 0) { "Limit must not be negative." }
        metadata.take(limit).map(::readRecord)
    }

    /**
     * Находит запись по идентификатору через индекс и читает её из data-файла.
     */
    override fun readById(id: Long): LogRecord? = synchronized(lock) {
        ensureOpen()
        // An unknown id returns null without touching the data file.
        metadataById[id]?.let(::readRecord)
    }

    /**
     * Возвращает записи с id больше или равно [startId] не более [limit] штук.
     */
    override fun readRange(startId: Long, limit: Int): List<LogRecord> = synchronized(lock) {
        ensureOpen()
        metadataRangeFrom(startId = startId, limit = limit).map(::readRecord)
    }

    /**
     * Возвращает записи с id больше [id] не более [limit] штук.
     */
    override fun readAfter(id: Long, limit: Int): List<LogRecord> = synchronized(lock) {
        ensureOpen()
        metadataAfterId(id = id, limit = limit).map(::readRecord)
    }

    /**
     * Возвращает записи с id меньше [id] не более [limit] штук.
     */
    override fun readBefore(id: Long, limit: Int): List<LogRecord> = synchronized(lock) {
        ensureOpen()
        metadataBeforeId(id = id, limit = limit).map(::readRecord)
    }

    /**
     * Возвращает последние записи из in-memory metadata.
     */
    override fun metadataLast(limit: Int): List<LogRecordMeta> = synchronized(lock) {
        ensureOpen()
        require(limit >= 0) { "Limit must not be negative." }
        metadata.takeLast(limit)
    }

    /**
     * Возвращает metadata-диапазон, начиная с [startId].
     */
    override fun metadataRange(startId: Long, limit: Int): List<LogRecordMeta> = synchronized(lock) {
        ensureOpen()
        metadataRangeFrom(startId = startId, limit = limit)
    }

    /**
     * Возвращает metadata-диапазон после [id].
     */
    override fun metadataAfter(id: Long, limit: Int): List<LogRecordMeta> = synchronized(lock) {
        ensureOpen()
        metadataAfterId(id = id, limit = limit)
    }

    /**
     * Возвращает metadata-диапазон до [id].
     */
    override fun metadataBefore(id: Long, limit: Int): List<LogRecordMeta> = synchronized(lock) {
        ensureOpen()
        metadataBeforeId(id = id, limit = limit)
    }

    /**
     * Синоним [repairIndex].
     */
    override fun rebuildIndex(): Int = repairIndex()

    /**
     * Строго пересканирует `.glog`, перезаписывает `.gidx` и in-memory metadata
     * и возвращает число найденных записей.
     */
    override fun repairIndex(): Int = synchronized(lock) {
        ensureOpen()
        // The strict scan throws at the first format problem, so a damaged log leaves both the
        // index file and memory unchanged.
        val entries = scanLogMetadataStrict()
        // The file is rewritten before memory is replaced. If the write fails, memory still holds
        // the old entries.
        writeIndex(entries)
        replaceMetadata(entries)
        entries.size
    }

    /**
     * Сканирует журнал; если последняя запись записана частично и [truncate] включён,
     * обрезает data-файл по её началу и перезаписывает индекс по уцелевшим записям.
     * Иначе только возвращает найденную проблему без изменения файлов.
     */
    override fun repairPartialLastRecord(truncate: Boolean): LogRepairResult = synchronized(lock) {
        ensureOpen()
        // The lenient scan returns the entries read before the first problem, together with that
        // problem.
        val snapshot = scanLogMetadataLenient()
        val scanIssue = snapshot.issue
        if (scanIssue == null) {
            return LogRepairResult(
                repaired = false,
                validRecords = snapshot.entries.size,
                truncatedBytes = 0L,
            )
        }
        val issue = scanIssue.toLogFileIssue()
        // Only a partial record with truncate enabled changes files. Every other problem is just
        // reported.
        if (scanIssue is PartialRecordException && truncate) {
            // Example: a 1000-byte file whose partial record starts at 960 is cut to 960, giving
            // truncatedBytes 40 and repaired true. A null offset falls back to the file size,
            // which truncates nothing and reports repaired false.
            val offset = scanIssue.offset ?: dataChannel.size()
            val beforeSize = dataChannel.size()
            dataChannel.truncate(offset)
            dataChannel.force(true)
            // The index is rewritten from the surviving entries only, so it no longer lists the
            // removed record.
            writeIndex(snapshot.entries)
            replaceMetadata(snapshot.entries)
            return LogRepairResult(
                repaired = beforeSize > offset,
                validRecords = snapshot.entries.size,
                truncatedBytes = (beforeSize - offset).coerceAtLeast(0L),
                issues = listOf(issue),
            )
        }
        return LogRepairResult(
            repaired = false,
            validRecords = snapshot.entries.size,
            truncatedBytes = 0L,
            issues = listOf(issue),
        )
    }

    /**
     * Проверяет журнал и индекс. Возвращает диагностику: ошибки формата и partial
     * final record, duplicate/non-monotonic id, отсутствие или повреждение индекса
     * и его расхождение с журналом.
     */
    override fun verify(): LogVerifyResult = synchronized(lock) {
        ensureOpen()
        val issues = mutableListOf<LogVerifyIssue>()
        val logSnapshot = scanLogMetadataLenient()
        logSnapshot.issue?.let { issues += it.toLogFileIssue() }
        // Id checks run even when the scan stopped early, covering the entries read before the
        // problem.
        issues += findIdIssues(logSnapshot.entries)

        val indexEntries = if (!Files.exists(indexFile)) {
            issues += IndexFileIssue(LogVerifyIssueKind.INDEX_MISSING, "Index file $indexFile is missing.")
            emptyList()
        } else {
            try {
                // A corrupt index becomes an issue with no entries, so the comparison below finds
                // nothing to match.
                BinaryLogFormat.readIndexEntries(indexChannel, indexFile)
            } catch (exception: LogStoreException) {
                issues += exception.toIndexIssue()
                emptyList()
            }
        }

        // Compares only after a clean log scan. Entries are compared by position with equals, and
        // only the first mismatch is reported.
        if (logSnapshot.issue == null && (indexEntries.isNotEmpty() || logSnapshot.entries.isNotEmpty())) {
            val maxSize = maxOf(indexEntries.size, logSnapshot.entries.size)
            for (index in 0 until maxSize) {
                val logEntry = logSnapshot.entries.getOrNull(index)
                val indexEntry = indexEntries.getOrNull(index)
                // Example: with 5 log entries and 4 index entries that otherwise match, position 4
                // pairs the fifth log entry with null.
                if (logEntry != indexEntry) {
                    issues += IndexMismatchIssue(logEntry, indexEntry)
                    break
                }
            }
        }

        return if (issues.isEmpty()) {
            LogVerifyResult.valid(logSnapshot.entries.size, indexEntries.size)
        } else {
            LogVerifyResult.invalid(logSnapshot.entries.size, indexEntries.size, issues)
        }
    }

    /**
     * Принудительно сбрасывает данные и индекс на диск через file descriptor sync.
     */
    override fun flush() = synchronized(lock) {
        ensureOpen()
        // force(true) also writes file metadata, such as the new size, not just the content.
        dataChannel.force(true)
        indexChannel.force(true)
    }

    /**
     * Flush-ит данные, закрывает каналы и оба RandomAccessFile один раз.
     */
    override fun close(): Unit = synchronized(lock) {
        // A second close does nothing and does not throw.
        if (closed) return@synchronized

        var failure: Throwable? = null
        // Keeps the first failure and attaches later ones as suppressed, so both channels are
        // forced and both files closed even if an earlier step throws.
        fun rememberFailure(block: () -> Unit) {
            try {
                block()
            } catch (throwable: Throwable) {
                if (failure == null) {
                    failure = throwable
                } else {
                    failure?.addSuppressed(throwable)
                }
            }
        }

        rememberFailure { dataChannel.force(true) }
        rememberFailure { indexChannel.force(true) }
        rememberFailure { dataAccess.close() }
        rememberFailure { indexAccess.close() }
        // Set even when a step failed, so the store counts as closed after any close attempt.
        closed = true
        failure?.let { throw it }
    }

    /**
     * Decodes the record at the stored offset, bounded by the current file size, and keeps only
     * the record from the decoded result.
     */
    private fun readRecord(meta: LogRecordMeta): LogRecord =
        BinaryLogFormat.readRecord(
            channel = dataChannel,
            offset = meta.offset,
            fileSize = dataChannel.size(),
            maxPayloadBytes = options.maxPayloadBytes,
        ).record


    /**
     * Example: with ids [2, 4, 6, 8], startId 5 and limit 2, fromIndex is 2 and toIndex is 4,
     * giving ids 6 and 8.
     */
    private fun metadataRangeFrom(startId: Long, limit: Int): List<LogRecordMeta> {
        require(limit >= 0) { "Limit must not be negative." }
        if (limit == 0) return emptyList()

        val fromIndex = firstMetadataIndexAtOrAfter(startId)
        // Comparing against the remaining count avoids the Int overflow that fromIndex + limit
        // could hit when limit is near Int.MAX_VALUE.
        val toIndex = if (limit >= metadata.size - fromIndex) metadata.size else fromIndex + limit
        // toList copies the slice, so callers never hold a view of the mutable list.
        return metadata.subList(fromIndex, toIndex).toList()
    }

    private fun metadataAfterId(id: Long, limit: Int): List<LogRecordMeta> {
        require(limit >= 0) { "Limit must not be negative." }
        if (limit == 0) return emptyList()

        // Example: with ids [2, 4, 6, 8] and id 4, the search returns 2, so the result starts at
        // id 6.
        val fromIndex = firstMetadataIndexAfter(id)
        val toIndex = if (limit >= metadata.size - fromIndex) metadata.size else fromIndex + limit
        return metadata.subList(fromIndex, toIndex).toList()
    }

    private fun metadataBeforeId(id: Long, limit: Int): List<LogRecordMeta> {
        require(limit >= 0) { "Limit must not be negative." }
        if (limit == 0) return emptyList()

        // The records nearest below id, in ascending order. Example: with ids [2, 4, 6, 8], id 6
        // and limit 1, toIndex is 2 and fromIndex is 1, giving id 4.
        val toIndex = firstMetadataIndexAtOrAfter(id)
        val fromIndex = if (limit >= toIndex) 0 else toIndex - limit
        return metadata.subList(fromIndex, toIndex).toList()
    }

    /**
     * Lower-bound search: the first position whose id is not less than id, or metadata.size when
     * every id is smaller.
     */
    private fun firstMetadataIndexAtOrAfter(id: Long): Int {
        var left = 0
        var right = metadata.size
        while (left < right) {
            // The unsigned shift halves the sum correctly even if left + right overflows Int.
            val middle = (left + right) ushr 1
            if (metadata[middle].id < id) {
                left = middle + 1
            } else {
                right = middle
            }
        }
        return left
    }

    /**
     * Upper-bound search: the first position whose id is greater than id. Used for readAfter and
     * metadataAfter.
     */
    private fun firstMetadataIndexAfter(id: Long): Int {
        var left = 0
        var right = metadata.size
        while (left < right) {
            val middle = (left + right) ushr 1
            if (metadata[middle].id <= id) {
                left = middle + 1
            } else {
                right = middle
            }
        }
        return left
    }

    private fun loadIndex() {
        // A malformed index throws LogStoreException here, which open catches to decide whether to
        // rebuild.
        val entries = BinaryLogFormat.readIndexEntries(indexChannel, indexFile)
        replaceMetadata(entries)
    }

    private fun scanLogMetadataStrict(): List<LogRecordMeta> {
        val entries = ArrayList<LogRecordMeta>()
        BinaryLogFormat.scanLogRecords(
            channel = dataChannel,
            file = dataFile,
            maxPayloadBytes = options.maxPayloadBytes,
        ) { decoded -> entries += decoded.meta }
        return entries
    }

    /**
     * Only LogStoreException is turned into an issue. Any other exception from the scan propagates
     * to the caller.
     */
    private fun scanLogMetadataLenient(): LogScanSnapshot {
        val entries = ArrayList<LogRecordMeta>()
        val issue = try {
            BinaryLogFormat.scanLogRecords(
                channel = dataChannel,
                file = dataFile,
                maxPayloadBytes = options.maxPayloadBytes,
            ) { decoded -> entries += decoded.meta }
            null
        } catch (exception: LogStoreException) {
            exception
        }
        return LogScanSnapshot(entries, issue)
    }

    private data class LogScanSnapshot(
        val entries: List<LogRecordMeta>,
        val issue: LogStoreException?,
    )

    private fun writeIndex(entries: List<LogRecordMeta>) {
        /**
         * The old index is discarded before the header and entries are written; a failure midway
         * leaves a shorter index on disk.
         */
        indexChannel.truncate(0L)
        BinaryLogFormat.writeIndexHeader(indexChannel)
        for (entry in entries) {
            BinaryLogFormat.writeFully(indexChannel, BinaryLogFormat.encodeIndexEntry(entry))
        }
        indexChannel.force(true)
    }

    private fun replaceMetadata(entries: List<LogRecordMeta>) {
        metadata.clear()
        metadata.addAll(entries)
        metadataById.clear()
        entries.forEach { metadataById[it.id] = it }
        // The next id follows from the last entry, not the largest one, so an unordered input
        // yields whatever its last id implies.
        nextId = (entries.lastOrNull()?.id ?: 0L) + 1L
    }

    /**
     * One entry can raise both issues. With ids 3, 5, 3, the third entry is reported as both
     * DUPLICATE_ID and NON_MONOTONIC_ID.
     */
    private fun findIdIssues(entries: List<LogRecordMeta>): List<LogVerifyIssue> {
        val issues = mutableListOf<LogVerifyIssue>()
        val seen = HashSet<Long>()
        var previous: Long? = null
        for (entry in entries) {
            if (!seen.add(entry.id)) {
                issues += LogFileIssue(LogVerifyIssueKind.DUPLICATE_ID, "Duplicate record id ${entry.id}.", entry.offset)
            }
            if (previous != null && entry.id <= previous) {
                issues += LogFileIssue(
                    LogVerifyIssueKind.NON_MONOTONIC_ID,
                    "Record id ${entry.id} is not greater than previous id $previous.",
                    entry.offset,
                )
            }
            previous = entry.id
        }
        return issues
    }

    private fun LogStoreException.toLogFileIssue(): LogFileIssue {
        // The types are checked in order and the first match wins; anything unmatched counts as a
        // corrupted record.
        val kind = when (this) {
            is PartialRecordException -> LogVerifyIssueKind.PARTIAL_LAST_RECORD
            is UnsupportedLogVersionException -> LogVerifyIssueKind.UNSUPPORTED_VERSION
            is InvalidLogFormatException -> LogVerifyIssueKind.INVALID_MAGIC
            is CorruptedRecordException -> LogVerifyIssueKind.CORRUPTED_RECORD
            else -> LogVerifyIssueKind.CORRUPTED_RECORD
        }
        // Only CorruptedRecordException supplies a log offset; the other types get a null offset.
        val offsetInLog = (this as? CorruptedRecordException)?.offset
        return LogFileIssue(kind, message ?: "Invalid log file.", offsetInLog)
    }

    private fun LogStoreException.toIndexIssue(): IndexFileIssue =
        IndexFileIssue(LogVerifyIssueKind.INDEX_CORRUPT, message ?: "Invalid index file.")

    /**
     * Index kinds are left out, so on open a bad or stale index can be rebuilt, while any log-side
     * problem aborts.
     */
    private fun LogVerifyResult.hasFatalLogIssue(): Boolean = issues.any {
        it.kind == LogVerifyIssueKind.INVALID_MAGIC ||
            it.kind == LogVerifyIssueKind.UNSUPPORTED_VERSION ||
            it.kind == LogVerifyIssueKind.CORRUPTED_RECORD ||
            it.kind == LogVerifyIssueKind.PARTIAL_LAST_RECORD ||
            it.kind == LogVerifyIssueKind.DUPLICATE_ID ||
            it.kind == LogVerifyIssueKind.NON_MONOTONIC_ID
    }

    private fun ensureOpen() {
        if (closed) throw LogStoreClosedException()
    }

    companion object {
        /**
         * Открывает пару логов в директории, создавая пустой data-файл при
         * [LogStoreOptions.createIfMissing], строя недостающий index при
         * [LogStoreOptions.rebuildIndexIfMissing] и при необходимости
         * выполняя полный verify.
         */
        fun open(
            directory: Path,
            name: String,
            options: LogStoreOptions,
        ): JvmGardeLogStore {
            require(options.maxPayloadBytes > 0) { "maxPayloadBytes must be positive." }
            require(name.isNotBlank()) { "Store name must not be blank." }
            // Blocks separators, so resolve below stays inside the directory for names without
            // them.
            require('/' !in name && '\\' !in name) { "Store name must not contain path separators." }
            if (!Files.exists(directory)) {
                if (!options.createIfMissing) throw NoSuchFileException(directory.toString())
                Files.createDirectories(directory)
            }
            require(Files.isDirectory(directory)) { "Store directory must be a directory: $directory." }

            val dataFile = directory.resolve("$name.glog")
            val indexFile = directory.resolve("$name.gidx")
            val dataExisted = Files.exists(dataFile)
            val indexExisted = Files.exists(indexFile)
            if (!dataExisted && !options.createIfMissing) {
                throw NoSuchFileException(dataFile.toString())
            }
            // Checked before opening, so a refused open leaves no empty index behind.
            if (!indexExisted && !options.rebuildIndexIfMissing) throw NoSuchFileException(indexFile.toString())

            // Mode "rw" creates the file if it is missing, which is why the existence checks come
            // first.
            val dataAccess = RandomAccessFile(dataFile.toFile(), "rw")
            // If opening the index fails, the data handle already opened is closed before
            // rethrowing.
            val indexAccess = try {
                RandomAccessFile(indexFile.toFile(), "rw")
            } catch (exception: Exception) {
                dataAccess.close()
                throw exception
            }
            val store = JvmGardeLogStore(dataFile, indexFile, options, dataAccess, indexAccess)
            try {
                // A fresh, empty data file gets a header first, so the header check below passes
                // for new stores as well as existing ones.
                if (store.dataChannel.size() == 0L) {
                    BinaryLogFormat.writeLogHeader(store.dataChannel)
                    store.dataChannel.force(true)
                }
                BinaryLogFormat.validateLogHeader(store.dataChannel, dataFile)

                // A missing index is built by a strict scan. An unreadable one is rebuilt only
                // when rebuildIndexIfCorrupt allows it, otherwise its error is rethrown.
                if (!indexExisted) {
                    store.repairIndex()
                } else {
                    try {
                        store.loadIndex()
                    } catch (exception: LogStoreException) {
                        if (!options.rebuildIndexIfCorrupt) throw exception
                        store.repairIndex()
                    }
                }

                // Verification also runs when only rebuildIndexIfOutOfSync is set, and a fatal log
                // issue then aborts the open just the same.
                if (options.verifyOnOpen || options.rebuildIndexIfOutOfSync) {
                    var result = store.verify()
                    if (with(store) { result.hasFatalLogIssue() }) {
                        throw CorruptedRecordException("Verification failed: ${result.issues.joinToString("; ") { it.message }}")
                    }
                    // After a rebuild, the store is verified again, so the final check sees the
                    // refreshed index.
                    if (result.issues.any { it.kind == LogVerifyIssueKind.INDEX_OUT_OF_SYNC } && options.rebuildIndexIfOutOfSync) {
                        store.repairIndex()
                        result = store.verify()
                    }
                    // With verifyOnOpen, any remaining issue fails the open, including index
                    // issues that were not rebuilt.
                    if (options.verifyOnOpen && !result.isValid) {
                        throw CorruptedRecordException("Verification failed: ${result.issues.joinToString("; ") { it.message }}")
                    }
                }
                return store
            } catch (throwable: Throwable) {
                // A failure while closing is ignored, so the caller sees the original error, and
                // both files are released.
                runCatching { store.close() }
                throw throwable
            }
        }
    }
}
