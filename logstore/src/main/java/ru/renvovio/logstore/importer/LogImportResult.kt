/*
 * Counts reported by one import, together with the file they came from.
 */
package ru.renvovio.logstore.importer

import java.nio.file.Path

data class LogImportResult(
    val recordsImported: Int,
    val linesRead: Int,
    val malformedLines: Int,
    val source: Path
)
