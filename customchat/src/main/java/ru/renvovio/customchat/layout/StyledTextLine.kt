/*
 * Holds one laid-out line: its text forms, width, vertical offset, runs and glyphs.
 */
package ru.renvovio.customchat.layout

import net.minecraft.class_5481

data class StyledTextLine(
    val orderedText: class_5481,
    val plainText: String,
    val width: Int,
    val yOffset: Int,
    val runs: List<StyledTextRun>,
    val glyphs: List<StyledTextGlyph>,
)
