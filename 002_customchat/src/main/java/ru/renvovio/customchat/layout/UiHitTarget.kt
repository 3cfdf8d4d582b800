package ru.renvovio.customchat.layout

data class UiHitTarget(
    val id: String,
    val bounds: UiRect,
    val clipBounds: UiRect = bounds,
    val visible: Boolean = true,
    val priority: UiLayer,
    val blocksLowerTargets: Boolean = false,
    val zOrder: Int = 0,
    val onMouse: (Double, Double, Int) -> Boolean,
) {
    /**
     * clipBounds defaults to bounds; a clip that misses bounds gives an empty area that never
     * hits.
     */
    val hitArea: UiRect get() = bounds.intersect(clipBounds)
}
