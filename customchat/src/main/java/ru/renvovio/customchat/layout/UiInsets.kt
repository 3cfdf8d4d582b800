/*
 * Per-side distances that UiRect.inset and UiRect.outset use to shrink or grow a rectangle.
 */
package ru.renvovio.customchat.layout

data class UiInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Construction throws IllegalArgumentException for any negative side, so every instance from
     * any constructor or factory has all four sides at least zero.
     */
    init {
        require(left >= 0 && top >= 0 && right >= 0 && bottom >= 0) {
            "UI insets must not be negative"
        }
    }

    constructor(horizontal: Int, vertical: Int) : this(
        left = horizontal,
        top = vertical,
        right = horizontal,
        bottom = vertical,
    )

    companion object {
        val NONE = UiInsets(0, 0, 0, 0)

        fun of(all: Int): UiInsets = UiInsets(all, all, all, all)

        // of, uniform and all build the same value, with all four sides equal.
        fun uniform(all: Int): UiInsets = of(all)

        fun all(all: Int): UiInsets = of(all)
    }
}
