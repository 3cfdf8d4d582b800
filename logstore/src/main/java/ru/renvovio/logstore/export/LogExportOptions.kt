package ru.renvovio.logstore.export

import java.nio.charset.Charset

/**
 * @property charset encoding of the target file and of payload text.
 * @property batchSize records read from the store per page.
 * @property includePayloadBase64 JSON lines carry payloadBase64 (the importer prefers it).
 * @property includePayloadText JSON lines carry payloadText; text lines show the payload instead of its size.
 * @property append the target is appended to instead of replaced.
 */
data class LogExportOptions(
    val charset: Charset = Charsets.UTF_8,
    val batchSize: Int = 1000,
    val includePayloadBase64: Boolean = true,
    val includePayloadText: Boolean = false,
    val append: Boolean = false,
) {
    init {
        require(batchSize > 0) { "batchSize must be positive." }
    }
}
