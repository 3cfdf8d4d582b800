package ru.renvovio.customchat.layout

import net.minecraft.class_2561

/** A text wrapped to a width: its lines, stacked from y 0, and their total height. */
data class StyledTextLayout(
    val sourceText: class_2561,
    val wrapWidth: Int,
    val contentHeight: Int,
    val lines: List<StyledTextLine>,
)
