/*
 * Checks the tools built on GardeLogStore: JSON Lines export and tolerant import, export ranges
 * and the text export format. It also covers a JDBC round trip through an in-memory H2 database,
 * paged viewing in both directions with type and text filters, and the gzip and AES-GCM payload
 * helpers. Most tests fill a source store with filledStore and compare what comes back by id or by
 * payload text.
 */
package ru.renvovio.logstore

import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import javax.crypto.KeyGenerator
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.renvovio.logstore.export.GardeLogExporter
import ru.renvovio.logstore.export.LogExportOptions
import ru.renvovio.logstore.export.LogExportRange
import ru.renvovio.logstore.importer.GardeLogImporter
import ru.renvovio.logstore.importer.LogImportOptions
import ru.renvovio.logstore.payload.compression.GzipCompressionCodec
import ru.renvovio.logstore.payload.compression.NoCompressionCodec
import ru.renvovio.logstore.payload.compression.PayloadCompression
import ru.renvovio.logstore.payload.encryption.AesGcmPayloadCipher
import ru.renvovio.logstore.sql.GardeLogSql
import ru.renvovio.logstore.viewer.Direction
import ru.renvovio.logstore.viewer.LogViewerQuery
import ru.renvovio.logstore.viewer.LogViewerService

class LogStoreToolsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Appends each text with type index % 2 and timestamp index + 1, so in a fresh store record n
     * has timestamp n and type (n - 1) % 2. Record 7, for example, has timestamp 7 and type 0. The
     * caller must close the store.
     */
    private fun filledStore(name: String, texts: List<String>): GardeLogStore =
        GardeLogStore.open(dir, name).also { store ->
            texts.forEachIndexed { index, text -> store.appendText(type = index % 2, text = text, timestampMillis = index + 1L) }
        }

    @Test
    fun jsonLinesExportImportsBackSkippingMalformedLines() {
        // The texts cover a quote, a backslash, Cyrillic, a tab and a control character, so JSON
        // escaping must survive the round trip.
        val texts = listOf("plain", "quote \" back\\slash", "Привет\tмир", "\u0001ctl")
        val file = dir.resolve("out.jsonl")
        filledStore("src", texts).use { store ->
            val result = GardeLogExporter.exportJsonLines(store, file, options = LogExportOptions(includePayloadText = true))
            assertEquals(4, result.recordsExported)
            // bytesWritten must match the file size exactly.
            assertEquals(Files.size(file), result.bytesWritten)
        }
        // Adds two bad lines: one cut-off object, and one whose type 2147483648 is one past
        // Int.MAX_VALUE. Both must be counted as malformed without stopping the import.
        Files.write(file, Files.readAllLines(file) + "{\"id\":1,\"broken\"" + "{\"id\":9,\"timestampMillis\":1,\"type\":2147483648,\"flags\":0,\"payloadText\":\"x\"}")

        GardeLogStore.open(dir, "dst").use { store ->
            val result = GardeLogImporter.importJsonLines(store, file)
            // Only the four exported lines become records, in their original order.
            assertEquals(4, result.recordsImported)
            assertEquals(2, result.malformedLines)
            assertEquals(texts, store.readAll().map { it.payloadAsString() })
            // When malformed lines are not skipped, the same file makes the import throw.
            assertFailsWith<IllegalArgumentException> {
                GardeLogImporter.importJsonLines(store, file, LogImportOptions(skipMalformedLines = false))
            }
        }
    }

    @Test
    fun exportRanges() {
        filledStore("src", (1..7).map { "m$it" }).use { store ->
            fun ids(range: LogExportRange): List<Long> {
                val file = dir.resolve("range.jsonl")
                // A batch size of 2 against seven records checks each range across several
                // batches.
                GardeLogExporter.exportJsonLines(store, file, range, LogExportOptions(batchSize = 2))
                // Reads the id from the text between "id": and the next comma, so this check
                // relies on id being followed by another field.
                return Files.readAllLines(file).map { it.substringAfter("\"id\":").substringBefore(',').toLong() }
            }
            assertEquals((1L..7L).toList(), ids(LogExportRange.All))
            // FromId includes the given id and AfterId excludes it. BeforeId(5, 2) gives the two
            // ids just below 5, in ascending order.
            assertEquals(listOf(5L, 6L, 7L), ids(LogExportRange.FromId(5)))
            assertEquals(listOf(6L, 7L), ids(LogExportRange.AfterId(5)))
            assertEquals(listOf(3L, 4L), ids(LogExportRange.BeforeId(5, 2)))
            assertEquals(listOf(7L), ids(LogExportRange.Last(1)))
            val text = dir.resolve("range.txt")
            GardeLogExporter.exportText(store, text, LogExportRange.Last(1))
            // With default options the payload is shown only by its size: "m7" is 2 bytes.
            assertEquals("[id=7 timestampMillis=7 type=0 flags=0 size=2] <payload: 2 bytes>", Files.readString(text).trim())
        }
    }

    @Test
    fun sqlExportAndImport() {
        // A named in-memory H2 database exists only while this connection is open, so every step
        // runs inside this use block.
        DriverManager.getConnection("jdbc:h2:mem:logs").use { connection ->
            connection.createStatement().use { it.execute(GardeLogSql.createTableSql("records")) }
            filledStore("src", listOf("a", "b", "c")).use { store ->
                assertEquals(3, GardeLogSql.exportToJdbc(store, connection, "records", batchSize = 2))
            }
            GardeLogStore.open(dir, "dst").use { store ->
                store.appendText(text = "existing")
                // Imported rows are appended after the record already in the store and keep their
                // exported order.
                assertEquals(3, GardeLogSql.importFromJdbc(store, connection, "records"))
                assertEquals(listOf("existing", "a", "b", "c"), store.readAll().map { it.payloadAsString() })
            }
            // A table name containing SQL is refused with IllegalArgumentException.
            assertFailsWith<IllegalArgumentException> { GardeLogSql.createTableSql("x; DROP TABLE records") }
        }
    }

    @Test
    fun viewerPagesBothWaysWithFilters() {
        filledStore("v", (1..5).map { "msg $it" }).use { store ->
            val viewer = LogViewerService(store)
            val first = viewer.page(LogViewerQuery(limit = 2))
            assertEquals(listOf(1L, 2L), first.records.map { it.id })
            assertTrue(first.hasMore)
            // The next page starts from nextStartId and continues with ids 3 and 4.
            assertEquals(listOf(3L, 4L), viewer.page(LogViewerQuery(startId = first.nextStartId!!, limit = 2)).records.map { it.id })

            // Going BACKWARD from startId 5 yields 4 and then 3, so the start id itself is left
            // out in this direction.
            val back = viewer.page(LogViewerQuery(startId = 5, limit = 2, direction = Direction.BACKWARD))
            assertEquals(listOf(4L, 3L), back.records.map { it.id })

            // filledStore gives type 1 to records 2 and 4, which are the only ones this filter
            // keeps.
            assertEquals(listOf(2L, 4L), viewer.page(LogViewerQuery(typeFilter = setOf(1))).records.map { it.id })
            val text = viewer.page(LogViewerQuery(textContains = "msg 3"))
            assertEquals(listOf(3L), text.records.map { it.id })
            // Only record 3 contains "msg 3", and hasMore is false once that match has been
            // returned.
            assertFalse(text.hasMore)
        }
    }

    @Test
    fun compressionAndEncryptionRoundTrips() {
        val payload = "hello hello hello hello".toByteArray()
        for (codec in listOf(GzipCompressionCodec, NoCompressionCodec)) {
            assertContentEquals(payload, PayloadCompression.decodeCompressed(PayloadCompression.encodeCompressed(payload, codec)))
        }
        // Bytes that never went through encodeCompressed also decode to themselves, so plain
        // payloads are accepted.
        assertContentEquals(payload, PayloadCompression.decodeCompressed(payload))

        // Uses a 128-bit AES key. A second key from the same generator must fail to open the
        // sealed payload, because GCM authentication rejects the wrong key.
        val keys = KeyGenerator.getInstance("AES").apply { init(128) }
        val key = keys.generateKey()
        val sealed = AesGcmPayloadCipher.encrypt(payload, key)
        assertContentEquals(payload, AesGcmPayloadCipher.decrypt(sealed, key))
        assertFailsWith<Exception> { AesGcmPayloadCipher.decrypt(sealed, keys.generateKey()) }
    }
}
