/*
 * Holds one page of matches, its query, and the id to resume from.
 */
package ru.renvovio.logstore.viewer

import ru.renvovio.logstore.core.LogRecord

public data class LogViewerPage(
    val query: LogViewerQuery,
    val records: List<LogRecord>,
    val hasMore: Boolean,
    val nextStartId: Long?,
)
