/*
 * Integer rectangle math for layout: point tests, overlap, intersection, shrinking and growing by
 * insets, and translation. Every result is built through ofEdges or ofSize, which keep right at
 * least left and bottom at least top. Edge arithmetic runs in Long and is clamped to the Int
 * range, so overflow saturates instead of wrapping. An empty rectangle contains no point and
 * intersects nothing.
 */
package ru.renvovio.customchat.layout

import kotlin.math.max
import kotlin.math.min

/** Integer screen rectangle with left/top inclusive and right/bottom exclusive. */
class UiRect private constructor(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Computed in Long, so left=Int.MIN_VALUE and right=Int.MAX_VALUE give Int.MAX_VALUE instead
     * of a wrapped negative width.
     */
    val width: Int get() = nonNegativeDiff(right, left)
    val height: Int get() = nonNegativeDiff(bottom, top)
    val isEmpty: Boolean get() = right <= left || bottom <= top

    /**
     * Right and bottom are exclusive: for (0,0,10,10), x=10 misses and x=9 hits.
     */
    fun containsPoint(x: Int, y: Int): Boolean {
        return !isEmpty &&
            x >= left &&
            x < right &&
            y >= top &&
            y < bottom
    }

    /**
     * Compares the Doubles against the edges directly, so x=9.99 hits (0,0,10,10).
     */
    fun contains(x: Double, y: Double): Boolean {
        return !isEmpty && x >= left && x < right && y >= top && y < bottom
    }

    fun containsPoint(x: Double, y: Double): Boolean = contains(x, y)

    fun contains(x: Int, y: Int): Boolean = containsPoint(x, y)

    /**
     * Rectangles that only share an edge do not intersect: (0,0,10,10) and (10,0,20,10) give
     * false.
     */
    fun intersects(other: UiRect): Boolean {
        return !isEmpty &&
            !other.isEmpty &&
            left < other.right &&
            right > other.left &&
            top < other.bottom &&
            bottom > other.top
    }

    fun intersect(other: UiRect): UiRect {
        val newLeft = max(left, other.left)
        val newTop = max(top, other.top)
        // If the rectangles are disjoint, the result is empty and placed at the larger left/top.
        // For example, (0,0,10,10) with (20,0,30,10) gives newLeft 20 and min 10, so the rectangle
        // is zero-width at x=20.
        val newRight = max(newLeft, min(right, other.right))
        val newBottom = max(newTop, min(bottom, other.bottom))
        return ofEdges(newLeft, newTop, newRight, newBottom)
    }

    fun inset(insets: UiInsets): UiRect {
        val newLeft = plusClamped(left, insets.left)
        val newTop = plusClamped(top, insets.top)
        val newRight = minusClamped(right, insets.right)
        val newBottom = minusClamped(bottom, insets.bottom)
        // The center is computed in Long, so left+right cannot overflow.
        val centerX = ((left.toLong() + right) / 2L).toInt()
        val centerY = ((top.toLong() + bottom) / 2L).toInt()
        // An axis whose insets exceed its size collapses to zero length at its center. For
        // example, insetting (0,0,10,10) by left 8 and right 8 gives left=right=5.
        return ofEdges(
            left = if (newLeft <= newRight) newLeft else centerX,
            top = if (newTop <= newBottom) newTop else centerY,
            right = if (newLeft <= newRight) newRight else centerX,
            bottom = if (newTop <= newBottom) newBottom else centerY,
        )
    }

    fun outset(insets: UiInsets): UiRect {
        return ofEdges(
            left = minusClamped(left, insets.left),
            top = minusClamped(top, insets.top),
            right = plusClamped(right, insets.right),
            bottom = plusClamped(bottom, insets.bottom),
        )
    }

    /**
     * Each edge is clamped separately, so a rectangle pushed past Int.MAX_VALUE flattens against
     * it.
     */
    fun offset(dx: Int, dy: Int): UiRect {
        return ofEdges(
            left = plusClamped(left, dx),
            top = plusClamped(top, dy),
            right = plusClamped(right, dx),
            bottom = plusClamped(bottom, dy),
        )
    }

    /** Same as [intersect]. */
    fun clip(other: UiRect): UiRect {
        return intersect(other)
    }

    /**
     * Compares exact edges, so empty rectangles at different positions are not equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is UiRect &&
            left == other.left &&
            top == other.top &&
            right == other.right &&
            bottom == other.bottom
    }

    override fun hashCode(): Int {
        return 31 * (31 * (31 * left + top) + right) + bottom
    }

    override fun toString(): String {
        return "UiRect(left=$left, top=$top, right=$right, bottom=$bottom)"
    }

    companion object {
        val EMPTY = UiRect(0, 0, 0, 0)
        val empty: UiRect get() = EMPTY

        fun empty(): UiRect = EMPTY

        /** A rectangle from its position and size, as [ofSize]. */
        fun of(x: Int, y: Int, width: Int, height: Int): UiRect = ofSize(x, y, width, height)

        /**
         * A right below left is raised to left: ofEdges(10,0,5,5) is zero-width at x=10.
         */
        fun ofEdges(left: Int, top: Int, right: Int, bottom: Int): UiRect {
            return UiRect(left, top, right.coerceAtLeast(left), bottom.coerceAtLeast(top))
        }

        /**
         * A negative width or height counts as zero, and the far edge saturates at Int.MAX_VALUE.
         */
        fun ofSize(left: Int, top: Int, width: Int, height: Int): UiRect {
            return UiRect(
                left = left,
                top = top,
                right = plusClamped(left, max(0, width)),
                bottom = plusClamped(top, max(0, height)),
            )
        }

        private fun plusClamped(a: Int, b: Int): Int {
            return (a.toLong() + b).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
        }

        private fun minusClamped(a: Int, b: Int): Int {
            return (a.toLong() - b).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
        }

        /**
         * A negative difference is floored at 0.
         */
        private fun nonNegativeDiff(a: Int, b: Int): Int {
            return (a.toLong() - b).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        }
    }
}
