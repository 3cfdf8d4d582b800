package ru.renvovio.logstore.export

import java.io.Writer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Base64

import ru.renvovio.logstore.GardeLogStore
import ru.renvovio.logstore.core.LogRecord
import ru.renvovio.logstore.json.JsonStringEscaper
import ru.renvovio.logstore.sql.GardeLogSql

object GardeLogExporter {
    /**
     * Writes one flat JSON object per record, in the shape GardeLogImporter reads back.
     */
    fun exportJsonLines(
        store: GardeLogStore,
        target: Path,
        range: LogExportRange = LogExportRange.All,
        options: LogExportOptions = LogExportOptions(),
    ): LogExportResult = export(store, target, range, options) { record ->
        buildString {
            append("{\"id\":").append(record.id)
            append(",\"timestampMillis\":").append(record.timestampMillis)
            append(",\"type\":").append(record.type)
            append(",\"flags\":").append(record.flags)
            append(",\"payloadSize\":").append(record.payload.size)
            // Without base64 the importer falls back to the text, which it encodes as UTF-8.
            if (options.includePayloadBase64 || !options.includePayloadText) {
                append(",\"payloadBase64\":\"").append(Base64.getEncoder().encodeToString(record.payload)).append('"')
            }
            if (options.includePayloadText) {
                append(",\"payloadText\":\"")
                append(JsonStringEscaper.escape(record.payloadAsString(options.charset)))
                append('"')
            }
            append('}')
        }
    }

    /**
     * Writes one TextLogFormatter line per record.
     */
    fun exportText(
        store: GardeLogStore,
        target: Path,
        range: LogExportRange = LogExportRange.All,
        options: LogExportOptions = LogExportOptions(),
    ): LogExportResult = export(store, target, range, options) { record -> TextLogFormatter.format(record, options) }

    private fun export(
        store: GardeLogStore,
        target: Path,
        range: LogExportRange,
        options: LogExportOptions,
        line: (LogRecord) -> String,
    ): LogExportResult {
        val openOptions = if (options.append) {
            arrayOf(StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        } else {
            arrayOf(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        }
        val sizeBefore = if (options.append && Files.exists(target)) Files.size(target) else 0L
        var count = 0
        Files.newBufferedWriter(target, options.charset, *openOptions).use { writer: Writer ->
            with(GardeLogSql) {
                store.forEachRecord(range, options.batchSize) { record ->
                    writer.write(line(record))
                    writer.write("\n")
                    count++
                }
            }
        }
        return LogExportResult(count, Files.size(target) - sizeBefore, target)
    }
}
