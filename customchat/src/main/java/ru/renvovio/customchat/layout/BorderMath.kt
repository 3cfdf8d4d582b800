@file:JvmName("BorderMath")

package ru.renvovio.customchat.layout

/** Clamps [insets] so that opposite sides together fit within [width] and [height]. */
fun clampInsets(
    width: Int,
    height: Int,
    insets: UiInsets,
): UiInsets {
    val l = insets.left.coerceAtMost(width.coerceAtLeast(0))
    // Right only gets what left leaves. For example, width 10, left 7, right 6 gives right 3.
    val r = insets.right.coerceAtMost((width - l).coerceAtLeast(0))
    val t = insets.top.coerceAtMost(height.coerceAtLeast(0))
    val b = insets.bottom.coerceAtMost((height - t).coerceAtLeast(0))
    return UiInsets(l, t, r, b)
}
