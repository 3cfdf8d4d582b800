package ru.renvovio.logstore.core

/**
 * Raised when the log data does not have the expected format.
 */
class InvalidLogFormatException(
    message: String,
    cause: Throwable? = null
) : LogStoreException(message, cause)
