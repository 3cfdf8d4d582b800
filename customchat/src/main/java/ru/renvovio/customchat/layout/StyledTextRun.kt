/*
 * Styled text fragment with its horizontal extent and character index range.
 */
package ru.renvovio.customchat.layout

import net.minecraft.class_2583

data class StyledTextRun(
    val style: class_2583,
    val fragment: String,
    val startX: Float,
    val endX: Float,
    val startCharIndex: Int,
    val endCharIndex: Int,
)
