/*
 * Shows chat log lines in a scrollable panel, with two cycling buttons that pick a log context and
 * a log type. Setup builds the buttons, refreshes contexts from ReadableChatLogs and loads the
 * selected log. Each load fills rawLines, wraps them to the panel's text width into wrappedLines,
 * then resets or clamps scrollOffset. Rendering draws the slice of wrappedLines that ends
 * scrollOffset lines before the newest one. Page keys, Home/End and the mouse wheel only move
 * scrollOffset, which stays within 0..maxScrollOffset().
 */
package ru.renvovio.customchat.client.screen

import net.minecraft.class_11908
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481
import org.lwjgl.glfw.GLFW
import ru.renvovio.customchat.client.chat.ReadableChatLogs
import ru.renvovio.customchat.client.chat.ReadableLogLoadStatus
import ru.renvovio.customchat.client.chat.ReadableLogType

/**
 * parent is handed back through field_22787 when the screen closes, and may be null.
 */
class CustomChatLogsScreen(private val parent: class_437?) : class_437(class_2561.method_43471("screen.custom_chat.logs.title")) {
    private var contexts: List<ReadableChatLogs.LogContext> = emptyList()
    /**
     * May be 0 while contexts is empty, so reads go through selectedContext(), which yields null
     * for an out-of-range index.
     */
    private var selectedContextIndex: Int = 0
    private var selectedLogType: ReadableLogType = ReadableLogType.ALL
    private var rawLines: List<String> = emptyList()
    /**
     * Rebuilt from rawLines on every reload; all scroll math counts these wrapped rows, not raw
     * log entries.
     */
    private var wrappedLines: List<class_5481> = emptyList()
    private var statusText: class_2561 = class_2561.method_43471("screen.custom_chat.logs.no_contexts")
    /**
     * Counts raw log entries rather than wrapped rows, so the header shows how many entries were
     * read.
     */
    private var loadedLineCount: Int = 0
    /**
     * Number of wrapped rows hidden below the view; 0 shows the newest rows.
     */
    private var scrollOffset: Int = 0

    /**
     * Kept so reloads can relabel the buttons; they stay null until setup has created them.
     */
    private var contextButton: class_4185? = null
    private var typeButton: class_4185? = null

    override fun method_25426() {
        // Runs before the buttons are built so their first labels match the current context list.
        refreshContexts(keepSelection = true)

        val selectorY = TOP_BUTTON_Y
        // Half the free width, capped at 190 and floored at 120. At width 427: (427-36-8)/2=191
        // becomes 190, contextX=max(18, 213-190-4)=19 and typeX=19+190+8=217.
        val selectorWidth = minOf(190, (field_22789 - SIDE_MARGIN * 2 - BUTTON_GAP) / 2).coerceAtLeast(120)
        val contextX = maxOf(SIDE_MARGIN, field_22789 / 2 - selectorWidth - BUTTON_GAP / 2)
        val typeX = contextX + selectorWidth + BUTTON_GAP

        contextButton = method_37063(
            class_4185.method_46430(contextButtonText()) { cycleContext() }
                .method_46434(contextX, selectorY, selectorWidth, BUTTON_HEIGHT)
                .method_46431(),
        )
        typeButton = method_37063(
            class_4185.method_46430(typeButtonText()) {
                // Switching type reloads from the newest row, since the old offset belongs to a
                // different log.
                selectedLogType = selectedLogType.next()
                reloadSelectedLog(resetScroll = true)
            }
                .method_46434(typeX, selectorY, selectorWidth, BUTTON_HEIGHT)
                .method_46431(),
        )

        val footerY = field_22790 - BOTTOM_MARGIN - BUTTON_HEIGHT
        // The two footer buttons are centred as one pair of width 2*footerButtonWidth+8, each
        // between 80 and 120 wide.
        val footerButtonWidth = minOf(120, (field_22789 - SIDE_MARGIN * 2 - BUTTON_GAP) / 2).coerceAtLeast(80)
        val totalWidth = footerButtonWidth * 2 + BUTTON_GAP
        val startX = field_22789 / 2 - totalWidth / 2

        method_37063(
            class_4185.method_46430(class_2561.method_43471("screen.custom_chat.logs.refresh")) {
                // Refresh keeps both the selected context (matched by name) and the scroll
                // position, which reloadSelectedLog clamps to the new length.
                refreshContexts(keepSelection = true)
                reloadSelectedLog(resetScroll = false)
            }
                .method_46434(startX, footerY, footerButtonWidth, BUTTON_HEIGHT)
                .method_46431(),
        )
        method_37063(
            class_4185.method_46430(class_2561.method_43471("screen.custom_chat.logs.back")) { method_25419() }
                .method_46434(startX + footerButtonWidth + BUTTON_GAP, footerY, footerButtonWidth, BUTTON_HEIGHT)
                .method_46431(),
        )

        // Loads only after both selector buttons exist, so updateSelectorButtons can relabel them.
        reloadSelectedLog(resetScroll = true)
    }

    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
        // Drawing order matters: background first, then title, header and panel, with super last
        // so buttons sit on top.
        renderPlainBackground(context)
        context.method_27534(field_22793, field_22785, field_22789 / 2, TITLE_Y, 0xFFFFFFFF.toInt())
        renderSelectedHeader(context)
        renderLogPanel(context)
        super.method_25394(context, mouseX, mouseY, deltaTicks)
    }

    private fun renderPlainBackground(context: class_332) {
        context.method_25294(0, 0, field_22789, field_22790, SCREEN_BACKGROUND_COLOR)
    }

    override fun method_25404(keyInput: class_11908): Boolean {
        when (keyInput.method_74228()) {
            // A positive delta moves toward older rows by one panel height. The key is consumed
            // only if the offset changed; otherwise it falls through to super.
            GLFW.GLFW_KEY_PAGE_UP -> if (scrollLog(visibleLineCapacity())) return true
            GLFW.GLFW_KEY_PAGE_DOWN -> if (scrollLog(-visibleLineCapacity())) return true
            GLFW.GLFW_KEY_HOME -> if (moveToOldest()) return true
            GLFW.GLFW_KEY_END -> if (moveToNewest()) return true
        }
        return super.method_25404(keyInput)
    }

    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Over the panel the wheel result is returned directly, so scrolling at a limit returns
        // false without reaching super.
        if (verticalAmount != 0.0 && isMouseOverLogPanel(mouseX, mouseY)) {
            val delta = if (verticalAmount > 0.0) MOUSE_SCROLL_LINES else -MOUSE_SCROLL_LINES
            return scrollLog(delta)
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    /**
     * Tries to keep the previous context by name; if it is gone, the old index is clamped instead.
     * Example: "b" was at index 2 and the new list has two entries without "b", so the index
     * becomes 1.
     */
    private fun refreshContexts(keepSelection: Boolean) {
        val previousName = selectedContext()?.name
        contexts = ReadableChatLogs.contexts()
        selectedContextIndex = if (contexts.isEmpty()) {
            0
        } else if (keepSelection && previousName != null) {
            contexts.indexOfFirst { it.name == previousName }.takeIf { it >= 0 } ?: selectedContextIndex.coerceIn(0, contexts.lastIndex)
        } else {
            selectedContextIndex.coerceIn(0, contexts.lastIndex)
        }
    }

    private fun reloadSelectedLog(resetScroll: Boolean) {
        // selectedContext() may be null here; the load result then carries its own status, such as
        // NO_CONTEXTS.
        val result = ReadableChatLogs.load(selectedContext(), selectedLogType)
        rawLines = result.lines
        loadedLineCount = result.lines.size
        statusText = when (result.status) {
            ReadableLogLoadStatus.LOADED -> class_2561.method_43469("screen.custom_chat.logs.loaded_lines", loadedLineCount)
            ReadableLogLoadStatus.EMPTY -> class_2561.method_43471("screen.custom_chat.logs.empty")
            ReadableLogLoadStatus.NOT_FOUND -> class_2561.method_43471("screen.custom_chat.logs.not_found")
            ReadableLogLoadStatus.READ_ERROR -> class_2561.method_43471("screen.custom_chat.logs.read_error")
            ReadableLogLoadStatus.NO_CONTEXTS -> class_2561.method_43471("screen.custom_chat.logs.no_contexts")
        }
        // Rewrapping must come before the scroll clamp, because maxScrollOffset() depends on the
        // new wrappedLines.
        rebuildWrappedLines()
        if (resetScroll) {
            scrollOffset = 0
        } else {
            scrollOffset = scrollOffset.coerceIn(0, maxScrollOffset())
        }
        updateSelectorButtons()
    }

    /**
     * With a screen width of 427 the panel is 391 wide, so text wraps at 375 pixels.
     */
    private fun rebuildWrappedLines() {
        val wrapWidth = logPanelWidth() - PANEL_PADDING * 2
        if (wrapWidth <= 0 || rawLines.isEmpty()) {
            wrappedLines = emptyList()
            return
        }
        // Each entry yields at most 8 rows, so longer entries are cut. An entry that wraps to
        // nothing becomes one row, so blank entries still take space.
        wrappedLines = rawLines.flatMap { line ->
            field_22793.method_1728(class_2561.method_43470(line), wrapWidth)
                .take(MAX_WRAPPED_LINES_PER_LOG_LINE)
                .ifEmpty { listOf(class_5481.field_26385) }
        }
    }

    private fun renderSelectedHeader(context: class_332) {
        val headerY = TOP_BUTTON_Y + BUTTON_HEIGHT + 8
        // The context name is trimmed to the screen width minus margins. The second row repeats
        // the raw entry count.
        val selectedName = selectedContext()?.name ?: class_2561.method_43471("screen.custom_chat.logs.no_contexts").string
        val contextLabel = class_2561.method_43470(selectedName)
        val maxWidth = (field_22789 - SIDE_MARGIN * 2).coerceAtLeast(1)
        context.method_25300(field_22793, field_22793.method_27523(contextLabel.string, maxWidth), field_22789 / 2, headerY, 0xFFCBD5E1.toInt())
        context.method_27534(
            field_22793,
            class_2561.method_43469("screen.custom_chat.logs.loaded_lines", loadedLineCount),
            field_22789 / 2,
            headerY + field_22793.field_2000 + 4,
            0xFF94A3B8.toInt(),
        )
    }

    private fun renderLogPanel(context: class_332) {
        val left = logPanelLeft()
        val right = left + logPanelWidth()
        val top = logPanelTop()
        val bottom = logPanelBottom()

        context.method_25294(left, top, right, bottom, PANEL_BACKGROUND_COLOR)
        context.method_73198(left, top, right - left, bottom - top, PANEL_BORDER_COLOR)

        val textLeft = left + PANEL_PADDING
        val textRight = right - PANEL_PADDING
        val textTop = top + PANEL_PADDING
        val textBottom = bottom - PANEL_PADDING

        // With nothing to show, the load status is centred vertically in the panel instead.
        if (wrappedLines.isEmpty()) {
            val y = (textTop + textBottom - field_22793.field_2000) / 2
            context.method_27534(field_22793, statusText, field_22789 / 2, y, 0xFFE2E8F0.toInt())
            return
        }

        // scrollOffset counts lines back from the newest (last) line
        val visibleCapacity = visibleLineCapacity()
        // Window ending scrollOffset rows before the end. With 100 rows, capacity 8 and offset 5:
        // endExclusive=95 and start=87, so rows 87..94 are drawn.
        val endExclusive = (wrappedLines.size - scrollOffset).coerceIn(0, wrappedLines.size)
        val start = (endExclusive - visibleCapacity).coerceAtLeast(0)
        val visibleLines = wrappedLines.subList(start, endExclusive)

        // Drawing is clipped to the padded panel. The y check also skips a row that would only
        // partly fit.
        context.method_44379(textLeft, textTop, textRight, textBottom)
        visibleLines.forEachIndexed { index, line ->
            val y = textTop + index * LINE_STEP
            if (y + field_22793.field_2000 <= textBottom) {
                context.method_35720(field_22793, line, textLeft, y, 0xFFFFFFFF.toInt())
            }
        }
        context.method_44380()
    }

    /**
     * Wraps to the first context after the last one. With no contexts it just reloads, which
     * leaves the button disabled.
     */
    private fun cycleContext() {
        if (contexts.isEmpty()) {
            reloadSelectedLog(resetScroll = true)
            return
        }
        selectedContextIndex = (selectedContextIndex + 1) % contexts.size
        reloadSelectedLog(resetScroll = true)
    }

    /**
     * Positive delta moves toward older rows. Returns whether the offset changed, so input
     * handlers can pass unchanged events on.
     */
    private fun scrollLog(delta: Int): Boolean {
        if (delta == 0 || wrappedLines.isEmpty()) {
            return false
        }
        val previous = scrollOffset
        scrollOffset = (scrollOffset + delta).coerceIn(0, maxScrollOffset())
        return scrollOffset != previous
    }

    /**
     * The oldest view is the largest offset. Like moveToNewest, it returns false when already
     * there.
     */
    private fun moveToOldest(): Boolean {
        val previous = scrollOffset
        scrollOffset = maxScrollOffset()
        return scrollOffset != previous
    }

    private fun moveToNewest(): Boolean {
        val previous = scrollOffset
        scrollOffset = 0
        return scrollOffset != previous
    }

    private fun updateSelectorButtons() {
        contextButton?.method_25355(contextButtonText())
        // The context button is only usable when at least one context exists.
        contextButton?.field_22763 = contexts.isNotEmpty()
        typeButton?.method_25355(typeButtonText())
    }

    private fun contextButtonText(): class_2561 =
        class_2561.method_43471("screen.custom_chat.logs.context").method_27693(": ").method_27693(
            selectedContext()?.name ?: class_2561.method_43471("screen.custom_chat.logs.no_contexts").string,
        )

    private fun typeButtonText(): class_2561 =
        class_2561.method_43471("screen.custom_chat.logs.type").method_27693(": ").method_10852(class_2561.method_43471(selectedLogType.translationKey))

    private fun selectedContext(): ReadableChatLogs.LogContext? = contexts.getOrNull(selectedContextIndex)

    /**
     * Example with height 240: bottom 200, top 88, content 200-88-16=96, which gives 96/11=8 rows.
     * Returns 0 if not even one font line fits.
     */
    private fun visibleLineCapacity(): Int {
        val contentHeight = logPanelBottom() - logPanelTop() - PANEL_PADDING * 2
        if (contentHeight < field_22793.field_2000) {
            return 0
        }
        return ((contentHeight / LINE_STEP).coerceAtLeast(1))
    }

    /**
     * With 100 rows and 8 visible the limit is 92; fewer rows than capacity give 0.
     */
    private fun maxScrollOffset(): Int = maxOf(0, wrappedLines.size - visibleLineCapacity())

    private fun isMouseOverLogPanel(mouseX: Double, mouseY: Double): Boolean {
        val left = logPanelLeft()
        val right = left + logPanelWidth()
        return mouseX >= left && mouseX <= right && mouseY >= logPanelTop() && mouseY <= logPanelBottom()
    }

    /**
     * Centres the panel but never starts it left of SIDE_MARGIN.
     */
    private fun logPanelLeft(): Int = maxOf(SIDE_MARGIN, (field_22789 - logPanelWidth()) / 2)

    /**
     * The width is floored at 120 even on screens narrower than that plus the margins.
     */
    private fun logPanelWidth(): Int = minOf(field_22789 - SIDE_MARGIN * 2, MAX_PANEL_WIDTH).coerceAtLeast(120)

    private fun logPanelTop(): Int = TOP_BUTTON_Y + BUTTON_HEIGHT + HEADER_BLOCK_HEIGHT

    /**
     * Leaves room at the bottom for the footer buttons plus a margin above and below them.
     */
    private fun logPanelBottom(): Int = field_22790 - BOTTOM_MARGIN - BUTTON_HEIGHT - BOTTOM_MARGIN

    /**
     * Sizes are in pixels; colours are ARGB with the alpha in the top byte.
     */
    private companion object {
        const val TITLE_Y = 12
        const val TOP_BUTTON_Y = 32
        const val SIDE_MARGIN = 18
        const val BOTTOM_MARGIN = 10
        const val BUTTON_GAP = 8
        const val BUTTON_HEIGHT = 20
        const val HEADER_BLOCK_HEIGHT = 36
        const val PANEL_PADDING = 8
        const val MAX_PANEL_WIDTH = 640
        const val LINE_STEP = 11
        const val MOUSE_SCROLL_LINES = 3
        const val MAX_WRAPPED_LINES_PER_LOG_LINE = 8
        const val SCREEN_BACKGROUND_COLOR = 0xC0101010.toInt()
        const val PANEL_BACKGROUND_COLOR = 0xCC0B1220.toInt()
        const val PANEL_BORDER_COLOR = 0xFF334155.toInt()
    }
}
