/*
 * Renders a LogRecord as one line of text with its header fields in brackets. The payload is
 * either decoded with the charset from the options and escaped, or replaced by a note giving its
 * byte count.
 */
package ru.renvovio.logstore.export

import ru.renvovio.logstore.core.LogRecord

object TextLogFormatter {

    fun format(record: LogRecord, options: LogExportOptions): String {
        // For example, a 3-byte payload with text off renders as "<payload: 3 bytes>".
        val payload = if (options.includePayloadText) {
            record.payloadAsString(options.charset).oneLine()
        } else {
            "<payload: ${record.payload.size} bytes>"
        }

        return buildString {
            append("[id=")
            append(record.id)
            append(" timestampMillis=")
            append(record.timestampMillis)
            append(" type=")
            append(record.type)
            append(" flags=")
            append(record.flags)
            append(" size=")
            append(record.payload.size)
            append("] ")
            append(payload)
        }
    }

    /**
     * Escapes newline, carriage return and tab as two-character sequences and turns other control
     * characters below 32 into spaces, so the result never spans lines; "a\nb" becomes the 4
     * characters a, backslash, n, b.
     */
    private fun String.oneLine(): String = buildString(length) {
        for (char in this@oneLine) {
            when (char) {
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> if (char.code < 32) append(' ') else append(char)
            }
        }
    }
}
