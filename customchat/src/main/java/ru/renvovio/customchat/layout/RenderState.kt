/*
 * Holds one frame's render counters, the focused and hovered ids, and the current viewport and
 * layout mode. All of these are public mutable fields.
 */
package ru.renvovio.customchat.layout

/** Mutable per-frame diagnostics and viewport state. */
class RenderState {
    var layoutRebuildCount: Long = 0
    var textLayoutRebuildCount: Long = 0
    var textCacheHits: Long = 0
    var textCacheMisses: Long = 0
    var textureResolveCount: Long = 0
    var renderedComponentCount: Int = 0
    var renderedTextLineCount: Int = 0
    var activeScissorDepth: Int = 0
    var focusedComponent: String? = null
    var hoveredTarget: String? = null

    var layoutMode: LayoutMode = LayoutMode.NORMAL
    var viewport: UiRect = UiRect.EMPTY

    /**
     * Clears only the per-frame counts, the scissor depth and the focus and hover ids. The layout,
     * text-cache and texture counters keep accumulating across resets.
     */
    fun reset(viewport: UiRect, layoutMode: LayoutMode) {
        this.viewport = viewport
        this.layoutMode = layoutMode
        renderedComponentCount = 0
        renderedTextLineCount = 0
        activeScissorDepth = 0
        focusedComponent = null
        hoveredTarget = null
    }
}
