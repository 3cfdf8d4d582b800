package ru.renvovio.logstore.export

/**
 * Which records an export reads.
 */
sealed class LogExportRange {
    /** Every record, ascending. */
    object All : LogExportRange()

    /** Records with id >= startId. */
    data class FromId(val startId: Long) : LogExportRange()

    /** Records with id > id. */
    data class AfterId(val id: Long) : LogExportRange()

    /** Up to limit records with id < id. */
    data class BeforeId(val id: Long, val limit: Int) : LogExportRange()

    /** The last limit records. */
    data class Last(val limit: Int) : LogExportRange()
}
