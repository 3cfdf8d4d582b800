package ru.renvovio.logstore.core

/**
 * Structural problem found in the log file during verification.
 */
data class LogFileIssue(
    override val kind: LogVerifyIssueKind,
    override val message: String,
    val offset: Long? = null
) : LogVerifyIssue
