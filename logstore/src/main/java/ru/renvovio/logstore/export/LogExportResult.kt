/*
 * Result of one log export: record count, bytes written and destination path.
 */
package ru.renvovio.logstore.export

import java.nio.file.Path

data class LogExportResult(
    val recordsExported: Int,
    val bytesWritten: Long,
    val target: Path,
)
