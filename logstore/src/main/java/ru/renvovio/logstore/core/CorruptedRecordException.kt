package ru.renvovio.logstore.core

/**
 * Raised when a record in the log is corrupted.
 *
 * @param message describes the corruption condition.
 * @param offset optional offset within the log file where the problem was detected.
 * @param cause optional low-level cause.
 */
open class CorruptedRecordException(
    message: String,
    val offset: Long? = null,
    cause: Throwable? = null
) : LogStoreException(message, cause)
