package ru.renvovio.logstore.core

/**
 * Index entry does not point to a real record with the expected metadata.
 */
data class IndexMismatchIssue(
    val expected: LogRecordMeta?,
    val actual: LogRecordMeta?
) : LogVerifyIssue {
    /**
     * Kind is always INDEX_OUT_OF_SYNC, and expected or actual may be null.
     */
    override val kind: LogVerifyIssueKind = LogVerifyIssueKind.INDEX_OUT_OF_SYNC
    override val message: String = "Index entry does not match the log file."
}
