package ru.renvovio.customchat.layout

import net.minecraft.class_2960
import ru.renvovio.customchat.client.config.ChatInputStyle

/**
 * How TextureRenderer draws a texture: its source size, the mode, nine-slice borders, the theme
 * whose variant is tried first, and the colour filled when fallback is on.
 */
data class UiTextureSpec(
    val texture: class_2960,
    val sourceWidth: Int,
    val sourceHeight: Int,
    val mode: TextureMode,
    val borderInsets: UiInsets? = null,
    val theme: ChatInputStyle? = null,
    val fallbackColor: Int = 0,
    val isFallbackEnabled: Boolean = false,
    val isDrawNineSliceCenter: Boolean = true,
)
