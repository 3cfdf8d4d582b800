/*
 * Exercises GardeLogStore end to end in a JUnit temporary directory. Records appended through one
 * open store must survive close and reopen and be found by id, by id range and by position. A
 * deleted index file must not stop the next open. A log with trailing bytes must be refused by the
 * default open, yet be reported and cut back to its last whole record under lenient options. Each
 * store is opened under the name "h" with use, so its files are closed before the next open or raw
 * file check.
 */
package ru.renvovio.logstore

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.renvovio.logstore.core.LogRecord
import ru.renvovio.logstore.core.LogStoreException
import ru.renvovio.logstore.core.LogStoreOptions
import ru.renvovio.logstore.core.LogVerifyIssueKind

class GardeLogStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun appendReadAndReopen() {
        GardeLogStore.open(dir, "h").use { store ->
            assertEquals(1, store.append(1, byteArrayOf(1, 2), timestampMillis = 5))
            assertEquals(2, store.appendText(text = "two"))
            // A record carrying its own id 10 keeps it, so ids can jump from 2 to 10.
            assertEquals(10, store.append(LogRecord(10, 7, 3, 1, "ten".toByteArray())))
            // A record with id 9 after id 10, here also with an empty payload, is rejected with
            // IllegalArgumentException and takes no slot: the next automatic id is still 11.
            assertFailsWith<IllegalArgumentException> { store.append(LogRecord(9, 7, 3, 1, byteArrayOf())) }
            assertEquals(11, store.appendText(text = "eleven"))
        }
        GardeLogStore.open(dir, "h").use { store ->
            assertEquals(listOf(10L, 11L), store.readLast(2).map { it.id })
            // Starts at id 2 and takes two records by position, crossing the gap to 10 instead of
            // stopping at a missing id 3.
            assertEquals(listOf(2L, 10L), store.readRange(2, 2).map { it.id })
            // Both readAfter and readBefore exclude the given id and return ids in ascending
            // order.
            assertEquals(listOf(10L, 11L), store.readAfter(2, 5).map { it.id })
            assertEquals(listOf(1L, 2L), store.readBefore(10, 5).map { it.id })
            assertEquals("ten", store.readById(10)?.payloadAsString())
            // Id 3 falls in the gap between 2 and 10, so no record is found.
            assertNull(store.readById(3))
            val meta = store.metadataLast(1).single()
            assertEquals(11L, meta.id)
            // Four records, because the rejected id 9 was never stored.
            assertEquals(4, store.readAll().size)
            assertTrue(store.verify().isValid)
        }
    }

    @Test
    fun indexIsRebuiltWhenLost() {
        GardeLogStore.open(dir, "h").use { store -> repeat(3) { store.appendText(text = "r$it") } }
        // Only the log file is left; the next default open still reports three index entries, so
        // the index is restored from the log.
        Files.delete(dir.resolve("h.gidx"))
        GardeLogStore.open(dir, "h").use { store ->
            assertEquals(3, store.verify().indexEntryCount)
            assertEquals(3, store.rebuildIndex())
        }
        // With createIfMissing = false, existing files open normally, but a name with no files
        // throws NoSuchFileException.
        GardeLogStore.open(dir, "h", LogStoreOptions(createIfMissing = false)).close()
        assertFailsWith<java.nio.file.NoSuchFileException> {
            GardeLogStore.open(dir, "missing", LogStoreOptions(createIfMissing = false))
        }
    }

    @Test
    fun tornLastRecordIsReportedAndRepaired() {
        GardeLogStore.open(dir, "h").use { store -> repeat(2) { store.appendText(text = "record $it") } }
        val log = dir.resolve("h.glog")
        val goodSize = Files.size(log)
        // Seven bytes that do not form a complete record are appended to the log, giving a torn
        // last record.
        Files.write(log, byteArrayOf(0, 0, 0, 50, 1, 2, 3), StandardOpenOption.APPEND)

        // The default open refuses a torn log.
        assertFailsWith<LogStoreException> { GardeLogStore.open(dir, "h") }

        // Skips verification on open and leaves the index as it is, so the torn log can be opened
        // and inspected.
        val lenient = LogStoreOptions(verifyOnOpen = false, rebuildIndexIfOutOfSync = false)
        GardeLogStore.open(dir, "h", lenient).use { store ->
            val issue = store.verify().issues.first()
            assertEquals(LogVerifyIssueKind.PARTIAL_LAST_RECORD, issue.kind)
            // The dry run reports without cutting: the later truncating call still removes the 7
            // extra bytes.
            val dryRun = store.repairPartialLastRecord(truncate = false)
            assertEquals(false, dryRun.repaired)
            val result = store.repairPartialLastRecord(truncate = true)
            assertTrue(result.repaired)
            assertEquals(2, result.validRecords)
            // Exactly the 7 appended bytes are cut, which returns the file to its size before they
            // were added.
            assertEquals(7L, result.truncatedBytes)
        }
        assertEquals(goodSize, Files.size(log))
        GardeLogStore.open(dir, "h").use { store -> assertEquals(2, store.readAll().size) }
    }
}
