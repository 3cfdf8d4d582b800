package ru.renvovio.logstore.core

/**
 * Последняя запись log выглядит частичной.
 */
internal class PartialRecordException(
    message: String,
    offset: Long,
    val expectedBytes: Long? = null,
    val availableBytes: Long,
    cause: Throwable? = null,
) : CorruptedRecordException(message, offset, cause)
