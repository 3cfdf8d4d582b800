package ru.renvovio.logstore.core

/** Вид структурной проблемы append-only lifecycle log. */
public enum class LogVerifyIssueKind {
    INVALID_MAGIC,
    UNSUPPORTED_VERSION,
    CORRUPTED_RECORD,
    PARTIAL_LAST_RECORD,
    /**
     * The three INDEX_ kinds describe the lost-id index, not log records.
     */
    INDEX_MISSING,
    INDEX_CORRUPT,
    INDEX_OUT_OF_SYNC,
    DUPLICATE_ID,
    NON_MONOTONIC_ID,
}
