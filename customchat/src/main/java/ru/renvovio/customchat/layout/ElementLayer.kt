package ru.renvovio.customchat.layout

/** Draw layers of a screen, in draw order: the render queue draws lower ordinals first. */
enum class ElementLayer {
    BACKGROUND,
    HISTORY,
    DECORATION,
    WIDGET,
    HUD,
    POPUP,
    HOVER,
}
