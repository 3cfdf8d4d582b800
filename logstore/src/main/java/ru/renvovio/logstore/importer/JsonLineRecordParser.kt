/*
 * Turns one JSON line into a LogRecord. The line is parsed into a flat map of scalar values, the
 * payload is decoded and its declared size checked, and the id, timestamp, type and flags are read
 * as integers.
 */
package ru.renvovio.logstore.importer

import java.util.Base64

import ru.renvovio.logstore.core.LogRecord
import ru.renvovio.logstore.json.FlatJsonObjectParser
import ru.renvovio.logstore.json.JsonScalar

internal object JsonLineRecordParser {
    fun parse(line: String): LogRecord? {
        // runCatching catches any throwable, so every parsing or validation failure yields null
        // here, while parseRequired throws instead.
        return runCatching { parseRequired(line) }.getOrNull()
    }

    internal fun parseRequired(line: String): LogRecord {
        val values = FlatJsonObjectParser.parse(line)
        val payload = payload(values)
        val declaredSize = values.longOrNull("payloadSize")
        // payloadSize is optional, and a missing or non-numeric value skips the check.
        if (declaredSize != null) {
            require(declaredSize == payload.size.toLong()) {
                "payloadSize does not match decoded payload size."
            }
        }

        val id = values.requiredLong("id")
        require(id > 0L) { "Record id must be positive." }

        return LogRecord(
            id = id,
            timestampMillis = values.requiredLong("timestampMillis"),
            type = values.requiredInt("type"),
            flags = values.requiredInt("flags"),
            payload = payload
        )
    }

    private fun payload(values: Map<String, JsonScalar>): ByteArray {
        val payloadBase64 = values.stringOrNull("payloadBase64")
        // payloadBase64 wins when both payload fields are present, and invalid Base64 makes the
        // decoder throw IllegalArgumentException.
        if (payloadBase64 != null) {
            return Base64.getDecoder().decode(payloadBase64)
        }

        val payloadText = values.stringOrNull("payloadText")
        if (payloadText != null) {
            return payloadText.toByteArray(Charsets.UTF_8)
        }

        throw IllegalArgumentException("Missing payloadBase64 and payloadText.")
    }

    private fun Map<String, JsonScalar>.requiredLong(name: String): Long {
        return longOrNull(name) ?: throw IllegalArgumentException("Missing integer field: $name.")
    }

    private fun Map<String, JsonScalar>.requiredInt(name: String): Int {
        val value = requiredLong(name)
        // A value such as 3000000000 fits in a Long but fails here, rather than wrapping around in
        // toInt.
        require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            "Integer field $name is out of Int range."
        }
        return value.toInt()
    }

    private fun Map<String, JsonScalar>.longOrNull(name: String): Long? {
        // A field that holds a non-number scalar is treated the same as a missing field.
        return (this[name] as? JsonScalar.NumberValue)?.value
    }

    private fun Map<String, JsonScalar>.stringOrNull(name: String): String? {
        return (this[name] as? JsonScalar.StringValue)?.value
    }
}
