package ru.renvovio.customchat.layout

data class UiHitTarget(
    val id: String,
    val bounds: UiRect,
    val clip: UiRect = bounds,
    val active: Boolean = true,
    val layer: UiLayer,
    val focusTrap: Boolean = false,
    val zIndex: Int = 0,
    val onMouse: (Double, Double, Int) -> Boolean,
) {
    /**
     * clip defaults to bounds; a clip that misses bounds gives an empty area that never
     * hits.
     */
    val hitArea: UiRect get() = bounds.intersect(clip)
}
