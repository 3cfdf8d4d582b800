/*
 * Picks one of three layout densities from a viewport's width and height.
 */
package ru.renvovio.customchat.layout

enum class LayoutMode {
    NORMAL,
    COMPACT,
    VERY_COMPACT;

    companion object {
        fun fromSize(width: Int, height: Int): LayoutMode {
            return when {
                // One small side is enough: 600x200 gives COMPACT.
                width < 320 || height < 180 -> VERY_COMPACT
                width < 480 || height < 270 -> COMPACT
                else -> NORMAL
            }
        }
    }
}
