package ru.renvovio.customchat.layout

import java.util.ArrayDeque
import net.minecraft.class_332

/** Nested scissor stack; each pushed rectangle is intersected with the current one. */
class ScissorStack {
    private data class Entry(
        val bounds: UiRect,
        val enabled: Boolean,
    )

    private val entries = ArrayDeque<Entry>()

    val size: Int
        get() = entries.size

    val currentBounds: UiRect?
        get() = entries.peekLast()?.bounds

    /** Returns null when the intersected scissor is empty; [block] is not run in that case. */
    fun <T> withScissor(g: class_332, rect: UiRect, block: () -> T): T? = enter(
        rect = rect,
        onEnter = { applyScissor(g, it) },
        onExit = { g.method_44380() },
        block = block,
    )

    /** Same nesting contract as [withScissor], without depending on Minecraft's render context. */
    fun <T> enter(
        rect: UiRect,
        onEnter: (UiRect) -> Unit,
        onExit: () -> Unit,
        block: () -> T,
    ): T? {
        val bounds = intersectWith(currentBounds, rect)
        val enabled = !bounds.isEmpty
        // An empty frame is still pushed, so nested calls intersect with empty bounds and stay
        // disabled.
        entries.addLast(Entry(bounds, enabled))
        try {
            if (enabled) {
                onEnter(bounds)
            }
            // Null also comes back when block itself returns null.
            return if (enabled) block() else null
        } finally {
            // Pops in finally to keep the stack balanced when block throws. onExit runs only for
            // frames that ran onEnter.
            pop(onExit)
        }
    }

    /** Pops all active frames, disabling the scissor for each enabled one. */
    fun resetScissor(g: class_332) {
        popAll { g.method_44380() }
    }

    fun popAll(onExit: () -> Unit) {
        while (entries.isNotEmpty()) {
            pop(onExit)
        }
    }

    private fun pop(onExit: () -> Unit) {
        val frame = entries.pollLast() ?: return
        if (frame.enabled) {
            onExit()
        }
    }

    private fun applyScissor(g: class_332, rect: UiRect) {
        g.method_44379(rect.left, rect.top, rect.right, rect.bottom)
    }

    companion object {
        /**
         * With no enclosing frame, rect is used unchanged.
         */
        fun intersectWith(current: UiRect?, rect: UiRect): UiRect =
            current?.intersect(rect) ?: rect
    }
}
