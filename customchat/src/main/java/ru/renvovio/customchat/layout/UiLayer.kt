package ru.renvovio.customchat.layout

/** Hit-test layers, in priority order: the hit tester tries higher ordinals first, so a popup wins. */
enum class UiLayer {
    STYLED_TEXT,
    WIDGET,
    POPUP,
}
