package ru.renvovio.logstore.core

/**
 * Lightweight metadata for a record without loading the payload bytes.
 */
data class LogRecordMeta(
    val id: Long,
    val timestampMillis: Long,
    val type: Int,
    val flags: Int,
    val offset: Long,
    val length: Int
)
