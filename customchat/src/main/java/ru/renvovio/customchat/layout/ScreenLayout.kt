/*
 * Bundles a viewport, its density mode, and named region rectangles and integer metrics in
 * read-only, insertion-ordered maps.
 */
package ru.renvovio.customchat.layout

import java.util.Collections
import java.util.LinkedHashMap

class ScreenLayout(
    val viewport: UiRect,
    val mode: LayoutMode,
    rects: Map<String, UiRect>,
    positions: Map<String, Int> = emptyMap()
) {
    /**
     * The maps are copied first, so later edits to the caller's maps don't show here.
     */
    val regions: Map<String, UiRect> = Collections.unmodifiableMap(LinkedHashMap(rects))
    val metrics: Map<String, Int> = Collections.unmodifiableMap(LinkedHashMap(positions))

    /**
     * Throws IllegalStateException on an unknown name; findRegion returns null instead.
     */
    fun getRegion(name: String): UiRect {
        return checkNotNull(regions[name]) { "Layout region '$name' is missing" }
    }

    fun findRegion(name: String): UiRect? = regions[name]

    fun getRegionNames(): Set<String> = regions.keys

    fun getMetric(name: String): Int {
        return checkNotNull(metrics[name]) { "Layout metric '$name' is missing" }
    }
}
