/*
 * Settings for one import; the init block rejects a zero or negative batchSize with
 * IllegalArgumentException.
 */
package ru.renvovio.logstore.importer

import java.nio.charset.Charset

data class LogImportOptions(
    val charset: Charset = Charsets.UTF_8,
    val batchSize: Int = 1_000,
    val preserveIds: Boolean = false,
    val skipMalformedLines: Boolean = true
) {
    init {
        require(batchSize > 0) { "batchSize must be positive." }
    }
}
