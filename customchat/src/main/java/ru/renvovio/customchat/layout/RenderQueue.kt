package ru.renvovio.customchat.layout

/**
 * Deferred draw command queue with stable layer and registration ordering.
 *
 * This class intentionally does not depend on Minecraft rendering APIs. Callers can enqueue real
 * drawing operations through [enqueue] and execute them with [flush] when the render phase runs.
 */
class RenderQueue {
    private data class Entry(
        val layer: ElementLayer,
        val order: Long,
        val render: () -> Unit,
    )

    private val entries = ArrayList<Entry>()
    private var nextOrder = 0L

    /** Queues [render] at [layer]. Commands in the same layer keep their registration order. */
    fun enqueue(layer: ElementLayer, render: () -> Unit) {
        entries += Entry(layer, nextOrder++, render)
    }

    /** Executes queued commands and clears the queue. If a command throws, remaining work is cleared. */
    fun flush(): Int {
        val total = entries.size
        try {
            // Sorts a copy by layer, then registration number. Commands enqueued while rendering
            // are never run; the finally block drops them.
            entries
                .sortedWith(compareBy<Entry>({ it.layer.ordinal }, { it.order }))
                .forEach { it.render() }
        } finally {
            // Runs even if a command throws, so a failed flush leaves no stale commands or
            // ordering.
            entries.clear()
            nextOrder = 0L
        }
        return total
    }

    fun clear() {
        entries.clear()
        nextOrder = 0L
    }
}
