package ru.renvovio.customchat.layout

import java.util.EnumSet
import net.minecraft.class_332

/**
 * A screen's layout runtime: the draw queue, the scissor stack, the texture painter, the last layout
 * snapshot, the dirty flags and the debug stats.
 */
class LayoutRenderer {
    val renderQueue = RenderQueue()
    val scissorStack = ScissorStack()
    val texturePainter = TextureRenderer()
    val debugStats = RenderState()
    val invalidation = Invalidation()
    var layoutSnapshot: ScreenLayout? = null

    /** Starts a new widget build: nothing is queued and every cached layout and text is dirty. */
    fun reset() {
        renderQueue.clear()
        layoutSnapshot = null
        invalidation.markAll()
    }

    /** Runs block with the queue as receiver, then draws whatever is still queued. */
    fun render(g: class_332, block: RenderQueue.() -> Unit = {}) {
        renderQueue.block()
        end(g)
    }

    /** Draws the queued commands in layer order. */
    fun end(g: class_332) {
        debugStats.renderedComponentCount += renderQueue.flush()
    }

    /** Dirty flags; ALL makes every flag read as dirty until it is cleared. */
    class Invalidation {
        private val dirty = EnumSet.allOf(DirtyFlag::class.java)

        fun markAll() {
            dirty.addAll(DirtyFlag.entries)
        }

        fun isDirty(flag: DirtyFlag): Boolean = flag in dirty || DirtyFlag.ALL in dirty

        fun clearFlag(flag: DirtyFlag) {
            dirty.remove(flag)
            dirty.remove(DirtyFlag.ALL)
        }
    }
}
