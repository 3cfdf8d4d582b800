/*
 * Command-line entry point that opens a named log store in a directory and either prints its most
 * recent records, exports them to a JSON-lines or text file, or prints a verification report. The
 * first argument selects the command, and each handler checks the argument count before opening
 * the store. Every handler closes the store with use. Any exception raised along the way reaches
 * main, which turns it into a one-line error and exit status 1.
 */
package ru.renvovio.logstore.tools

import java.nio.file.Path
import kotlin.system.exitProcess

import ru.renvovio.logstore.GardeLogStore
import ru.renvovio.logstore.export.GardeLogExporter
import ru.renvovio.logstore.export.LogExportOptions

public object GardeLogStoreCli {
    @JvmStatic
    public fun main(args: Array<String>) {
        try {
            run(args)
        } catch (exception: Exception) {
            // A null message falls back to the exception's simple class name, so the error line is
            // never empty. Only Exception is caught; an Error propagates unchanged.
            System.err.println(exception.message ?: exception::class.java.simpleName)
            exitProcess(1)
        }
    }

    private fun run(args: Array<String>) {
        // With no arguments or an unknown command, usage is printed without throwing, so main does
        // not take the exitProcess(1) path.
        when (args.firstOrNull()) {
            "view" -> view(args)
            "export-jsonl" -> exportJsonLines(args)
            "export-txt" -> exportText(args)
            "verify" -> verify(args)
            else -> usage()
        }
    }

    private fun view(args: Array<String>) {
        // Three arguments use the default count, and five allow --last with a number. Four
        // arguments pass this check, but parseLast then receives a single token and its require
        // fails, so main exits with status 1.
        if (args.size !in 3..5) {
            usage()
            return
        }
        // Only the tokens after the store name are handed to the option parser.
        val last = parseLast(args.drop(3))
        GardeLogStore.open(Path.of(args[1]), args[2]).use { store ->
            for (record in store.readLast(last)) {
                println(
                    "[id=${record.id} timestampMillis=${record.timestampMillis} type=${record.type} " +
                        "flags=${record.flags} size=${record.payload.size}] ${record.payloadAsString().oneLine()}",
                )
            }
        }
    }

    private fun exportJsonLines(args: Array<String>) {
        if (args.size != 4) {
            usage()
            return
        }
        GardeLogStore.open(Path.of(args[1]), args[2]).use { store ->
            val result = GardeLogExporter.exportJsonLines(
                store,
                Path.of(args[3]),
                options = LogExportOptions(includePayloadText = true),
            )
            println("Exported ${result.recordsExported} records to ${result.target}")
        }
    }

    private fun exportText(args: Array<String>) {
        if (args.size != 4) {
            usage()
            return
        }
        GardeLogStore.open(Path.of(args[1]), args[2]).use { store ->
            val result = GardeLogExporter.exportText(
                store,
                Path.of(args[3]),
                options = LogExportOptions(includePayloadText = true),
            )
            println("Exported ${result.recordsExported} records to ${result.target}")
        }
    }

    private fun verify(args: Array<String>) {
        if (args.size != 3) {
            usage()
            return
        }
        GardeLogStore.open(Path.of(args[1]), args[2]).use { store ->
            val result = store.verify()
            println("valid=${result.isValid} records=${result.recordCount} indexEntries=${result.indexEntryCount}")
            // Each issue is printed on its own line after the summary line.
            for (issue in result.issues) {
                println("${issue.kind}: ${issue.message}")
            }
        }
    }

    private fun parseLast(args: List<String>): Int {
        if (args.isEmpty()) {
            // With no --last option, view shows up to 100 records.
            return 100
        }
        require(args.size == 2 && args[0] == "--last") { "Expected --last <count>." }
        // A non-numeric count makes toInt throw NumberFormatException, which main reports like any
        // other failure.
        return args[1].toInt().also {
            require(it >= 0) { "--last must not be negative." }
        }
    }

    private fun usage() {
        System.err.println(
            """
            Usage:
              view <directory> <name> --last 100
              export-jsonl <directory> <name> <target>
              export-txt <directory> <name> <target>
              verify <directory> <name>
            """.trimIndent(),
        )
    }

    // Escapes line breaks and tabs, replaces other control characters with a space.
    private fun String.oneLine(): String = buildString(length) {
        // For example, "a\tb" followed by the character 0x01 becomes a, a backslash, t, b and a
        // space. Characters from 0x20 upward are copied unchanged.
        for (char in this@oneLine) {
            when (char) {
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> if (char.code < 0x20) append(' ') else append(char)
            }
        }
    }
}
