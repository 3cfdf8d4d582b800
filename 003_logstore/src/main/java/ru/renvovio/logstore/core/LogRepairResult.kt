package ru.renvovio.logstore.core

/**
 * Результат восстановления структурно корректной части append-only lifecycle log.
 *
 * @property changed истина, если файл был изменён.
 * @property recordsRecovered число восстановленных валидных записей.
 * @property truncatedBytes число удалённых байт конца файла.
 * @property issues проблемы исходного состояния.
 */
public data class LogRepairResult(
    val changed: Boolean,
    val recordsRecovered: Int,
    val truncatedBytes: Long,
    val issues: List<LogVerifyIssue> = emptyList(),
)
