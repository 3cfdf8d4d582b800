package ru.renvovio.logstore.core

/**
 * Error encountered while reading or validating the index file.
 */
data class IndexFileIssue(
    override val kind: LogVerifyIssueKind,
    override val message: String
) : LogVerifyIssue
