package ru.renvovio.customchat.layout

import net.minecraft.class_2583

/** Finds the styled run under an x position of a laid-out line. */
object StyledTextHitTester {
    data class Hit(
        val style: class_2583,
        val segmentText: String,
        val lineText: String,
        val charIndex: Int,
    )

    /** The glyph whose span holds localX (start inclusive, end exclusive), or null past the text. */
    fun hitTest(line: StyledTextLine, localX: Int): Hit? {
        val x = localX.toFloat()
        val glyph = line.glyphs.firstOrNull { x >= it.startX && x < it.endX } ?: return null
        val run = line.runs.getOrNull(glyph.runIndex) ?: return null
        return Hit(run.style, run.fragment, line.plainText, glyph.charIndex)
    }
}
