/*
 * Draws a chat input screen built on class_408: a panel at the bottom of the screen holding the
 * input field, a mode badge and a hint, with an optional preview of session history above it. Each
 * frame, method_25420 computes a LayoutMetrics from the screen size, config and font line height,
 * draws the panel sections, and records which wrapped history lines it drew and where. Hover and
 * click handling hit-test against that record, split a line into styled runs and characters, and
 * act on the style's click event, its insertion text or a nickname found at the click. Key and
 * wheel input either browse CustomChatSession's outgoing history in the field or scroll the
 * preview. previewScrollOffset counts wrapped lines hidden below the window and is reconciled with
 * the session's timelineVersion so that a scrolled view stays on the same lines when new messages
 * arrive.
 */
package ru.renvovio.customchat.client.screen

import net.minecraft.class_10799
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_338
import net.minecraft.class_408
import net.minecraft.class_4717
import net.minecraft.class_5481
import org.lwjgl.glfw.GLFW
import org.slf4j.LoggerFactory
import ru.renvovio.customchat.client.chat.ChatLogEntry
import ru.renvovio.customchat.client.chat.CustomChatSession
import ru.renvovio.customchat.client.chat.LocalChatFormatter
import ru.renvovio.customchat.client.chat.LocalChatHistory
import ru.renvovio.customchat.client.chat.RankTooltipEnhancer
import ru.renvovio.customchat.client.config.ConfigHolder
import ru.renvovio.customchat.mixin.client.ChatScreenAccessor
import kotlin.math.max
import kotlin.math.min

/**
 * Replaces the look of the parent chat screen while keeping its input field (field_2382) and
 * suggestor; initialText is passed straight to the class_408 constructor.
 */
class CustomChatScreen(initialText: String = "") : class_408(initialText, false) {
    /**
     * -1 means no history browsing is in progress; otherwise it indexes
     * CustomChatSession.outgoingHistory(), where the value history.size stands for the saved
     * draft.
     */
    private var localHistoryCursor: Int = -1
    /**
     * Text that was in the field when browsing began; it is restored when the cursor steps back to
     * history.size.
     */
    private var localHistoryDraft: String = ""
    /**
     * Stays true only while replaceText sets the field's text, so the change listener does not end
     * browsing for edits the screen makes itself.
     */
    private var ignoreNextTextChange: Boolean = false
    /**
     * Number of wrapped history lines hidden below the preview window; 0 shows the newest lines,
     * and the value is clamped to maxPreviewScrollOffset.
     */
    private var previewScrollOffset: Int = 0
    /**
     * timelineVersion and wrapped line count last seen by syncPreviewScrollOffset, used to tell
     * when history has grown and by how many lines.
     */
    private var knownTimelineVersion: Long = 0L
    private var knownHistoryLineCount: Int = 0
    /**
     * What renderSessionPreview drew last, as line positions and the layout used; a null layout
     * turns off hover and click hit-testing.
     */
    private var renderedHistoryLines: List<RenderedChatLine> = emptyList()
    private var renderedHistoryLayout: LayoutMetrics? = null

    /**
     * Calls super first, then sizes and places field_2382 through applyTextFieldLayout, and
     * installs the change listener before setting up the placeholder and suggestions for the
     * initial text.
     */
    override fun method_25426() {
        super.method_25426()
        this.field_2382.method_1858(false)
        this.field_2382.method_71503(true)
        applyTextFieldLayout()
        // Any edit that did not come through replaceText ends history browsing, then command
        // suggestions and the mode placeholder are refreshed for the new text.
        this.field_2382.method_1863 { text ->
            if (!ignoreNextTextChange) {
                localHistoryCursor = -1
            }
            refreshCommandSuggestions(true)
            this.field_62013 = false
            refreshTextState(text)
        }
        this.method_48265(this.field_2382)
        this.field_2382.method_25365(true)
        // The initial text gets its placeholder, and the suggestion window is activated only when
        // it starts with "/" once leading whitespace is ignored.
        refreshTextState(this.field_2382.method_1882())
        refreshCommandSuggestions(this.field_2382.method_1882().trimStart().startsWith("/"))
    }

    /**
     * Draws the panels behind the field. When the preview is off or no line fits (capacity 0), the
     * layout is built with 0 entries, which collapses the panel down to the input section.
     */
    override fun method_25420(
        context: class_332,
        mouseX: Int,
        mouseY: Int,
        deltaTicks: Float,
    ) {
        val config = ConfigHolder.config
        val wantsHistoryPreview = config.showHistoryInCustomChat
        val compactMode = config.compactMode
        val historyCapacity = historyVisibleLineCapacity(compactMode)
        val historyPreviewVisible = wantsHistoryPreview && historyCapacity > 0
        val layout = layoutMetrics(if (historyPreviewVisible) historyCapacity else 0, compactMode)
        // Computed before any drawing because it also syncs previewScrollOffset against the
        // current timeline.
        val visibleHistoryLines =
            if (historyPreviewVisible) {
                visibleHistoryLines(layout, compactMode)
            } else {
                emptyList()
            }
        // Clears the record of drawn lines so a hidden preview cannot still answer hover or click
        // tests with stale lines.
        if (!historyPreviewVisible) {
            renderedHistoryLines = emptyList()
            renderedHistoryLayout = null
        }

        // Order matters: the full panel background goes first, then the preview and input
        // sections, the divider, the frame and the field box on top. Each later fill covers the
        // earlier ones.
        context.method_25294(
            layout.panelLeft,
            layout.panelTop,
            layout.panelRight,
            layout.inputBottom,
            panelColor(config.backgroundOpacity, PANEL_BACKGROUND_COLOR),
        )
        if (historyPreviewVisible) {
            context.method_25294(
                layout.panelLeft,
                layout.previewTop,
                layout.panelRight,
                layout.previewBottom,
                panelColor(config.backgroundOpacity, PREVIEW_BACKGROUND_COLOR),
            )
            renderSessionPreview(context, layout, visibleHistoryLines, compactMode)
        }

        context.method_25294(
            layout.panelLeft,
            layout.inputTop,
            layout.panelRight,
            layout.inputBottom,
            panelColor(config.backgroundOpacity, INPUT_BACKGROUND_COLOR),
        )
        if (historyPreviewVisible) {
            renderSectionDivider(context, layout)
        }
        renderPanelFrame(context, layout.panelLeft, layout.panelTop, layout.panelWidth, layout.inputBottom - layout.panelTop)
        // The field box is more opaque than the rest of the panel; a backgroundOpacity of 0.9
        // becomes 1.04 and is capped at 1.0.
        context.method_25294(
            layout.fieldBoxLeft,
            layout.fieldBoxTop,
            layout.fieldBoxRight,
            layout.fieldBoxBottom,
            panelColor((config.backgroundOpacity + FIELD_BACKGROUND_OPACITY_BOOST).coerceAtMost(1.0), FIELD_BACKGROUND_COLOR),
        )
        // method_73198 takes a width and height rather than right and bottom edges, so the
        // differences are passed, and the colour follows the command or message mode.
        context.method_73198(
            layout.fieldBoxLeft,
            layout.fieldBoxTop,
            layout.fieldBoxRight - layout.fieldBoxLeft,
            layout.fieldBoxBottom - layout.fieldBoxTop,
            modeAccentColor(),
        )

        // The badge reports its right edge so that renderHints can fit the hint into the space
        // left beside it.
        val badgeRight = renderModeBadge(context, layout)
        renderHints(context, layout, badgeRight)
    }

    /**
     * Field, then suggestor, then history tooltip, so the tooltip is drawn last and sits over the
     * other two.
     */
    override fun method_25394(
        context: class_332,
        mouseX: Int,
        mouseY: Int,
        deltaTicks: Float,
    ) {
        this.field_2382.method_25394(context, mouseX, mouseY, deltaTicks)
        chatSuggestor().method_23923(context, mouseX, mouseY)
        drawHistoryHover(context, mouseX, mouseY)
    }

    /**
     * Goes through replaceText, so appending also ends any history browsing.
     */
    fun appendText(text: String) = replaceText(this.field_2382.method_1882() + text)

    /**
     * Sets the text with the listener's cursor reset suppressed, refreshes the placeholder itself,
     * then ends browsing; browseLocalOutgoingHistory restores the cursor after calling this.
     */
    fun replaceText(text: String) {
        ignoreNextTextChange = true
        this.field_2382.method_1852(text)
        this.field_2382.method_1872(false)
        ignoreNextTextChange = false
        refreshTextState(text)
        localHistoryCursor = -1
    }

    /**
     * When field_22787.method_74188() is true, the arrow and page keys always browse outgoing
     * history and are consumed. Otherwise page keys scroll the preview by one full window and
     * Home/End jump to its ends, but only a key that actually moved the preview is consumed; every
     * other key goes to super.
     */
    override fun method_25404(keyInput: class_11908): Boolean {
        if (this.field_22787.method_74188()) {
            when (keyInput.method_74228()) {
                GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> {
                    browseLocalOutgoingHistory(1)
                    return true
                }

                GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> {
                    browseLocalOutgoingHistory(-1)
                    return true
                }
            }
        }

        when (keyInput.method_74228()) {
            // A positive delta raises previewScrollOffset, which shows older lines; PAGE_DOWN uses
            // the negative capacity to move back toward the newest.
            GLFW.GLFW_KEY_PAGE_UP -> if (scrollPreview(historyVisibleLineCapacity(ConfigHolder.config.compactMode))) return true
            GLFW.GLFW_KEY_PAGE_DOWN -> if (scrollPreview(-historyVisibleLineCapacity(ConfigHolder.config.compactMode))) return true
            GLFW.GLFW_KEY_HOME -> if (movePreviewToOldest()) return true
            GLFW.GLFW_KEY_END -> if (movePreviewToNewest()) return true
        }

        return super.method_25404(keyInput)
    }

    /**
     * Precedence: the suggestor gets the click first, then a left click on a drawn history line,
     * and only then the input field.
     */
    override fun method_25402(
        click: class_11909,
        doubleClick: Boolean,
    ): Boolean {
        if (chatSuggestor().method_23922(click)) {
            return true
        }
        if (click.method_74245() == GLFW.GLFW_MOUSE_BUTTON_LEFT && handleHistoryClick(click.comp_4798(), click.comp_4799())) {
            return true
        }
        return this.field_2382.method_25402(click, doubleClick)
    }

    override fun method_25401(
        mouseX: Double,
        mouseY: Double,
        horizontalAmount: Double,
        verticalAmount: Double,
    ): Boolean {
        // The suggestor gets the combined amount clamped to one step; a vertical 3.0 with
        // horizontal 0.0 becomes 1.0.
        val chatSuggestionScroll =
            (horizontalAmount + verticalAmount)
                .coerceIn(-1.0, 1.0)
        if (chatSuggestor().method_23921(chatSuggestionScroll)) {
            return true
        }
        // Only vertical movement over the preview scrolls it, by MOUSE_SCROLL_ENTRIES lines per
        // event whatever the amount; a positive amount moves toward older lines.
        if (verticalAmount != 0.0 && isMouseOverPreview(mouseX, mouseY)) {
            return scrollPreview(if (verticalAmount > 0.0) MOUSE_SCROLL_ENTRIES else -MOUSE_SCROLL_ENTRIES)
        }
        return false
    }

    /**
     * Uses the same "/" after trimStart test as the placeholder, badge colour and accent colour,
     * so all four switch modes together.
     */
    private fun modeLabel(): class_2561 =
        if (this.field_2382.method_1882().trimStart().startsWith("/")) {
            class_2561.method_43471("screen.custom_chat.mode.command")
        } else {
            class_2561.method_43471("screen.custom_chat.mode.message")
        }

    private fun refreshTextState(text: String) {
        val placeholderKey =
            if (text.trimStart().startsWith("/")) {
                "screen.custom_chat.placeholder.command"
            } else {
                "screen.custom_chat.placeholder.message"
            }
        this.field_2382.method_47404(class_2561.method_43471(placeholderKey))
    }

    /**
     * Passes the activation flag to the suggestor and then calls its method_23934, in that order.
     */
    private fun refreshCommandSuggestions(activateWindow: Boolean) {
        chatSuggestor().method_23933(activateWindow)
        chatSuggestor().method_23934()
    }

    /**
     * Example with three entries and the cursor at -1: the cursor becomes 3 and the field text is
     * saved as the draft, then -1 moves it to 2 and shows history[2]. Moving down from 3 stays at
     * 3 and shows the draft again, and moving up from 0 stays at 0.
     */
    private fun browseLocalOutgoingHistory(direction: Int) {
        val history = CustomChatSession.outgoingHistory()
        if (history.isEmpty()) {
            return
        }
        if (localHistoryCursor == -1) {
            localHistoryCursor = history.size
            localHistoryDraft = this.field_2382.method_1882()
        }
        localHistoryCursor = (localHistoryCursor + direction).coerceIn(0, history.size)
        val text =
            if (localHistoryCursor == history.size) {
                localHistoryDraft
            } else {
                history[localHistoryCursor]
            }
        // replaceText resets the cursor, so it is kept across the call for the next press.
        val cursor = localHistoryCursor
        replaceText(text)
        localHistoryCursor = cursor
    }

    /**
     * Returns true only when the offset changed, so a key that cannot scroll any further falls
     * through to super. Example: 20 lines and capacity 12 give maxOffset 8, so offset 6 + 12 is
     * clamped to 8.
     */
    private fun scrollPreview(entriesDelta: Int): Boolean {
        if (entriesDelta == 0) return false
        val compactMode = ConfigHolder.config.compactMode
        val visibleLimit = historyVisibleLineCapacity(compactMode)
        val totalLineCount = historyWrappedLineCount(compactMode)
        // Nothing to scroll when the preview is off, history is empty or no line fits.
        if (!ConfigHolder.config.showHistoryInCustomChat || totalLineCount == 0 || visibleLimit <= 0) {
            return false
        }
        // Sync first so lines that arrived since the last frame are counted before clamping to the
        // new maximum.
        syncPreviewScrollOffset(totalLineCount, CustomChatSession.timelineVersion(), visibleLimit)
        val maxOffset = maxPreviewScrollOffset(totalLineCount, visibleLimit)
        if (maxOffset == 0) {
            return false
        }
        val previous = previewScrollOffset
        previewScrollOffset = (previewScrollOffset + entriesDelta).coerceIn(0, maxOffset)
        return previewScrollOffset != previous
    }

    /**
     * The maximum offset puts the first wrapped line of the timeline at the top of the window.
     */
    private fun movePreviewToOldest(): Boolean {
        val compactMode = ConfigHolder.config.compactMode
        val visibleLimit = historyVisibleLineCapacity(compactMode)
        val totalLineCount = historyWrappedLineCount(compactMode)
        if (!ConfigHolder.config.showHistoryInCustomChat || totalLineCount == 0 || visibleLimit <= 0) {
            return false
        }
        syncPreviewScrollOffset(totalLineCount, CustomChatSession.timelineVersion(), visibleLimit)
        val previous = previewScrollOffset
        previewScrollOffset = maxPreviewScrollOffset(totalLineCount, visibleLimit)
        return previewScrollOffset != previous
    }

    /**
     * Needs no sync, because 0 is always a valid offset.
     */
    private fun movePreviewToNewest(): Boolean {
        if (previewScrollOffset == 0) return false
        previewScrollOffset = 0
        return true
    }

    /**
     * Recomputes the layout from the current config rather than using renderedHistoryLayout, so
     * wheel scrolling works from the screen geometry alone; the edges count as inside.
     */
    private fun isMouseOverPreview(
        mouseX: Double,
        mouseY: Double,
    ): Boolean {
        if (!ConfigHolder.config.showHistoryInCustomChat) {
            return false
        }
        val compactMode = ConfigHolder.config.compactMode
        val visibleEntryCount = historyVisibleLineCapacity(compactMode)
        if (visibleEntryCount == 0) {
            return false
        }
        val layout = layoutMetrics(visibleEntryCount, compactMode)
        return mouseX >= layout.panelLeft &&
            mouseX <= layout.panelRight &&
            mouseY >= layout.previewTop &&
            mouseY <= layout.previewBottom
    }

    /**
     * The title is drawn even when the content area has no height; in that case the record of
     * drawn lines is cleared so nothing can be hit.
     */
    private fun renderSessionPreview(
        context: class_332,
        layout: LayoutMetrics,
        previewEntries: List<class_5481>,
        compactMode: Boolean,
    ) {
        val lineStep = previewLineStep(compactMode)
        context.method_27535(
            this.field_22793,
            class_2561.method_43471("screen.custom_chat.session_title"),
            layout.panelLeft + PREVIEW_HORIZONTAL_PADDING,
            layout.previewTitleY,
            0xFFCBD5E1.toInt(),
        )
        if (layout.previewContentBottom <= layout.previewContentTop) {
            renderedHistoryLines = emptyList()
            renderedHistoryLayout = null
            return
        }
        // method_44379 and method_44380 bracket the line drawing with the content rectangle, inset
        // by 1 pixel from the panel sides.
        context.method_44379(
            layout.panelLeft + 1,
            layout.previewContentTop,
            layout.panelRight - 1,
            layout.previewContentBottom,
        )
        val renderedLines = mutableListOf<RenderedChatLine>()
        // Line i sits at previewContentTop + i * lineStep. A line whose full height would pass
        // previewContentBottom is skipped and not recorded, so it can never be hovered or clicked.
        previewEntries.forEachIndexed { index, orderedText ->
            val y = layout.previewContentTop + (index * lineStep)
            if (y + this.field_22793.field_2000 <= layout.previewContentBottom) {
                val x = layout.panelLeft + PREVIEW_HORIZONTAL_PADDING
                context.method_35720(this.field_22793, orderedText, x, y, 0xFFFFFFFF.toInt())
                renderedLines.add(RenderedChatLine(orderedText, x, y, this.field_22793.method_30880(orderedText)))
            }
        }
        context.method_44380()
        // Remembered so hover and click hit-testing match what was actually drawn.
        renderedHistoryLines = renderedLines
        renderedHistoryLayout = layout
    }

    /**
     * A tooltip is drawn only when the style under the mouse has a method_10969 value, the field
     * logHistoryClick reports as hasHoverEvent.
     */
    private fun drawHistoryHover(
        context: class_332,
        mouseX: Int,
        mouseY: Int,
    ) {
        val hit = historyHitAtPosition(mouseX.toDouble(), mouseY.toDouble()) ?: return
        if (hit.style.method_10969() != null) {
            context.method_51441(this.field_22793, hit.style, mouseX, mouseY)
        }
    }

    /**
     * Precedence: a class_10610 click event replaces the input with its value; any other click
     * event goes to class_408.method_71999; then, when field_22787.method_74187() is true,
     * insertion text is inserted; then a clicked nickname becomes a whisper command. Returning
     * false lets the click reach the field.
     */
    private fun handleHistoryClick(
        mouseX: Double,
        mouseY: Double,
    ): Boolean {
        val hit = historyHitAtPosition(mouseX, mouseY) ?: return false
        val style = hit.style
        if (ConfigHolder.config.debugHistoryClickStyles) {
            logHistoryClick(hit)
        }
        when (val clickEvent = style.method_10970()) {
            is class_2558.class_10610 -> {
                val command = clickEvent.comp_3507()
                replaceInputFromHistoryClick(command)
                return true
            }

            null -> Unit
            else -> {
                class_408.method_71999(clickEvent, this.field_22787, this)
                finishHistoryInputInteraction()
                return true
            }
        }

        val insertion = style.method_10955()
        if (this.field_22787.method_74187() && insertion != null) {
            insertInputFromHistoryClick(insertion)
            return true
        }

        if (ConfigHolder.config.enableNicknameWhisperSuggestions) {
            val nickname = nicknameAtClick(hit)
            if (nickname != null) {
                // The placeholder is matched case-sensitively; a template "/msg %player% " with
                // nickname Steve gives "/msg Steve ".
                val command = ConfigHolder.config.whisperCommandTemplate.replace("%player%", nickname, ignoreCase = false)
                replaceInputFromHistoryClick(command)
                return true
            }
        }

        return false
    }

    private fun replaceInputFromHistoryClick(text: String) {
        replaceText(text)
        finishHistoryInputInteraction()
    }

    /**
     * Inserts through method_25415 and then refreshes placeholder and suggestions explicitly,
     * ending any history browsing, as replaceText does.
     */
    private fun insertInputFromHistoryClick(text: String) {
        method_25415(text, false)
        this.field_2382.method_1872(false)
        val currentText = this.field_2382.method_1882()
        refreshTextState(currentText)
        refreshCommandSuggestions(this.field_2382.method_1882().trimStart().startsWith("/"))
        localHistoryCursor = -1
        finishHistoryInputInteraction()
    }

    /**
     * Stores the current field text in field_18973 and gives focus back to the field after a
     * history click changed the input.
     */
    private fun finishHistoryInputInteraction() {
        field_18973 = this.field_2382.method_1882()
        this.field_2382.method_25365(true)
    }

    /**
     * Logged only while debugHistoryClickStyles is on. Free text goes through sanitizeLogValue so
     * each click stays on one log line.
     */
    private fun logHistoryClick(hit: HistoryHit) {
        val clickEvent = hit.style.method_10970()
        logger.info(
            "Custom Chat history click style: segment='{}', hasClickEvent={}, clickEventType={}, clickEventValue='{}', hasHoverEvent={}, hasInsertion={}, insertion='{}'",
            sanitizeLogValue(hit.segmentText),
            clickEvent != null,
            clickEvent?.method_10845()?.method_15434().orEmpty(),
            clickEvent?.let(::clickEventValue).orEmpty(),
            hit.style.method_10969() != null,
            hit.style.method_10955() != null,
            sanitizeLogValue(hit.style.method_10955().orEmpty()),
        )
    }

    /**
     * Gives each click event subtype its single payload as a string. class_11506 joins comp_4378
     * and the optional comp_4379 with a space, and any other subtype falls back to toString.
     */
    private fun clickEventValue(clickEvent: class_2558): String =
        when (clickEvent) {
            is class_2558.class_10605 -> clickEvent.comp_3502().toString()
            is class_2558.class_10606 -> clickEvent.comp_3503()
            is class_2558.class_11506 ->
                buildString {
                    append(clickEvent.comp_4378())
                    clickEvent.comp_4379().map { it.toString() }.ifPresent { payload ->
                        append(' ')
                        append(payload)
                    }
                }

            is class_2558.class_10607 -> clickEvent.comp_3504()
            is class_2558.class_10608 -> clickEvent.comp_3505().toString()
            is class_2558.class_10609 -> clickEvent.comp_3506()
            is class_2558.class_11507 -> clickEvent.comp_4380().toString()
            is class_2558.class_10610 -> clickEvent.comp_3507()
            else -> clickEvent.toString()
        }

    /**
     * Newlines become spaces so the value cannot break the log line, and the result is capped at
     * 256 characters.
     */
    private fun sanitizeLogValue(value: String): String =
        value
            .replace('\n', ' ')
            .replace('\r', ' ')
            .take(256)

    /**
     * Example "[12:34] <Steve> hi": the timestamp ends at index 7, so prefixEnd is 8. The first
     * pattern's group covers 1..5 of the rest, which is 9..13 of the line. Clicking index 10
     * returns Steve, while clicking "hi" returns null.
     */
    private fun nicknameAtClick(hit: HistoryHit): String? {
        val timestampMatch = TIMESTAMP_PREFIX_REGEX.find(hit.lineText)
        val prefixEnd = if (timestampMatch != null && timestampMatch.range.first == 0) timestampMatch.range.last + 1 else 0
        val prefixText = hit.lineText.substring(prefixEnd)
        // Patterns are tried in list order, and each must match at the very start of the text
        // after the timestamp.
        for (pattern in NICKNAME_PATTERNS) {
            val match = pattern.find(prefixText)
            if (match == null || match.range.first != 0) continue
            val group = match.groups[1] ?: continue
            val start = prefixEnd + group.range.first
            val end = prefixEnd + group.range.last
            if (hit.charIndex in start..end) {
                return group.value
            }
        }
        return null
    }

    /**
     * Works only on what renderSessionPreview recorded. The 1-pixel horizontal inset matches the
     * drawing rectangle, and the first recorded line containing the point wins.
     */
    private fun historyHitAtPosition(
        mouseX: Double,
        mouseY: Double,
    ): HistoryHit? {
        val layout = renderedHistoryLayout ?: return null
        if (mouseX < layout.panelLeft + 1 || mouseX > layout.panelRight - 1) return null
        if (mouseY < layout.previewContentTop || mouseY > layout.previewContentBottom) return null
        for (line in renderedHistoryLines) {
            val hit = hitAtLinePosition(line, mouseX.toInt(), mouseY.toInt())
            if (hit != null) {
                return hit
            }
        }
        return null
    }

    private fun hitAtLinePosition(
        line: RenderedChatLine,
        mouseX: Int,
        mouseY: Int,
    ): HistoryHit? {
        // Vertical bounds are half-open over one font line height, and horizontal bounds span the
        // width measured when the line was drawn.
        if (mouseY < line.y || mouseY >= line.y + this.field_22793.field_2000) return null
        if (mouseX < line.x || mouseX >= line.x + line.width) return null
        val localX = mouseX - line.x
        val layout = lineTextLayout(line.orderedText)
        // A run and a character must both cover localX; the character's index is what
        // nicknameAtClick compares with regex group ranges.
        val run = layout.runs.firstOrNull { localX >= it.startX && localX < it.endX } ?: return null
        val char = layout.chars.firstOrNull { localX >= it.startX && localX < it.endX } ?: return null
        return HistoryHit(
            style = run.style,
            segmentText = run.text,
            lineText = layout.text,
            charIndex = char.charIndex,
        )
    }

    // Splits an ordered line into same-style runs and per-character spans, both in pixel offsets.
    private fun lineTextLayout(orderedText: class_5481): LineTextLayout {
        // Each code point is measured on its own with its style, and widths are summed into x
        // offsets. Runs break wherever the style is not equal to the previous one.
        val runs = mutableListOf<StyledTextRun>()
        val chars = mutableListOf<StyledTextChar>()
        val lineText = StringBuilder()
        var currentStyle: class_2583? = null
        val currentText = StringBuilder()
        var currentRunStartX = 0
        var currentWidth = 0

        // Does nothing before the first character (style still null) or when the current run is
        // empty.
        fun flushRun() {
            val style = currentStyle ?: return
            if (currentText.isEmpty()) return
            runs.add(
                StyledTextRun(
                    style = style,
                    text = currentText.toString(),
                    startX = currentRunStartX,
                    endX = currentWidth,
                ),
            )
            currentText.clear()
        }

        orderedText.accept { index, style, codePoint ->
            val text = String(Character.toChars(codePoint))
            // Every character gets at least 1 pixel, so none has an empty span that could never be
            // hit.
            val width = max(1, this.field_22793.method_30880(class_5481.method_30741(codePoint, style)))
            val charIndex = lineText.length
            if (currentStyle != style) {
                flushRun()
                currentStyle = style
                currentRunStartX = currentWidth
            }
            currentText.append(text)
            lineText.append(text)
            chars.add(
                StyledTextChar(
                    startX = currentWidth,
                    endX = currentWidth + width,
                    charIndex = charIndex,
                ),
            )
            currentWidth += width
            // Returning true keeps the visitor going through the whole line.
            true
        }
        // Emits the last run, which no later style change would flush.
        flushRun()
        return LineTextLayout(
            text = lineText.toString(),
            runs = runs,
            chars = chars,
        )
    }

    /**
     * The badge is 12 pixels tall and its text width plus 10 pixels wide, with the text inset 5
     * right and 2 down. The returned value is its right edge.
     */
    private fun renderModeBadge(
        context: class_332,
        layout: LayoutMetrics,
    ): Int {
        val badgeText = modeLabel()
        val badgeWidth = this.field_22793.method_27525(badgeText) + 10
        val badgeX = layout.panelLeft + PANEL_HORIZONTAL_PADDING
        val badgeY = layout.headerTextY - 1
        context.method_25294(
            badgeX,
            badgeY,
            badgeX + badgeWidth,
            badgeY + 12,
            badgeBackgroundColor(),
        )
        context.method_73198(badgeX, badgeY, badgeWidth, 12, BADGE_BORDER_COLOR)
        context.method_51439(this.field_22793, badgeText, badgeX + 5, badgeY + 2, 0xFF0F172A.toInt(), false)
        return badgeX + badgeWidth
    }

    /**
     * The hint fits between the badge's right edge plus 10 and the right padding. Below 64 pixels
     * it is omitted; otherwise it is clipped to that width and right-aligned.
     */
    private fun renderHints(
        context: class_332,
        layout: LayoutMetrics,
        badgeRight: Int,
    ) {
        if (!ConfigHolder.config.showHelpText) return

        val maxWidth = layout.panelRight - PANEL_HORIZONTAL_PADDING - badgeRight - 10
        if (maxWidth < 64) return

        val fullHint = class_2561.method_43471("screen.custom_chat.hint").string
        val clippedHint = this.field_22793.method_27523(fullHint, maxWidth)
        val hintX = layout.panelRight - PANEL_HORIZONTAL_PADDING - this.field_22793.method_1727(clippedHint)
        val hintY = layout.headerTextY + 1
        context.method_51433(this.field_22793, clippedHint, hintX, hintY, 0xFF94A3B8.toInt(), false)
    }

    /**
     * The field's geometry does not depend on the preview, so 0 entries is enough here.
     */
    private fun applyTextFieldLayout() {
        val layout = layoutMetrics(0, ConfigHolder.config.compactMode)
        this.field_2382.method_55444(layout.fieldWidth, CHAT_FIELD_HEIGHT, layout.fieldX, layout.fieldY)
    }

    /**
     * The input section is anchored PANEL_MARGIN above the screen bottom and the preview stacks
     * above it. Example, height 240 with help text: inputBottom 232, inputTop 190, inputDividerY
     * 207, fieldBoxTop max(228 - 16, 211) = 212, previewBottom 185, sectionDividerTop 185 + (5 -
     * 2) / 2 = 186.
     */
    private fun layoutMetrics(
        entryCount: Int,
        compactMode: Boolean,
    ): LayoutMetrics {
        val config = ConfigHolder.config
        val panelWidth = panelWidth()
        val panelLeft = PANEL_MARGIN
        val panelRight = panelLeft + panelWidth

        val inputBottom = this.field_22790 - PANEL_MARGIN
        val inputTop = inputBottom - inputPanelHeight()
        val inputDividerY = inputTop + inputHeaderHeight(config.showHelpText)
        val fieldBoxLeft = panelLeft + PANEL_HORIZONTAL_PADDING - FIELD_BOX_SIDE_INSET
        val fieldBoxRight = panelRight - PANEL_HORIZONTAL_PADDING + FIELD_BOX_SIDE_INSET
        val fieldBoxBottom = inputBottom - FIELD_BOX_SIDE_INSET
        val fieldBoxTop = (fieldBoxBottom - fieldBoxHeight()).coerceAtLeast(inputDividerY + 4)
        val fieldX = fieldBoxLeft + FIELD_BOX_HORIZONTAL_PADDING
        val fieldWidth = fieldBoxRight - fieldBoxLeft - (FIELD_BOX_HORIZONTAL_PADDING * 2)
        val fieldY = fieldBoxTop + FIELD_BOX_VERTICAL_PADDING

        val previewBottom = inputTop - PANEL_GAP
        val previewHeight = previewHeight(entryCount, compactMode)
        // With entries, the preview top is capped at PANEL_MARGIN, so on a short screen the
        // preview shrinks rather than going off-screen.
        val previewTop = if (entryCount == 0) previewBottom else (previewBottom - previewHeight).coerceAtLeast(PANEL_MARGIN)
        val panelTop = if (entryCount == 0) inputTop else previewTop
        val sectionDividerTop =
            if (entryCount == 0) {
                inputTop
            } else {
                previewBottom + ((inputTop - previewBottom - DIVIDER_TEXTURE_HEIGHT) / 2)
            }
        return LayoutMetrics(
            panelLeft = panelLeft,
            panelRight = panelRight,
            panelWidth = panelWidth,
            panelTop = panelTop,
            inputTop = inputTop,
            inputBottom = inputBottom,
            inputDividerY = inputDividerY,
            sectionDividerTop = sectionDividerTop,
            headerTextY = inputTop + INPUT_TOP_PADDING,
            fieldBoxLeft = fieldBoxLeft,
            fieldBoxTop = fieldBoxTop,
            fieldBoxRight = fieldBoxRight,
            fieldBoxBottom = fieldBoxBottom,
            fieldX = fieldX,
            fieldY = fieldY,
            fieldWidth = fieldWidth,
            previewTop = previewTop,
            previewBottom = previewBottom,
            previewTitleY = previewTop + PREVIEW_TOP_PADDING,
            previewContentTop = previewTop + PREVIEW_TOP_PADDING + this.field_22793.field_2000 + PREVIEW_TITLE_GAP,
            previewContentBottom = previewBottom - PREVIEW_BOTTOM_PADDING,
        )
    }

    /**
     * Follows the chat width from field_22787's options (converted by class_338.method_1806) plus
     * 10, kept within min and max. Example, width 854: usable 838, bounds 240..400. At width 200
     * usable is max(184, 160) = 184, so the panel is always 184.
     */
    private fun panelWidth(): Int {
        val usableWidth = (this.field_22789 - (PANEL_MARGIN * 2)).coerceAtLeast(MIN_PANEL_WIDTH * 2 / 3)
        val minWidth = min(MIN_PANEL_WIDTH, usableWidth)
        val maxWidth =
            min(
                min(MAX_PANEL_WIDTH, (usableWidth * MAX_PANEL_WIDTH_RATIO).toInt().coerceAtLeast(minWidth)),
                usableWidth,
            )
        // When any link in the chain is null, maxWidth is used.
        val minecraftChatWidth =
            this.field_22787
                ?.field_1690
                ?.method_42556()
                ?.method_41753()
                ?.let(class_338::method_1806)
                ?: maxWidth
        return (minecraftChatWidth + PANEL_WIDTH_BUFFER).coerceIn(minWidth, maxWidth)
    }

    /**
     * Title row plus the first line at full height and each further line at lineStep. Example with
     * line height 9, normal mode and 12 entries: body 9 + 11 * 12 = 141, total 6 + 9 + 5 + 141 + 7
     * = 168.
     */
    private fun previewHeight(
        entryCount: Int,
        compactMode: Boolean,
    ): Int {
        if (entryCount == 0) return 0
        val lineStep = previewLineStep(compactMode)
        val previewBodyHeight = this.field_22793.field_2000 + (lineStep * (entryCount - 1).coerceAtLeast(0))
        return PREVIEW_TOP_PADDING + this.field_22793.field_2000 + PREVIEW_TITLE_GAP + previewBodyHeight + PREVIEW_BOTTOM_PADDING
    }

    /**
     * Line spacing is the font height plus 1 pixel in compact mode or 3 otherwise; the same step
     * is used for layout, capacity and drawing.
     */
    private fun previewLineStep(compactMode: Boolean): Int = this.field_22793.field_2000 + if (compactMode) 1 else 3

    private fun inputPanelHeight(): Int = if (ConfigHolder.config.showHelpText) 42 else 40

    /**
     * Opacity becomes the alpha byte and replaces any alpha in rgb; 0.5 gives 127, or 0x7F.
     */
    private fun panelColor(
        opacity: Double,
        rgb: Int,
    ): Int = (opacity.coerceIn(0.0, 1.0) * 255).toInt().coerceIn(0, 255) shl 24 or (rgb and 0x00FFFFFF)

    private fun badgeBackgroundColor(): Int =
        if (this.field_2382.method_1882().trimStart().startsWith("/")) {
            0xFF93C5FD.toInt()
        } else {
            0xFFFDE68A.toInt()
        }

    private fun modeAccentColor(): Int =
        if (this.field_2382.method_1882().trimStart().startsWith("/")) {
            0x668BB8FF
        } else {
            0x66FDE68A
        }

    private fun inputHeaderHeight(showHelpText: Boolean): Int = if (showHelpText) 17 else 15

    private fun fieldBoxHeight(): Int = CHAT_FIELD_HEIGHT + (FIELD_BOX_VERTICAL_PADDING * 2)

    /**
     * Starts at panelLeft + 8 and is 16 pixels narrower than the panel, so it ends 8 pixels before
     * panelRight; it is skipped when that width is not positive.
     */
    private fun renderSectionDivider(
        context: class_332,
        layout: LayoutMetrics,
    ) {
        val dividerX = layout.panelLeft + PANEL_HORIZONTAL_PADDING
        val dividerWidth = layout.panelWidth - (DIVIDER_HORIZONTAL_INSET * 2)
        if (dividerWidth <= 0) return
        context.method_25302(
            class_10799.field_56883,
            CHAT_DIVIDER_TEXTURE,
            dividerX,
            layout.sectionDividerTop,
            0.0f,
            0.0f,
            dividerWidth,
            DIVIDER_TEXTURE_HEIGHT,
            DIVIDER_TEXTURE_WIDTH,
            DIVIDER_TEXTURE_HEIGHT,
            DIVIDER_TEXTURE_WIDTH,
            DIVIDER_TEXTURE_HEIGHT,
        )
    }

    // Nine-slice style border: corners drawn 1:1, edges stretched from the texture's middle strip.
    private fun renderPanelFrame(
        context: class_332,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
    ) {
        // Too small to hold two border widths; the interior sizes below would be zero or negative.
        if (width <= FRAME_BORDER_SIZE * 2 || height <= FRAME_BORDER_SIZE * 2) {
            return
        }

        val right = left + width
        val bottom = top + height
        val horizontalInteriorWidth = width - (FRAME_BORDER_SIZE * 2)
        val verticalInteriorHeight = height - (FRAME_BORDER_SIZE * 2)
        val rightTextureStart = FRAME_TEXTURE_SIZE - FRAME_BORDER_SIZE
        val bottomTextureStart = FRAME_TEXTURE_SIZE - FRAME_BORDER_SIZE
        // The length of the texture's middle strip (22 for a 24 texture with a 1 border); the name
        // notwithstanding, it is a size, not a position.
        val interiorTextureCenter = FRAME_TEXTURE_SIZE - (FRAME_BORDER_SIZE * 2)

        drawFrameSlice(context, left, top, FRAME_BORDER_SIZE, FRAME_BORDER_SIZE, 0.0f, 0.0f, FRAME_BORDER_SIZE, FRAME_BORDER_SIZE)
        drawFrameSlice(context, right - FRAME_BORDER_SIZE, top, FRAME_BORDER_SIZE, FRAME_BORDER_SIZE, rightTextureStart.toFloat(), 0.0f, FRAME_BORDER_SIZE, FRAME_BORDER_SIZE)
        drawFrameSlice(context, left, bottom - FRAME_BORDER_SIZE, FRAME_BORDER_SIZE, FRAME_BORDER_SIZE, 0.0f, bottomTextureStart.toFloat(), FRAME_BORDER_SIZE, FRAME_BORDER_SIZE)
        drawFrameSlice(
            context,
            right - FRAME_BORDER_SIZE,
            bottom - FRAME_BORDER_SIZE,
            FRAME_BORDER_SIZE,
            FRAME_BORDER_SIZE,
            rightTextureStart.toFloat(),
            bottomTextureStart.toFloat(),
            FRAME_BORDER_SIZE,
            FRAME_BORDER_SIZE,
        )

        if (horizontalInteriorWidth > 0) {
            drawFrameSlice(
                context,
                left + FRAME_BORDER_SIZE,
                top,
                horizontalInteriorWidth,
                FRAME_BORDER_SIZE,
                FRAME_BORDER_SIZE.toFloat(),
                0.0f,
                interiorTextureCenter,
                FRAME_BORDER_SIZE,
            )
            drawFrameSlice(
                context,
                left + FRAME_BORDER_SIZE,
                bottom - FRAME_BORDER_SIZE,
                horizontalInteriorWidth,
                FRAME_BORDER_SIZE,
                FRAME_BORDER_SIZE.toFloat(),
                bottomTextureStart.toFloat(),
                interiorTextureCenter,
                FRAME_BORDER_SIZE,
            )
        }

        if (verticalInteriorHeight > 0) {
            drawFrameSlice(
                context,
                left,
                top + FRAME_BORDER_SIZE,
                FRAME_BORDER_SIZE,
                verticalInteriorHeight,
                0.0f,
                FRAME_BORDER_SIZE.toFloat(),
                FRAME_BORDER_SIZE,
                interiorTextureCenter,
            )
            drawFrameSlice(
                context,
                right - FRAME_BORDER_SIZE,
                top + FRAME_BORDER_SIZE,
                FRAME_BORDER_SIZE,
                verticalInteriorHeight,
                rightTextureStart.toFloat(),
                FRAME_BORDER_SIZE.toFloat(),
                FRAME_BORDER_SIZE,
                interiorTextureCenter,
            )
        }
    }

    /**
     * Draws the region of regionWidth by regionHeight at (u, v) of the 24 by 24 frame texture into
     * a width by height box at (x, y).
     */
    private fun drawFrameSlice(
        context: class_332,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        u: Float,
        v: Float,
        regionWidth: Int,
        regionHeight: Int,
    ) {
        context.method_25302(
            class_10799.field_56883,
            CHAT_FRAME_TEXTURE,
            x,
            y,
            u,
            v,
            width,
            height,
            regionWidth,
            regionHeight,
            FRAME_TEXTURE_SIZE,
            FRAME_TEXTURE_SIZE,
        )
    }

    /**
     * The Kotlin cast throws ClassCastException unless ChatScreenAccessor has been applied to this
     * screen.
     */
    private fun chatSuggestor(): class_4717 = (this as ChatScreenAccessor).getCustomChatInputSuggestor()

    /**
     * With an empty timeline, scroll state is reset and a placeholder line is shown. Otherwise the
     * window ends previewScrollOffset lines before the newest; for example 20 lines, offset 3 and
     * limit 12 give subList(5, 17).
     */
    private fun visibleHistoryLines(
        layout: LayoutMetrics,
        compactMode: Boolean,
    ): List<class_5481> {
        val visibleLimit = historyVisibleLineCapacity(compactMode)
        val availableWidth = layout.panelWidth - (PREVIEW_HORIZONTAL_PADDING * 2)
        val timeline = CustomChatSession.timelineSnapshot()
        if (timeline.isEmpty() || visibleLimit <= 0) {
            previewScrollOffset = 0
            knownTimelineVersion = CustomChatSession.timelineVersion()
            knownHistoryLineCount = 0
            return emptyHistoryLines(availableWidth)
        }

        val renderLines = historyRenderLines(timeline, availableWidth)
        syncPreviewScrollOffset(renderLines.size, CustomChatSession.timelineVersion(), visibleLimit)
        val endExclusive = (renderLines.size - previewScrollOffset).coerceIn(0, renderLines.size)
        val startInclusive = (endExclusive - visibleLimit).coerceAtLeast(0)
        return renderLines.subList(startInclusive, endExclusive)
    }

    /**
     * Shows only the first wrapped line of the empty-history message, or class_5481.field_26385 if
     * wrapping returns nothing.
     */
    private fun emptyHistoryLines(availableWidth: Int): List<class_5481> =
        this.field_22793
            .method_1728(class_2561.method_43471("screen.custom_chat.empty_history"), availableWidth.coerceAtLeast(1))
            .take(1)
            .ifEmpty { listOf(class_5481.field_26385) }

    /**
     * Wraps the whole timeline just to count lines, using the same width the render path gets from
     * a layout at full capacity, so counts and drawn lines agree.
     */
    private fun historyWrappedLineCount(compactMode: Boolean): Int {
        val visibleLimit = historyVisibleLineCapacity(compactMode)
        if (visibleLimit <= 0) {
            return 0
        }
        val layout = layoutMetrics(visibleLimit, compactMode)
        val availableWidth = layout.panelWidth - (PREVIEW_HORIZONTAL_PADDING * 2)
        return historyRenderLines(CustomChatSession.timelineSnapshot(), availableWidth).size
    }

    /**
     * Each entry is passed through RankTooltipEnhancer for the current context, formatted with the
     * configured timestamp and highlight options, and wrapped. Each entry keeps at most 4 lines,
     * and an entry that wraps to nothing still takes one blank line.
     */
    private fun historyRenderLines(
        entries: List<ChatLogEntry>,
        availableWidth: Int,
    ): List<class_5481> {
        if (entries.isEmpty()) {
            return emptyList()
        }
        val config = ConfigHolder.config
        val player = this.field_22787.field_1724
        val playerName = player?.method_5477()?.string
        val currentContextId = LocalChatHistory.currentContextId()
        val safeAvailableWidth = availableWidth.coerceAtLeast(1)
        val renderLines = mutableListOf<class_5481>()
        for (entry in entries) {
            val displayEntry = entry.copy(text = RankTooltipEnhancer.enhance(entry.text, currentContextId))
            val previewText =
                LocalChatFormatter.buildPreviewText(
                    displayEntry,
                    showTimestamps = config.showTimestamps,
                    highlightLocally = config.localHighlighting,
                    localPlayerName = playerName,
                )
            val wrappedLines = this.field_22793.method_1728(previewText, safeAvailableWidth)
            if (wrappedLines.isEmpty()) {
                renderLines.add(class_5481.field_26385)
            } else {
                renderLines.addAll(wrappedLines.take(MAX_WRAPPED_LINES_PER_MESSAGE))
            }
        }
        return renderLines
    }

    /**
     * Example, height 240 with help text and line height 9: content height 177 - 6 - 9 - 5 - 7 =
     * 150. Normal mode gives 1 + 141 / 12 = 12, and compact gives 1 + 141 / 10 = 15, capped at 8.
     */
    private fun historyVisibleLineCapacity(compactMode: Boolean): Int {
        val lineStep = previewLineStep(compactMode)
        val inputBottom = this.field_22790 - PANEL_MARGIN
        val inputTop = inputBottom - inputPanelHeight()
        val previewBottom = inputTop - PANEL_GAP
        val availablePreviewHeight = previewBottom - PANEL_MARGIN
        val availableContentHeight = availablePreviewHeight - PREVIEW_TOP_PADDING - this.field_22793.field_2000 - PREVIEW_TITLE_GAP - PREVIEW_BOTTOM_PADDING
        if (availableContentHeight < this.field_22793.field_2000) {
            return 0
        }
        return (1 + (availableContentHeight - this.field_22793.field_2000) / lineStep)
            .coerceIn(1, if (compactMode) COMPACT_PREVIEW_ENTRY_LIMIT else PREVIEW_ENTRY_LIMIT)
    }

    // Keeps a scrolled-up view anchored on the same lines when new history arrives.
    private fun syncPreviewScrollOffset(
        totalLineCount: Int,
        timelineVersion: Long,
        visibleLimit: Int,
    ) {
        // Example: scrolled up by 5 when the count goes from 40 to 43 under a new version gives 8,
        // so the same lines stay in view. At offset 0 the view stays on the newest lines, and a
        // shrinking count adds nothing before the final clamp.
        val lineDelta = (totalLineCount - knownHistoryLineCount).coerceAtLeast(0)
        if (timelineVersion != knownTimelineVersion && previewScrollOffset > 0) {
            previewScrollOffset += lineDelta
        }
        knownTimelineVersion = timelineVersion
        knownHistoryLineCount = totalLineCount
        previewScrollOffset = previewScrollOffset.coerceIn(0, maxPreviewScrollOffset(totalLineCount, visibleLimit))
    }

    /**
     * Zero when everything fits or the capacity is not positive.
     */
    private fun maxPreviewScrollOffset(
        totalLineCount: Int,
        visibleLimit: Int,
    ): Int = if (visibleLimit <= 0) 0 else max(0, totalLineCount - visibleLimit)

    /**
     * Absolute screen pixel coordinates for one frame, built only by layoutMetrics.
     */
    private data class LayoutMetrics(
        val panelLeft: Int,
        val panelRight: Int,
        val panelWidth: Int,
        val panelTop: Int,
        val inputTop: Int,
        val inputBottom: Int,
        val inputDividerY: Int,
        val sectionDividerTop: Int,
        val headerTextY: Int,
        val fieldBoxLeft: Int,
        val fieldBoxTop: Int,
        val fieldBoxRight: Int,
        val fieldBoxBottom: Int,
        val fieldX: Int,
        val fieldY: Int,
        val fieldWidth: Int,
        val previewTop: Int,
        val previewBottom: Int,
        val previewTitleY: Int,
        val previewContentTop: Int,
        val previewContentBottom: Int,
    )

    /**
     * A drawn line with its screen position and the width measured when it was drawn.
     */
    private data class RenderedChatLine(
        val orderedText: class_5481,
        val x: Int,
        val y: Int,
        val width: Int,
    )

    /**
     * The style and run text under the mouse, plus the full line text and the index of the hit
     * character in it.
     */
    private data class HistoryHit(
        val style: class_2583,
        val segmentText: String,
        val lineText: String,
        val charIndex: Int,
    )

    /**
     * A stretch of characters with an equal style, with x offsets relative to the line start.
     */
    private data class StyledTextRun(
        val style: class_2583,
        val text: String,
        val startX: Int,
        val endX: Int,
    )

    /**
     * One character's x span in pixels and its position in LineTextLayout.text.
     */
    private data class StyledTextChar(
        val startX: Int,
        val endX: Int,
        val charIndex: Int,
    )

    /**
     * The runs and chars lists cover the same line, in drawing order.
     */
    private data class LineTextLayout(
        val text: String,
        val runs: List<StyledTextRun>,
        val chars: List<StyledTextChar>,
    )

    private companion object {
        const val PANEL_MARGIN = 8
        const val PANEL_GAP = 5
        const val PANEL_HORIZONTAL_PADDING = 8
        const val PANEL_WIDTH_BUFFER = 10
        const val MIN_PANEL_WIDTH = 240
        const val MAX_PANEL_WIDTH = 400
        // The panel never exceeds half the usable width, unless that would be below the minimum.
        const val MAX_PANEL_WIDTH_RATIO = 0.50f
        const val PREVIEW_HORIZONTAL_PADDING = 8
        const val PREVIEW_TOP_PADDING = 6
        const val PREVIEW_TITLE_GAP = 5
        const val PREVIEW_BOTTOM_PADDING = 7
        const val INPUT_TOP_PADDING = 5
        const val INPUT_BOTTOM_PADDING = 4
        const val INPUT_SECTION_GAP = 4
        const val FIELD_BOX_SIDE_INSET = 4
        const val FIELD_BOX_HORIZONTAL_PADDING = 4
        const val FIELD_BOX_VERTICAL_PADDING = 2
        const val CHAT_FIELD_HEIGHT = 12
        const val FIELD_BACKGROUND_OPACITY_BOOST = 0.14
        const val BADGE_BORDER_COLOR = 0x33364756
        const val PANEL_BACKGROUND_COLOR = 0x000F172A
        const val PREVIEW_BACKGROUND_COLOR = 0x000B1220
        const val INPUT_BACKGROUND_COLOR = 0x00111827
        const val FIELD_BACKGROUND_COLOR = 0x00020617
        const val FRAME_TEXTURE_SIZE = 24
        const val FRAME_BORDER_SIZE = 1
        const val DIVIDER_TEXTURE_WIDTH = 16
        const val DIVIDER_TEXTURE_HEIGHT = 2
        const val DIVIDER_HORIZONTAL_INSET = 8
        // Wrapped lines moved per mouse wheel event over the preview.
        const val MOUSE_SCROLL_ENTRIES = 3
        // Upper bounds on the number of visible preview lines in normal and compact mode.
        const val PREVIEW_ENTRY_LIMIT = 12
        const val COMPACT_PREVIEW_ENTRY_LIMIT = 8
        // Cap on wrapped lines per history entry in the preview.
        const val MAX_WRAPPED_LINES_PER_MESSAGE = 4
        val logger = LoggerFactory.getLogger("Custom Chat")
        // A leading "[hh:mm]" with following whitespace, skipped before nickname patterns are
        // tried.
        val TIMESTAMP_PREFIX_REGEX = Regex("^\\[\\d{2}:\\d{2}]\\s+")
        // Nicknames of 3 to 16 letters, digits or underscores, in four line shapes: in angle
        // brackets, followed by the character U+00BB, after bracketed tags with a colon, or plain
        // with a colon. The name is always group 1.
        val NICKNAME_PATTERNS: List<Regex> =
            listOf(
                Regex("^<([A-Za-z0-9_]{3,16})>\\s+"),
                Regex("^([A-Za-z0-9_]{3,16})\\s+\\u00BB\\s+"),
                Regex("^(?:\\[[^\\]\\r\\n]{1,32}]\\s*)+([A-Za-z0-9_]{3,16}):\\s+"),
                Regex("^([A-Za-z0-9_]{3,16}):\\s+"),
            )
        val CHAT_FRAME_TEXTURE: class_2960 =
            class_2960.method_60655("custom-chat", "textures/gui/chat/chat_frame.png")
        val CHAT_DIVIDER_TEXTURE: class_2960 =
            class_2960.method_60655("custom-chat", "textures/gui/chat/chat_divider.png")
    }
}
