/*
 * Streams a JSON Lines file into a GardeLogStore one line at a time, parsing each line with
 * JsonLineRecordParser and appending the result, then reports the counts in a LogImportResult.
 * Blank lines, lines that fail to parse and records the store refuses to append all go through
 * handleMalformed, which counts them or aborts the import, depending on the options. The store is
 * flushed after every batchSize appended records, and once more at the end if anything was
 * imported.
 */
package ru.renvovio.logstore.importer

import java.nio.file.Files
import java.nio.file.Path

import ru.renvovio.logstore.GardeLogStore

object GardeLogImporter {
    fun importJsonLines(
        store: GardeLogStore,
        source: Path,
        options: LogImportOptions = LogImportOptions()
    ): LogImportResult {
        var recordsImported = 0
        var linesRead = 0
        var malformedLines = 0

        Files.newBufferedReader(source, options.charset).useLines { lines ->
            lines.forEach { rawLine ->
                linesRead++
                // The first line may start with a UTF-8 byte order mark.
                val line = if (linesRead == 1) rawLine.removePrefix("\uFEFF") else rawLine
                if (line.isBlank()) {
                    malformedLines = handleMalformed(options, malformedLines, linesRead, "Blank line.")
                    return@forEach
                }

                val record = try {
                    JsonLineRecordParser.parseRequired(line)
                } catch (exception: RuntimeException) {
                    malformedLines = handleMalformed(
                        options = options,
                        malformedLines = malformedLines,
                        lineNumber = linesRead,
                        reason = exception.message ?: "Malformed JSON line."
                    )
                    return@forEach
                }

                try {
                    // With preserveIds the parsed record is appended with its id included;
                    // otherwise the record's id is not passed to the store.
                    if (options.preserveIds) {
                        store.append(record)
                    } else {
                        store.append(record.type, record.payload, record.timestampMillis, record.flags)
                    }
                    recordsImported++
                    if (recordsImported % options.batchSize == 0) {
                        store.flush()
                    }
                } catch (exception: RuntimeException) {
                    malformedLines = handleMalformed(
                        options = options,
                        malformedLines = malformedLines,
                        lineNumber = linesRead,
                        reason = exception.message ?: "Record cannot be appended."
                    )
                }
            }
        }

        if (recordsImported > 0) {
            store.flush()
        }

        return LogImportResult(
            recordsImported = recordsImported,
            linesRead = linesRead,
            malformedLines = malformedLines,
            source = source
        )
    }

    private fun handleMalformed(
        options: LogImportOptions,
        malformedLines: Int,
        lineNumber: Int,
        reason: String
    ): Int {
        if (!options.skipMalformedLines) {
            require(false) { "Malformed JSONL at line $lineNumber: $reason" }
        }
        return malformedLines + 1
    }
}
