package ru.renvovio.logstore.core

/** Структурная проблема append-only lifecycle log или lost-id индекса. */
public sealed interface LogVerifyIssue {
    /** Вид найденной проблемы. */
    public val kind: LogVerifyIssueKind

    /** Аналитическое сообщение проблемы. */
    public val message: String
}
