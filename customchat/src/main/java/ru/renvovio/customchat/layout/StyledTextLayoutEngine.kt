/*
 * Turns a text into positioned lines. wrap splits it at a width, through method_1728 when
 * unbounded or TextWrapper.wrapText when maxLines is given, then lays out each line at its y
 * offset. The layout extension walks a line's code points through accept, measuring each advance.
 * It groups consecutive characters of equal style into runs and records one glyph per code point;
 * StyledTextHitTester searches these runs and glyphs. layoutLine is the same walk at y 0.
 */
package ru.renvovio.customchat.layout

import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_327
import net.minecraft.class_5481

class StyledTextLayoutEngine(
    private val textRenderer: class_327,
) {
    fun wrap(
        text: class_2561,
        width: Int,
        lineHeight: Int = textRenderer.field_2000,
        maxLines: Int = Int.MAX_VALUE,
    ): StyledTextLayout {
        // A width below 1 is raised to 1, so wrapping never receives zero or a negative width.
        val safeWidth = width.coerceAtLeast(1)
        val wrappedLines =
            if (maxLines == Int.MAX_VALUE) {
                textRenderer.method_1728(text, safeWidth)
            } else {
                TextWrapper.wrapText(
                    textRenderer,
                    text,
                    safeWidth,
                    maxLines.coerceAtLeast(0),
                    MAX_BOUNDED_INPUT_CHARS,
                )
            }
        // Lines stack at index * lineHeight, so 9 gives 0, 9, 18. A lineHeight below 1 becomes 1,
        // so lines never share a y.
        val lines = wrappedLines.mapIndexed { index, line ->
            line.layout(index * lineHeight.coerceAtLeast(1))
        }
        return StyledTextLayout(
            sourceText = text,
            wrapWidth = safeWidth,
            contentHeight = if (lines.isEmpty()) 0 else lines.last().yOffset + textRenderer.field_2000,
            lines = lines,
        )
    }

    fun layoutLine(orderedText: class_5481): StyledTextLine = orderedText.layout()

    fun class_5481.layout(yOffset: Int = 0): StyledTextLine {
        val runs = mutableListOf<StyledTextRun>()
        val glyphs = mutableListOf<StyledTextGlyph>()
        val plain = StringBuilder()
        var activeStyle: class_2583? = null
        val activeFragment = StringBuilder()
        var runStartX = 0f
        var runStartCharIndex = 0
        var currentX = 0f

        fun flushRun() {
            // No run is emitted before the first code point arrives or for an empty fragment.
            val style = activeStyle ?: return
            if (activeFragment.isEmpty()) return
            runs +=
                StyledTextRun(
                    style = style,
                    fragment = activeFragment.toString(),
                    startX = runStartX,
                    endX = currentX,
                    startCharIndex = runStartCharIndex,
                    endCharIndex = plain.length,
                )
            activeFragment.setLength(0)
        }

        accept { _, style, codePoint ->
            val fragment = String(Character.toChars(codePoint))
            val advance =
                textRenderer.method_27527()
                    .method_30875(class_5481.method_30741(codePoint, style))
                    .coerceAtLeast(0f)
            val startCharIndex = plain.length
            // Styles are compared with equals, so equal styles from different objects share a run;
            // e.g. "ab" red then "c" blue gives run 0 over chars 0..2 and run 1 over 2..3.
            if (activeStyle != style) {
                flushRun()
                activeStyle = style
                runStartX = currentX
                runStartCharIndex = startCharIndex
            }
            // Index of the run this glyph belongs to (the one still being collected).
            val runIndex = runs.size
            activeFragment.append(fragment)
            // Char indices count UTF-16 units, so a code point beyond the BMP moves the next index
            // by 2.
            plain.append(fragment)
            glyphs +=
                StyledTextGlyph(
                    currentX,
                    currentX + advance,
                    startCharIndex,
                    runIndex,
                )
            currentX += advance
            // Returning true keeps accept visiting further code points.
            true
        }
        // The last run stays open until here.
        flushRun()
        return StyledTextLine(
            orderedText = this,
            plainText = plain.toString(),
            width = textRenderer.method_30880(this),
            yOffset = yOffset,
            runs = runs,
            glyphs = glyphs,
        )
    }

    private companion object {
        const val MAX_BOUNDED_INPUT_CHARS: Int = 2_048
    }
}
