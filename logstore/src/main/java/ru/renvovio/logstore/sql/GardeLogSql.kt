/*
 * Moves log records between a GardeLogStore and a JDBC table whose columns mirror LogRecord
 * fields. Export walks the store by the chosen range, binds each record into one prepared insert
 * and flushes the batch every batchSize rows. Import reads the whole table sorted by id and
 * appends each row to the store. Both validate the table name first, since it is spliced into SQL
 * text rather than bound.
 */
package ru.renvovio.logstore.sql

import java.sql.Connection
import ru.renvovio.logstore.GardeLogStore
import ru.renvovio.logstore.core.LogRecord
import ru.renvovio.logstore.export.LogExportRange

object GardeLogSql {
    private val tableNamePattern = Regex("[A-Za-z0-9_]+")

    fun createTableSql(tableName: String): String {
        val safeTableName = validateTableName(tableName)
        return """
            CREATE TABLE IF NOT EXISTS $safeTableName (
                id BIGINT PRIMARY KEY,
                timestamp_millis BIGINT NOT NULL,
                type INTEGER NOT NULL,
                flags INTEGER NOT NULL,
                payload BLOB NOT NULL
            )
        """.trimIndent()
    }

    fun exportToJdbc(
        store: GardeLogStore,
        connection: Connection,
        tableName: String = "garde_log_records",
        range: LogExportRange = LogExportRange.All,
        batchSize: Int = 1000,
    ): Int {
        // batchSize serves both as the page size for store reads and as the flush interval.
        require(batchSize > 0) { "batchSize must be positive." }
        val safeTableName = validateTableName(tableName)
        val statement = connection.prepareStatement(
            "INSERT INTO $safeTableName (id, timestamp_millis, type, flags, payload) VALUES (?, ?, ?, ?, ?)",
        )
        try {
            var count = 0
            store.forEachRecord(range, batchSize) { record ->
                statement.setLong(1, record.id)
                statement.setLong(2, record.timestampMillis)
                statement.setInt(3, record.type)
                statement.setInt(4, record.flags)
                statement.setBytes(5, record.payload)
                statement.addBatch()
                count++
                if (count % batchSize == 0) {
                    statement.executeBatch()
                }
            }
            statement.executeBatch()
            // The count is every record visited, not the driver's update counts.
            return count
        } finally {
            statement.close()
        }
    }

    fun importFromJdbc(
        store: GardeLogStore,
        connection: Connection,
        tableName: String = "garde_log_records",
        preserveIds: Boolean = false,
    ): Int {
        val safeTableName = validateTableName(tableName)
        val statement = connection.createStatement()
        try {
            // ORDER BY id makes the appends follow ascending id order.
            val resultSet = statement.executeQuery("SELECT id, timestamp_millis, type, flags, payload FROM $safeTableName ORDER BY id")
            try {
                var count = 0
                while (resultSet.next()) {
                    val record = LogRecord(
                        id = resultSet.getLong("id"),
                        timestampMillis = resultSet.getLong("timestamp_millis"),
                        type = resultSet.getInt("type"),
                        flags = resultSet.getInt("flags"),
                        payload = resultSet.getBytes("payload"),
                    )
                    // With preserveIds the row's id goes to the store; otherwise the id column is
                    // read but not passed on.
                    if (preserveIds) {
                        store.append(record)
                    } else {
                        store.append(
                            type = record.type,
                            payload = record.payload,
                            timestampMillis = record.timestampMillis,
                            flags = record.flags,
                        )
                    }
                    count++
                }
                return count
            } finally {
                resultSet.close()
            }
        } finally {
            statement.close()
        }
    }

    internal fun validateTableName(tableName: String): String {
        // An empty name gets its own message, though the pattern would also reject it.
        require(tableName.isNotEmpty()) { "tableName must not be empty." }
        // Identifiers cannot be bound parameters, so only letters, digits and underscores may
        // reach the SQL string.
        require(tableNamePattern.matches(tableName)) {
            "tableName may contain only letters, numbers, and underscores."
        }
        return tableName
    }

    internal fun GardeLogStore.forEachRecord(
        range: LogExportRange,
        batchSize: Int,
        block: (LogRecord) -> Unit,
    ) {
        when (range) {
            // All starts at id 1; BeforeId and Last are read in a single call capped by their
            // limit rather than paged.
            LogExportRange.All -> forwardBatches(1L, batchSize, block)
            is LogExportRange.FromId -> forwardBatches(range.startId, batchSize, block)
            is LogExportRange.AfterId -> afterBatches(range.id, batchSize, block)
            is LogExportRange.BeforeId -> readBefore(range.id, range.limit).forEach(block)
            is LogExportRange.Last -> readLast(range.limit).forEach(block)
        }
    }

    private fun GardeLogStore.forwardBatches(
        startId: Long,
        batchSize: Int,
        block: (LogRecord) -> Unit,
    ) {
        var nextStartId = startId
        while (true) {
            // Each page starts one past the previous page's last id; an empty page ends the walk.
            val records = readRange(nextStartId, batchSize)
            if (records.isEmpty()) {
                return
            }
            records.forEach(block)
            val lastId = records.last().id
            // Stopping here avoids overflow in lastId + 1.
            if (lastId == Long.MAX_VALUE) {
                return
            }
            nextStartId = lastId + 1L
        }
    }

    private fun GardeLogStore.afterBatches(
        id: Long,
        batchSize: Int,
        block: (LogRecord) -> Unit,
    ) {
        var afterId = id
        while (true) {
            // readAfter takes the last id seen, so no increment is needed between pages.
            val records = readAfter(afterId, batchSize)
            if (records.isEmpty()) {
                return
            }
            records.forEach(block)
            afterId = records.last().id
            // No id can follow Long.MAX_VALUE, so the loop ends.
            if (afterId == Long.MAX_VALUE) {
                return
            }
        }
    }
}
