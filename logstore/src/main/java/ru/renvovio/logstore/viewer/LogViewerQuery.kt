/*
 * Describes a viewer request: where to start, page size, direction, type and payload-text filters,
 * validated on construction.
 */
package ru.renvovio.logstore.viewer

public data class LogViewerQuery(
    val startId: Long = 1L,
    val limit: Int = 100,
    val direction: Direction = Direction.FORWARD,
    val typeFilter: Set<Int> = emptySet(),
    val textContains: String? = null,
) {
    init {
        require(startId > 0L) { "startId must be positive." }
        require(limit >= 0) { "limit must not be negative." }
    }
}
