package ru.renvovio.logstore.core

/**
 * Результат структурной проверки append-only lifecycle log.
 *
 * @property isValid истина, если в рамках structural check не найдено проблем.
 * @property recordCount число валидных записей log storage.
 * @property indexEntryCount число записей lost-id индекса, если индекс читался.
 * @property issues найденные проблемы.
 */
public data class LogVerifyResult(
    val isValid: Boolean,
    val recordCount: Int,
    val indexEntryCount: Int,
    val issues: List<LogVerifyIssue> = emptyList(),
) {
    public companion object {
        /**
         * Issues keep their empty default, so a result built here is always valid with no issues.
         */
        public fun valid(recordCount: Int, indexEntryCount: Int): LogVerifyResult =
            LogVerifyResult(isValid = true, recordCount = recordCount, indexEntryCount = indexEntryCount)

        /**
         * isValid is always false here, whatever issues holds, so an empty list still gives an
         * invalid result.
         */
        public fun invalid(
            recordCount: Int,
            indexEntryCount: Int,
            issues: List<LogVerifyIssue>,
        ): LogVerifyResult =
            LogVerifyResult(
                isValid = false,
                recordCount = recordCount,
                indexEntryCount = indexEntryCount,
                issues = issues,
            )
    }
}
