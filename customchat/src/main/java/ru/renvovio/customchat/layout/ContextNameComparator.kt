/*
 * Orders log contexts by name, so gatherContexts returns them in name order.
 */
package ru.renvovio.customchat.layout

class ContextNameComparator : Comparator<ReadableLogs.LogContext> {
    override fun compare(a: ReadableLogs.LogContext, b: ReadableLogs.LogContext): Int {
        return compareValues(a.name, b.name)
    }
}
