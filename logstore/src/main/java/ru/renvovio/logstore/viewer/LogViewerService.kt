/*
 * Builds filtered pages of records by reading the store in batches. Forward pages use readRange
 * and backward pages use readBefore, and each record is kept only if its type and UTF-8 payload
 * text pass the query. Collection stops after limit + 1 matches, so toPage can report whether
 * another page exists. toPage also returns the cursor a caller passes as startId to continue
 * paging.
 */
package ru.renvovio.logstore.viewer

import ru.renvovio.logstore.GardeLogStore
import ru.renvovio.logstore.core.LogRecord

public class LogViewerService(private val store: GardeLogStore) {
    public fun page(query: LogViewerQuery): LogViewerPage {
        // A zero limit returns an empty page without touching the store.
        if (query.limit == 0) {
            return LogViewerPage(query, emptyList(), hasMore = false, nextStartId = null)
        }
        return when (query.direction) {
            Direction.FORWARD -> pageForward(query)
            Direction.BACKWARD -> pageBackward(query)
        }
    }

    private fun pageForward(query: LogViewerQuery): LogViewerPage {
        val matches = ArrayList<LogRecord>(query.limit + 1)
        var cursor = query.startId
        val batchSize = batchSize(query.limit)
        // The loop keeps going until one match beyond the limit is held, or the store runs out. A
        // batch can add more than that, and toPage trims the extra.
        while (matches.size <= query.limit) {
            val batch = store.readRange(cursor, batchSize)
            if (batch.isEmpty()) break

            for (record in batch) {
                if (record.matches(query)) {
                    matches.add(record)
                }
            }

            val lastScanned = batch.last().id
            // This stops the scan before lastScanned + 1 can overflow.
            if (lastScanned == Long.MAX_VALUE) break
            cursor = lastScanned + 1
        }
        return matches.toPage(query) { last -> if (last.id == Long.MAX_VALUE) null else last.id + 1 }
    }

    private fun pageBackward(query: LogViewerQuery): LogViewerPage {
        val matches = ArrayList<LogRecord>(query.limit + 1)
        var cursor = query.startId
        val batchSize = batchSize(query.limit)
        while (matches.size <= query.limit) {
            val batch = store.readBefore(cursor, batchSize)
            if (batch.isEmpty()) break

            // Each batch is walked from its end, so matches collect in the reverse of batch order.
            // The batch's first id then becomes the next readBefore cursor.
            for (record in batch.asReversed()) {
                if (record.matches(query)) {
                    matches.add(record)
                }
            }
            cursor = batch.first().id
        }
        return matches.toPage(query) { last -> last.id }
    }

    // One match beyond the limit signals that another page exists.
    private fun List<LogRecord>.toPage(
        query: LogViewerQuery,
        nextStartId: (LogRecord) -> Long?,
    ): LogViewerPage {
        // With limit 3 and 5 matches, hasMore is true, the page keeps the first 3, and the cursor
        // comes from the third.
        val hasMore = size > query.limit
        val records = if (hasMore) take(query.limit) else this
        return LogViewerPage(
            query = query,
            records = records,
            hasMore = hasMore,
            nextStartId = if (hasMore && records.isNotEmpty()) nextStartId(records.last()) else null,
        )
    }

    private fun LogRecord.matches(query: LogViewerQuery): Boolean {
        // An empty type set accepts every type.
        if (query.typeFilter.isNotEmpty() && type !in query.typeFilter) return false
        val text = query.textContains
        // The payload is decoded for each record, and the substring test is case-sensitive.
        return text == null || String(payload, Charsets.UTF_8).contains(text)
    }

    /**
     * The batch is twice the limit, clamped to between 100 and 10,000. Limit 10 gives 100, limit
     * 3000 gives 6000, and limit 6000 gives 10,000.
     */
    private fun batchSize(limit: Int): Int = (limit * 2).coerceAtLeast(100).coerceAtMost(10_000)
}
