package ru.renvovio.logstore.core

/**
 * Результат восстановления структурно корректной части append-only lifecycle log.
 *
 * @property repaired истина, если файл был изменён.
 * @property validRecords число восстановленных валидных записей.
 * @property truncatedBytes число удалённых байт конца файла.
 * @property issues проблемы исходного состояния.
 */
public data class LogRepairResult(
    val repaired: Boolean,
    val validRecords: Int,
    val truncatedBytes: Long,
    val issues: List<LogVerifyIssue> = emptyList(),
)
