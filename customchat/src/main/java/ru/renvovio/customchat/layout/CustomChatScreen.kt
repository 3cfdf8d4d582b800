package ru.renvovio.customchat.layout

import net.minecraft.class_10799
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_12225
import net.minecraft.class_156
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_338
import net.minecraft.class_408
import net.minecraft.class_4185
import net.minecraft.class_4717
import net.minecraft.class_5481
import net.minecraft.class_7919
import org.lwjgl.glfw.GLFW
import org.slf4j.LoggerFactory
import ru.renvovio.customchat.client.config.ChatInputStyle
import ru.renvovio.customchat.client.config.ConfigHolder
import ru.renvovio.customchat.client.config.ConfigScreenFactory
import ru.renvovio.customchat.client.config.RankTooltipsConfigManager
import ru.renvovio.customchat.mixin.client.ChatInputSuggestorAccessor
import ru.renvovio.customchat.mixin.client.ChatScreenAccessor
import kotlin.math.max

/**
 * Custom chat screen that renders history preview and command input above the vanilla chat surface.
 * Custom chat экран с превью истории и полем ввода поверх штатного чата.
 */
class CustomChatScreen(
    initialChatText: String = "",
) : class_408(initialChatText, false) {
    /**
     * -1 means no history navigation is active. Otherwise this indexes
     * ChatManager.outgoingHistory, and history.size stands for the saved draft.
     */
    private var localHistoryCursor = -1
    private var localHistoryDraft = ""
    private var ignoreNextTextChange = false

    /**
     * This counts lines back from the newest history line. 0 follows the live tail.
     */
    private var previewScrollOffset = 0
    private var knownTimelineVersion = 0L
    private var knownHistoryLineCount = 0

    /**
     * Hit testing uses exactly these lines and this layout. Both are cleared whenever history is
     * not drawn.
     */
    private var renderedHistoryLines = emptyList<RenderedChatLine>()
    private var renderedHistoryLayout: LayoutMetrics? = null
    private var historyPreviewCache: HistoryPreviewCache? = null
    private var quickActionWidgets = emptyMap<QuickAction, QuickActionButton>()
    /**
     * This stays empty until updateCommandSuggestionBounds records a popup. Empty bounds disable
     * the popup hit target.
     */
    private var commandSuggestionBounds = UiRect.empty
    private var commandSuggestionMaxRows = MAX_COMMAND_SUGGESTION_ROWS
    private val uiRuntime = LayoutRenderer()
    private val layoutEngine = ChatLayoutCalculator()
    private val eventDispatcher = HitTester()
    private val styledTextLayoutEngine by lazy {
        StyledTextLayoutEngine(field_22793)
    }
    private val styledTextLayoutCache = TextLayoutCache(MAX_STYLED_TEXT_CACHE_ENTRIES)
    private var layoutCacheKey: LayoutCacheKey? = null
    private var cachedLayout: LayoutMetrics? = null

    /**
     * Builds the custom chat screen.
     * Создаёт custom chat экран.
     */

    override fun method_25426() {
        super.method_25426()
        uiRuntime.reset()
        // Each call replaces quickActionWidgets. Buttons have zero size until
        // updateQuickActionBounds assigns regions.
        createQuickActions()
        field_2382.method_1858(false)
        field_2382.method_71503(true)
        // The field is placed from a layout without preview lines, and the suggestion row limit is
        // recomputed there.
        updateInputField()
        // The callback receives the new text. localHistoryCursor is reset unless
        // ignoreNextTextChange is set, which replaceText does around its own edits.
        field_2382.method_1863 { text ->
            if (!ignoreNextTextChange) {
                localHistoryCursor = -1
            }
            refreshCommandSuggestions(showSuggestions = true)
            field_62013 = false
            updatePlaceholder(text)
        }
        method_48265(field_2382)
        field_2382.method_25365(true)
        updatePlaceholder(field_2382.method_1882())
        // On open, suggestions are shown only when the initial text starts with "/" after leading
        // whitespace.
        refreshCommandSuggestions(showSuggestions = field_2382.method_1882().trimStart().startsWith("/"))
    }

    /**
     * Renders custom chat panels, history preview and header decorations.
     * Рисует панели custom chat, историю и декорации заголовка.
     */

    override fun method_25420(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        val config = ConfigHolder.config
        val compactMode = config.compactMode
        val previewLineCount = maxPreviewLines(compactMode)
        val historyVisible = config.showHistoryInCustomChat && previewLineCount > 0
        // Hidden history requests a layout with 0 preview lines.
        val layout = layoutFor(if (historyVisible) previewLineCount else 0, compactMode)
        // Storing the snapshot lets currentSnapshot reuse this frame's layout for click hit
        // testing.
        uiRuntime.layoutSnapshot = layout.snapshot
        val historyLines = if (historyVisible) visibleHistoryLines(layout, compactMode) else emptyList()
        // Quick action bounds are synced before drawing, so the help text below reads this frame's
        // button positions.
        updateQuickActionBounds(layout.snapshot)
        // Clearing the rendered lines when history is hidden stops clicks from hitting lines left
        // from an earlier frame.
        if (!historyVisible) {
            renderedHistoryLines = emptyList()
            renderedHistoryLayout = null
        }
        uiRuntime.renderQueue.enqueue(ElementLayer.BACKGROUND) {
            drawTexturedBox(
                graphics = graphics,
                texture = CHAT_PANEL_BACKGROUND_TEXTURE,
                left = layout.panelLeft,
                top = layout.panelTop,
                right = layout.panelRight,
                bottom = layout.inputBottom,
                tint = withOpacity(config.backgroundOpacity, PANEL_BACKGROUND_COLOR),
                textureWidth = CHAT_PANEL_BACKGROUND_TEXTURE_SIZE,
                textureHeight = CHAT_PANEL_BACKGROUND_TEXTURE_SIZE,
            )
            if (historyVisible) {
                drawTexturedBox(
                    graphics = graphics,
                    texture = PREVIEW_PANEL_BACKGROUND_TEXTURE,
                    left = layout.panelLeft,
                    top = layout.previewTop,
                    right = layout.panelRight,
                    bottom = layout.previewBottom,
                    tint = withOpacity(config.backgroundOpacity, PREVIEW_BACKGROUND_COLOR),
                    textureWidth = CHAT_PANEL_BACKGROUND_TEXTURE_SIZE,
                    textureHeight = CHAT_PANEL_BACKGROUND_TEXTURE_SIZE,
                )
            }
            drawTexturedBox(
                graphics = graphics,
                texture = CHAT_PANEL_BACKGROUND_TEXTURE,
                left = layout.panelLeft,
                top = layout.inputTop,
                right = layout.panelRight,
                bottom = layout.inputBottom,
                tint = withOpacity(config.backgroundOpacity, INPUT_BACKGROUND_COLOR),
                textureWidth = CHAT_PANEL_BACKGROUND_TEXTURE_SIZE,
                textureHeight = CHAT_PANEL_BACKGROUND_TEXTURE_SIZE,
            )
        }
        if (historyVisible) {
            uiRuntime.renderQueue.enqueue(ElementLayer.HISTORY) {
                renderHistoryPreview(graphics, layout, historyLines, compactMode)
            }
        }
        uiRuntime.renderQueue.enqueue(ElementLayer.DECORATION) {
            if (historyVisible) {
                drawDivider(graphics, layout)
            }
            drawPanelFrame(
                ctx = graphics,
                x = layout.panelLeft,
                y = layout.panelTop,
                width = layout.panelWidth,
                height = layout.inputBottom - layout.panelTop,
            )
            drawTexturedBox(
                graphics = graphics,
                texture = INPUT_FIELD_BACKGROUND_TEXTURE,
                left = layout.fieldBoxLeft,
                top = layout.fieldBoxTop,
                right = layout.fieldBoxRight,
                bottom = layout.fieldBoxBottom,
                tint = withOpacity(
                    opacity = (config.backgroundOpacity + FIELD_BACKGROUND_OPACITY_BOOST).coerceAtMost(1.0),
                    rgb = FIELD_BACKGROUND_COLOR,
                ),
                textureWidth = INPUT_FIELD_BACKGROUND_TEXTURE_WIDTH,
                textureHeight = INPUT_FIELD_BACKGROUND_TEXTURE_HEIGHT,
            )
            graphics.method_73198(
                layout.fieldBoxLeft,
                layout.fieldBoxTop,
                layout.fieldBoxRight - layout.fieldBoxLeft,
                layout.fieldBoxBottom - layout.fieldBoxTop,
                inputBackgroundColor(),
            )

            // drawHeader returns the badge's right edge, which the help text must stay clear of.
            val headerEnd = drawHeader(graphics, layout)
            // This uses the smallest method_46426 among visible quick actions, the same value
            // quickActionBounds uses as left. It is null when none are visible.
            val helpLeft = quickActionWidgets.values
                .filter { it.field_22764 }
                .minOfOrNull { it.method_46426() }
            drawHelpText(graphics, layout, headerEnd, helpLeft)
        }
    }

    /**
     * Draws the custom chat screen in an explicit layer order.
     * Рисует custom chat экран с явным порядком слоёв.
     */
    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
        uiRuntime.render(context) {
            enqueue(ElementLayer.WIDGET) {
                field_2382.method_25394(context, mouseX, mouseY, deltaTicks)
            }
            enqueue(ElementLayer.WIDGET) {
                renderQuickActions(context, mouseX, mouseY, deltaTicks)
            }
            enqueue(ElementLayer.HUD) {
                TwitchHudRenderer.renderChatScreen(context)
            }
            enqueue(ElementLayer.POPUP) {
                commandSuggestor().method_23923(context, mouseX, mouseY)
            }
            enqueue(ElementLayer.HOVER) {
                // History hover tooltips are suppressed over the suggestion popup so they do not
                // cover it.
                if (!isOverCommandSuggestions(mouseX.toDouble(), mouseY.toDouble())) {
                    drawHistoryHitStyle(context, mouseX, mouseY)
                }
            }
            uiRuntime.debugStats.focusedComponent = when {
                field_2382.method_25370() -> CHAT_INPUT_FOCUS_ID
                else -> null
            }
            // flush returns the number of drawn components, which is added to the running total.
            uiRuntime.debugStats.renderedComponentCount = uiRuntime.debugStats.renderedComponentCount + flush()
        }
    }

    /**
     * Sends either a locally handled custom command or a remote Minecraft command/message.
     * Отправляет либо локально обрабатываемую команду, либо удалённую Minecraft-команду/сообщение.
     */

    override fun method_44056(chatText: String, addToHistory: Boolean) {
        // Text is normalized first. An empty result sends nothing and records nothing.
        val normalized = method_44054(chatText)
        if (normalized.isEmpty()) {
            return
        }

        // A command handled by CustomCommandHandler never reaches super. With addToHistory, it is
        // recorded in both the method_1743() history and ChatManager.
        if (CustomCommandHandler.sendCustomCommand(normalized)) {
            if (addToHistory) {
                field_22787.field_1705.method_1743().method_1803(normalized)
                ChatManager.recordOutgoing(normalized)
            }
            return
        }

        // super receives the normalized text, not the raw input.
        super.method_44056(normalized, addToHistory)
    }

    /**
     * Replaces the current chat input without polluting local history navigation.
     * Заменяет текущий ввод чата без искажения навигации по локальной истории.
     */
    fun replaceText(text: String) {
        // The flag covers only the two field_2382 calls. finally clears it even if one throws, so
        // later edits are not ignored.
        ignoreNextTextChange = true
        try {
            field_2382.method_1852(text)
            field_2382.method_1872(false)
        } finally {
            ignoreNextTextChange = false
        }
        updatePlaceholder(text)
        localHistoryCursor = -1
    }

    /**
     * Handles local history navigation and preview scrolling keys.
     * Обрабатывает навигацию по локальной истории и клавиши прокрутки превью.
     */

    override fun method_25404(input: class_11908): Boolean {
        // When field_22787.method_74188() is true, arrows and page keys move through sent history
        // and Home/End jump the preview. These keys are always consumed.
        if (field_22787.method_74188()) {
            when (input.method_74228()) {
                GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_DOWN -> {
                    navigateLocalHistory(1)
                    return true
                }

                GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_PAGE_UP -> {
                    navigateLocalHistory(-1)
                    return true
                }

                GLFW.GLFW_KEY_HOME -> {
                    scrollPreviewToOldest()
                    return true
                }

                GLFW.GLFW_KEY_END -> {
                    resetPreviewScroll()
                    return true
                }
            }
        }

        // Otherwise Page Up/Down scroll by one preview page, with positive deltas moving toward
        // older lines. A key that changes nothing falls through to super.
        when (input.method_74228()) {
            GLFW.GLFW_KEY_PAGE_UP -> {
                if (scrollPreview(maxPreviewLines(ConfigHolder.config.compactMode))) {
                    return true
                }
            }

            GLFW.GLFW_KEY_PAGE_DOWN -> {
                if (scrollPreview(-maxPreviewLines(ConfigHolder.config.compactMode))) {
                    return true
                }
            }
        }

        return super.method_25404(input)
    }

    /**
     * Routes mouse clicks through the shared UI event dispatcher.
     * Передаёт клики мыши через общий диспетчер UI-событий.
     */
    override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
        // Hit targets are rebuilt on every click from the latest snapshot, so their bounds follow
        // resizes and config changes.
        val snapshot = currentSnapshot()
        val targets = mutableListOf<UiHitTarget>()
        // History is clickable only after a preview layout was rendered. The target is inactive
        // while no lines were drawn.
        renderedHistoryLayout?.let { layout ->
            val previewBounds = layout.snapshot.findRegion("preview")
            val previewContent = layout.snapshot.findRegion("preview_content")
            if (previewBounds != null && previewContent != null) {
                targets += UiHitTarget(
                    id = HISTORY_TARGET_ID,
                    bounds = previewBounds,
                    clip = previewContent,
                    active = renderedHistoryLines.isNotEmpty(),
                    layer = UiLayer.STYLED_TEXT,
                ) { _, _, button ->
                    when (button) {
                        // Button 0 handles style actions. Button 1 opens the copy prompt only when
                        // field_22787.method_74187() is true. Other buttons return false.
                        0 -> handleHistoryClick(click.comp_4798(), click.comp_4799())
                        1 -> field_22787.method_74187() &&
                            copyHistoryLine(click.comp_4798(), click.comp_4799())
                        else -> false
                    }
                }
            }
        }
        val fieldBounds = snapshot.getRegion("field")
        targets += UiHitTarget(
            id = CHAT_INPUT_FOCUS_ID,
            bounds = fieldBounds,
            active = field_2382.field_22764 && field_2382.field_22763,
            layer = UiLayer.WIDGET,
        ) { _, _, button ->
            if (field_2382.method_25402(click, doubled)) {
                // A left click that field_2382 consumed also focuses it.
                if (button == 0) {
                    method_25395(field_2382)
                    method_25398(true)
                }
                true
            } else {
                false
            }
        }
        // Quick action targets carry QUICK_ACTION_INPUT_Z_ORDER, while the field target keeps the
        // default zIndex.
        quickActionWidgets.values.forEach { action ->
            targets += UiHitTarget(
                id = quickActionId(action.action),
                bounds = quickActionBounds(action),
                active = action.field_22764 && action.field_22763,
                layer = UiLayer.WIDGET,
                zIndex = QUICK_ACTION_INPUT_Z_ORDER,
            ) { _, _, _ ->
                action.method_25402(click, doubled)
            }
        }
        // The popup target exists only while commandSuggestor().method_53867() is true and bounds
        // were recorded. It is marked as a focus trap.
        if (commandSuggestor().method_53867() && !commandSuggestionBounds.isEmpty) {
            targets += UiHitTarget(
                id = COMMAND_SUGGESTIONS_TARGET_ID,
                bounds = commandSuggestionBounds,
                active = true,
                layer = UiLayer.POPUP,
                focusTrap = true,
            ) { _, _, _ ->
                commandSuggestor().method_23922(click)
            }
        }
        // A null dispatch result returns false without calling super.
        val result = eventDispatcher.dispatchMouseClick(
            mouseX = click.comp_4798(),
            mouseY = click.comp_4799(),
            button = click.method_74245(),
            targets = targets,
        ) ?: return false
        uiRuntime.debugStats.hoveredTarget = result.targetId
        return result.isConsumed
    }

    /**
     * Routes mouse scrolling through the shared UI event dispatcher.
     * Передаёт прокрутку мыши через общий диспетчер UI-событий.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // The suggestion popup receives at most ±1 per event, whatever the wheel step.
        val delta = (scrollX + scrollY).coerceIn(-1.0, 1.0)
        if (isOverCommandSuggestions(mouseX, mouseY) && commandSuggestor().method_23921(delta)) {
            return true
        }
        // Only vertical scrolling moves the preview, by MOUSE_SCROLL_ENTRIES (3) lines, with
        // positive values moving toward older lines. Elsewhere the method returns false without
        // calling super.
        if (scrollY != 0.0 && isOverPreview(mouseX, mouseY)) {
            return scrollPreview(if (scrollY > 0.0) MOUSE_SCROLL_ENTRIES else -MOUSE_SCROLL_ENTRIES)
        }
        return false
    }

    /**
     * Returns the customchat mode label for the current command or message mode.
     * Возвращает подпись customchat-режима для текущего командного или обычного сообщения.
     */
    private fun modeLabel(): class_2561 {
        val chatText = field_2382.method_1882()
        return if (chatText.trimStart().startsWith("/")) {
            class_2561.method_43471("screen.custom_chat.mode.command")
        } else {
            class_2561.method_43471("screen.custom_chat.mode.message")
        }
    }

    /**
     * Updates the input placeholder depending on command versus message mode.
     * Обновляет placeholder поля ввода в зависимости от режима команды или сообщения.
     */
    private fun updatePlaceholder(text: String) {
        val placeholderKey = if (text.trimStart().startsWith("/")) {
            "screen.custom_chat.placeholder.command"
        } else {
            "screen.custom_chat.placeholder.message"
        }
        field_2382.method_47404(class_2561.method_43471(placeholderKey))
    }

    /**
     * Recomputes the suggestion row limit and refreshes command suggestions.
     * Пересчитывает лимит строк подсказок и обновляет подсказки команд.
     */
    private fun refreshCommandSuggestions(showSuggestions: Boolean) {
        updateSuggestionMaxRows()
        commandSuggestor().method_23933(showSuggestions)
        commandSuggestor().method_23934()
    }

    /**
     * Returns the Y anchor used for command suggestion popup placement.
     * Возвращает Y-якорь popup-подсказок команд.
     */
    fun commandSuggestionsAnchorY(baseY: Int): Int {
        val layout = currentLayout()
        val anchorY = suggestionAnchorBaseY(layout, suggestionsBelowInput(layout))
        // Example: fieldBoxTop 300 and baseY 400 give an upper bound of 290. Anchors above 20 px
        // from the top are pushed down to 20.
        val maxAnchorY = baseY.coerceAtMost(layout.fieldBoxTop - COMMAND_SUGGESTION_INPUT_GAP)
        return anchorY.coerceIn(20, maxAnchorY)
    }

    /**
     * Chooses the command suggestion X anchor, preferring the right side when there is space.
     * Подбирает X-якорь подсказок команд, предпочитая правую сторону при достаточном месте.
     */
    fun commandSuggestionsAnchorX(baseX: Int, width: Int): Int {
        val layout = currentLayout()

        // Side placement applies only when the space above the panel is too small, that is when
        // panelTop - 8 - 14 < 36 (panelTop below 58). Otherwise baseX is kept.
        if (!suggestionsBelowInput(layout)) {
            return baseX
        }

        val rightSideX = layout.panelRight + COMMAND_SUGGESTION_SIDE_GAP
        // The right side is tried first. Example: panelRight 500 and width 120 give x 508, which
        // fits when 508 + 120 + 1 ≤ screen width - 8.
        if (rightSideX + width + COMMAND_SUGGESTION_WIDTH_EXTRA <= field_22789 - COMMAND_SUGGESTION_SIDE_GAP) {
            return rightSideX
        }

        // The left side is tried next. If neither side fits, baseX is used.
        val leftSideX = layout.panelLeft - COMMAND_SUGGESTION_SIDE_GAP - width
        return if (leftSideX >= COMMAND_SUGGESTION_SIDE_GAP) {
            leftSideX
        } else {
            baseX
        }
    }

    /**
     * Stores the rendered command suggestion bounds for hit testing.
     * Сохраняет отрисованные границы подсказок команд для hit testing.
     */
    fun updateCommandSuggestionBounds(x: Int, y: Int, width: Int, rowCount: Int) {
        // Rows are clamped to 0..commandSuggestionMaxRows, the same limit pushed to the suggestor.
        val rows = rowCount.coerceAtMost(commandSuggestionMaxRows).coerceAtLeast(0)
        commandSuggestionBounds =
            if (rows == 0 || width < 0) {
                UiRect.empty
            } else {
                // The popup extends upward from y. Example: x 100, y 200, width 150 and 3 rows
                // give left 99, top 161, width 151 and height 36, which is then intersected with
                // the screen.
                UiRect.of(
                    x = x - COMMAND_SUGGESTION_X_OFFSET,
                    y = y - COMMAND_SUGGESTION_Y_OFFSET - rows * COMMAND_SUGGESTION_ROW_HEIGHT,
                    width = width + COMMAND_SUGGESTION_WIDTH_EXTRA,
                    height = rows * COMMAND_SUGGESTION_ROW_HEIGHT,
                ).intersect(UiRect.of(0, 0, field_22789, field_22790))
            }
    }

    /**
     * Returns whether a mouse position is inside the current command suggestion popup.
     * Проверяет, находится ли позиция мыши внутри текущего popup с подсказками команд.
     */
    private fun isOverCommandSuggestions(mouseX: Double, mouseY: Double): Boolean =
        commandSuggestor().method_53867() && commandSuggestionBounds.containsPoint(mouseX, mouseY)

    /**
     * Cycles the local send history while keeping the original draft for down navigation.
     * Листает локальную историю отправки, сохраняя черновик для возврата вниз.
     */
    private fun navigateLocalHistory(direction: Int) {
        val history = ChatManager.outgoingHistory
        // With no sent history, the keys do nothing to the text.
        if (history.isEmpty()) {
            return
        }

        // Starting navigation saves the current text as the draft and puts the cursor one past the
        // newest entry.
        if (localHistoryCursor == -1) {
            localHistoryCursor = history.size
            localHistoryDraft = field_2382.method_1882()
        }

        // The cursor stays within 0..size, where size stands for the saved draft. Example with 3
        // entries: moving up from the draft selects index 2, and moving down from index 2 restores
        // the draft.
        localHistoryCursor = (localHistoryCursor + direction).coerceIn(0, history.size)
        val nextText = if (localHistoryCursor == history.size) localHistoryDraft else history[localHistoryCursor]
        // replaceText resets the cursor, so it is kept across the call for the next press.
        val cursor = localHistoryCursor
        replaceText(nextText)
        localHistoryCursor = cursor
    }

    /**
     * Scrolls visible preview lines and clamps the offset to the available log range.
     * Прокручивает видимые строки превью и ограничивает сдвиг доступным диапазоном лога.
     */
    private fun scrollPreview(delta: Int): Boolean {
        if (delta == 0) {
            return false
        }

        val config = ConfigHolder.config
        val compactMode = config.compactMode
        val previewLineCount = maxPreviewLines(compactMode)
        val historyLineCount = historyLineCount(compactMode)
        if (!config.showHistoryInCustomChat || historyLineCount == 0 || previewLineCount <= 0) {
            return false
        }

        // Clamping first accounts for lines added since the last frame, so the delta applies to
        // the current buffer.
        clampPreviewScroll(historyLineCount, ChatManager.lastUpdateMillis, previewLineCount)
        val maxOffset = maxScrollOffset(historyLineCount, previewLineCount)
        // When every line already fits, this returns false, so Page Up/Down can fall through to
        // super.
        if (maxOffset == 0) {
            return false
        }
        val nextOffset = (previewScrollOffset + delta).coerceIn(0, maxOffset)
        val changed = nextOffset != previewScrollOffset
        previewScrollOffset = nextOffset
        return changed
    }

    /**
     * Scrolls the preview to the oldest visible history window.
     * Прокручивает превью к самому старому видимому окну истории.
     */
    private fun scrollPreviewToOldest(): Boolean {
        val config = ConfigHolder.config
        val compactMode = config.compactMode
        val previewLineCount = maxPreviewLines(compactMode)
        val historyLineCount = historyLineCount(compactMode)
        if (!config.showHistoryInCustomChat || historyLineCount == 0 || previewLineCount <= 0) {
            return false
        }

        clampPreviewScroll(historyLineCount, ChatManager.lastUpdateMillis, previewLineCount)
        // The oldest window is the largest allowed offset.
        val nextOffset = maxScrollOffset(historyLineCount, previewLineCount)
        val changed = nextOffset != previewScrollOffset
        previewScrollOffset = nextOffset
        return changed
    }

    /**
     * Returns the preview to live tail mode.
     * Возвращает превью в режим следования за live tail.
     */
    private fun resetPreviewScroll(): Boolean {
        if (previewScrollOffset == 0) {
            return false
        }

        previewScrollOffset = 0
        return true
    }

    /**
     * Checks whether the cursor is inside the visible preview region.
     * Проверяет, находится ли курсор внутри видимой области превью.
     */
    private fun isOverPreview(mouseX: Double, mouseY: Double): Boolean {
        if (!ConfigHolder.config.showHistoryInCustomChat) {
            return false
        }
        val compactMode = ConfigHolder.config.compactMode
        val previewLineCount = maxPreviewLines(compactMode)
        if (previewLineCount <= 0) {
            return false
        }
        // This uses the layout for the full row count, which is the layout render draws while
        // history is shown.
        return layoutFor(previewLineCount, compactMode).snapshot.getRegion("preview")
            .containsPoint(mouseX, mouseY)
    }

    /**
     * Renders visible preview history lines and records styled-text hit targets.
     * Рисует видимые строки истории и сохраняет hit-targets для styled text.
     */
    private fun renderHistoryPreview(
        graphics: class_332,
        layout: LayoutMetrics,
        historyLines: List<HistoryRenderLine>,
        compactMode: Boolean,
    ) {
        val lineHeight = previewLineHeight(compactMode)
        graphics.method_27535(
            field_22793,
            class_2561.method_43471("screen.custom_chat.session_title"),
            layout.panelLeft + PREVIEW_HORIZONTAL_PADDING,
            layout.previewTitleY,
            0xFFCBD5E1.toInt(),
        )

        // With an empty content area, nothing is recorded, so clicks and hovers find no history
        // lines.
        if (layout.previewContentBottom <= layout.previewContentTop) {
            renderedHistoryLines = emptyList()
            renderedHistoryLayout = null
            return
        }

        val renderedLines = ArrayList<RenderedChatLine>()
        val textLeft = layout.panelLeft + PREVIEW_HORIZONTAL_PADDING
        val previewContent = layout.snapshot.getRegion("preview_content")
        // Text is drawn inside the preview_content scissor, so it cannot paint over the panel
        // edges.
        uiRuntime.scissorStack.withScissor(graphics, previewContent) {
            historyLines.forEachIndexed { index, line ->
                val textY = layout.previewContentTop + index * lineHeight
                // Rows whose text would cross the content bottom are skipped rather than clipped,
                // so only fully drawn rows become hit targets.
                if (textY + field_22793.field_2000 > layout.previewContentBottom) {
                    return@forEachIndexed
                }

                graphics.method_35720(field_22793, line.orderedText, textLeft, textY, -1)
                renderedLines += RenderedChatLine(
                    messageId = line.messageId,
                    layout = line.layout,
                    originalPlainText = line.originalPlainText,
                    x = textLeft,
                    y = textY,
                    width = line.layout.width,
                )
                uiRuntime.debugStats.renderedTextLineCount = uiRuntime.debugStats.renderedTextLineCount + 1
            }
        }
        // The recorded lines and layout are exactly what this frame drew. findHistoryHit reads
        // them instead of recomputing.
        renderedHistoryLines = renderedLines
        renderedHistoryLayout = layout

    }

    /**
     * Draws the hover event of the styled segment under the cursor.
     * Рисует hover event стилизованного сегмента под курсором.
     */
    private fun drawHistoryHitStyle(graphics: class_332, mouseX: Int, mouseY: Int) {
        val hit = findHistoryHit(mouseX.toDouble(), mouseY.toDouble()) ?: return
        // A target already recorded by a click or quick action is kept.
        if (uiRuntime.debugStats.hoveredTarget == null) {
            uiRuntime.debugStats.hoveredTarget = "styled_text"
        }
        // A tooltip is drawn only for styles with a method_10969 value, and drawing errors are
        // swallowed.
        if (hit.style.method_10969() != null) {
            runCatching {
                graphics.method_51441(field_22793, hit.style, mouseX, mouseY)
            }
        }
    }

    /**
     * Handles history clicks, supporting insertion, command events, and nickname whisper suggestions.
     * Обрабатывает клики по истории, поддерживая insertion, command events и подсказки шёпота по нику.
     */
    private fun handleHistoryClick(mouseX: Double, mouseY: Double): Boolean {
        val hit = findHistoryHit(mouseX, mouseY) ?: return false
        val style = hit.style
        if (ConfigHolder.config.debugHistoryClickStyles) {
            logHistoryClick(hit)
        }
        // Insertion text is used only when field_22787.method_74187() is true, and it takes
        // precedence over any click event.
        val insertion = style.method_10955()
        if (field_22787.method_74187() && insertion != null) {
            insertHistoryText(insertion)
            return true
        }

        val clickEvent = style.method_10970()
        // A class_2558.class_10610 event is not executed. Its comp_3507 value replaces the input
        // text instead.
        if (clickEvent is class_2558.class_10610) {
            val command = clickEvent.comp_3507()
            replaceTextAndRefresh(command)
            return true
        }

        // Any other click event counts as handled even when runClickEvent fails. The draft is
        // synced only after success.
        if (clickEvent != null) {
            if (runClickEvent(clickEvent)) {
                syncDraftToField()
            }
            return true
        }

        // The whisper template is tried last, only when no style action applied. %player% is
        // replaced by the nickname under the cursor.
        if (ConfigHolder.config.enableNicknameWhisperSuggestions) {
            val nickname = extractHistoryNickname(hit)
            if (nickname != null) {
                val commandTemplate = ConfigHolder.config.whisperCommandTemplate
                replaceTextAndRefresh(commandTemplate.replace("%player%", nickname))
                return true
            }
        }

        return false
    }

    /**
     * Opens confirmation UI for copying the clicked message text to clipboard.
     * Открывает подтверждение копирования текста кликнутого сообщения в clipboard.
     */
    private fun copyHistoryLine(mouseX: Double, mouseY: Double): Boolean {
        val hit = findHistoryHit(mouseX, mouseY) ?: return false
        val text = hit.originalPlainText
        // Blank or missing text opens nothing. This screen is passed to CopyPromptScreen as its
        // parent.
        if (!text.isNullOrBlank()) {
            field_22787.method_1507(CopyPromptScreen(this, text))
            return true
        }
        return false
    }

    /**
     * Inserts translated text into the current chat draft.
     * Вставляет переведённый текст в текущий черновик чата.
     */
    fun insertTextFromTranslation(translatedText: String) {
        // Blank translations leave the draft untouched.
        if (translatedText.isBlank()) {
            return
        }

        method_25415(translatedText, false)
        field_2382.method_1872(false)
        updatePlaceholder(field_2382.method_1882())
        refreshCommandSuggestions(showSuggestions = field_2382.method_1882().trimStart().startsWith("/"))
        localHistoryCursor = -1
        syncDraftToField()
    }

    /**
     * Replaces the text and immediately synchronizes draft state and suggestions.
     * Заменяет текст и сразу синхронизирует черновик и подсказки.
     */
    private fun replaceTextAndRefresh(text: String) {
        replaceText(text)
        syncDraftToField()
    }

    /**
     * Inserts clicked history text into the current chat draft.
     * Вставляет текст из кликнутой строки истории в текущий черновик чата.
     */
    private fun insertHistoryText(text: String) {
        method_25415(text, false)
        field_2382.method_1872(false)
        updatePlaceholder(field_2382.method_1882())
        refreshCommandSuggestions(showSuggestions = field_2382.method_1882().trimStart().startsWith("/"))
        localHistoryCursor = -1
        syncDraftToField()
    }

    /**
     * Keeps the draft snapshot aligned with the currently focused chat field.
     * Держит снимок черновика в соответствии с текущим полем ввода чата.
     */
    private fun syncDraftToField() {
        // field_18973 takes the current text before focus returns to field_2382.
        field_18973 = field_2382.method_1882()
        method_25395(field_2382)
        uiRuntime.debugStats.focusedComponent = CHAT_INPUT_FOCUS_ID
    }

    /**
     * Executes a Minecraft click event and reports whether it was handled safely.
     * Выполняет Minecraft click event и сообщает, был ли он обработан безопасно.
     */
    private fun runClickEvent(clickEvent: class_2558): Boolean {
        // Exceptions from method_71999 are caught and turned into false, so a failing click event
        // does not propagate out of the click handler.
        return runCatching {
            class_408.method_71999(clickEvent, field_22787, this)
        }.isSuccess
    }

    /**
     * Logs detailed style metadata for a clicked history segment when debug logging is enabled.
     * Логирует подробные style-метаданные кликнутого сегмента истории, если включён debug-логгинг.
     */
    private fun logHistoryClick(hit: HistoryHit) {
        val clickEvent = hit.style.method_10970()
        // Only ids, lengths, the click event type and presence flags are logged, never the message
        // or insertion text.
        logger.info(
            "Custom Chat history click style: messageId={}, charIndex={}, segmentLength={}, hasClickEvent={}, clickEventType={}, hasHoverEvent={}, hasInsertion={}, insertionLength={}",
            hit.messageId,
            hit.charIndex,
            hit.segmentText.length,
            clickEvent != null,
            clickEvent?.method_10845()?.method_15434().orEmpty(),
            hit.style.method_10969() != null,
            hit.style.method_10955() != null,
            hit.style.method_10955()?.length ?: 0,
        )
    }

    /**
     * Extracts a nickname from known chat formats so whisper templates can replace %player%.
     * Извлекает ник из известных chat-форматов, чтобы шаблоны шёпота могли заменить %player%.
     */
    private fun extractHistoryNickname(hit: HistoryHit): String? {
        // The timestamp prefix is removed only when it starts the line, and prefixEnd keeps
        // indexes relative to lineText. Example: in "[12:30] <Steve> hi" the prefix is 8
        // characters and the nickname group spans 1..5 in the remainder, so it spans 9..13 in
        // lineText.
        val prefixRange = TIMESTAMP_PREFIX_REGEX.find(hit.lineText)?.range?.takeIf { it.first == 0 }
        val prefixEnd = prefixRange?.last?.plus(1) ?: 0
        val withoutPrefix = hit.lineText.substring(prefixEnd)

        // Patterns are tried in order, and each must match at the start of the remainder. A match
        // whose nickname does not cover charIndex falls through to the next pattern.
        for (pattern in NICKNAME_PATTERNS) {
            val match = pattern.find(withoutPrefix) ?: continue
            if (match.range.first != 0) continue
            val nicknameGroup = match.groups[1] ?: continue
            val absoluteStart = prefixEnd + nicknameGroup.range.first
            val absoluteEnd = prefixEnd + nicknameGroup.range.last
            // range.last is inclusive, so the click must land on a nickname character itself.
            if (hit.charIndex in absoluteStart..absoluteEnd) {
                return nicknameGroup.value
            }
        }

        return null
    }

    /**
     * Finds the styled-text hit under the cursor using the currently rendered preview layouts.
     * Находит hit styled-text под курсором по текущим отрисованным preview layouts.
     */
    private fun findHistoryHit(mouseX: Double, mouseY: Double): HistoryHit? {
        val layout = renderedHistoryLayout ?: return null
        // Points outside preview_content are rejected first. Otherwise the first rendered line
        // containing the point wins.
        if (!layout.snapshot.getRegion("preview_content").containsPoint(mouseX, mouseY)) {
            return null
        }

        for (line in renderedHistoryLines) {
            val hit = hitTestLine(line, mouseX.toInt(), mouseY.toInt())
            if (hit != null) {
                return hit
            }
        }
        return null
    }

    /**
     * Performs x/y hit testing against a rendered history line.
     * Выполняет x/y hit testing против отрисованной строки истории.
     */
    private fun hitTestLine(line: RenderedChatLine, mouseX: Int, mouseY: Int): HistoryHit? {
        // The vertical hit spans one font height from line.y, and the horizontal hit spans the
        // laid-out width. localX is measured from the line start.
        if (mouseY < line.y || mouseY >= line.y + field_22793.field_2000) {
            return null
        }
        if (mouseX < line.x || mouseX >= line.x + line.width) {
            return null
        }

        val localX = mouseX - line.x
        val result = StyledTextHitTester.hitTest(line.layout, localX) ?: return null
        return HistoryHit(
            messageId = line.messageId,
            style = result.style,
            segmentText = result.segmentText,
            lineText = result.lineText,
            originalPlainText = line.originalPlainText,
            charIndex = result.charIndex,
        )
    }

    /**
     * Draws the custom chat mode badge in the preview header.
     * Рисует бейдж режима custom chat в заголовке превью.
     */
    private fun drawHeader(graphics: class_332, layout: LayoutMetrics): Int {
        val modeLabel = modeLabel()
        val labelWidth = field_22793.method_27525(modeLabel)
        val left = layout.panelLeft + PREVIEW_HORIZONTAL_PADDING
        val y = layout.headerTextY - 1
        // The badge is the label width plus 10 px wide and 12 px tall, with the text inset 5 px
        // and 2 px.
        val badgeWidth = labelWidth + 10

        graphics.method_25294(left, y, left + badgeWidth, y + 12, inputBorderColor())
        graphics.method_73198(left, y, badgeWidth, 12, BADGE_BORDER_COLOR)
        graphics.method_51439(field_22793, modeLabel, left + 5, y + 2, 0xFF0F172A.toInt(), false)

        return left + badgeWidth
    }

    /**
     * Renders the second header line and suppresses it when it would overlap the mode badge.
     * Рисует вторую строку заголовка и скрывает её, если она перекрывалась бы с бейджем режима.
     */
    private fun drawHelpText(graphics: class_332, layout: LayoutMetrics, headerEnd: Int, contentRight: Int?) {
        if (!ConfigHolder.config.showHelpText) {
            return
        }

        // The right boundary lies 6 px left of the leftmost visible quick action, or of the padded
        // panel edge when none is visible.
        val rightBoundary = (contentRight ?: (layout.panelRight - PREVIEW_HORIZONTAL_PADDING)) - 6
        val availableWidth = rightBoundary - headerEnd - 10
        val fullText = class_2561.method_43471("screen.custom_chat.hint").string
        val shortText = class_2561.method_43471("screen.custom_chat.hint.short").string
        // The full hint is used if it fits, then the short hint, otherwise nothing. Example:
        // boundary 400 and header end 100 leave 290 px.
        val text = when {
            field_22793.method_1727(fullText) <= availableWidth -> fullText
            field_22793.method_1727(shortText) <= availableWidth -> shortText
            else -> return
        }
        // The text is right-aligned to the boundary.
        val x = rightBoundary - field_22793.method_1727(text)
        val y = layout.headerTextY + 1
        graphics.method_51433(field_22793, text, x, y, 0xFF94A3B8.toInt(), false)
    }

    /**
     * Syncs real widget bounds with the shared custom chat UI snapshot.
     * Синхронизирует реальные bounds виджетов с общим UI snapshot custom chat.
     */
    private fun updateQuickActionBounds(snapshot: ScreenLayout) {
        quickActionWidgets.forEach { (action, widget) ->
            val bounds = snapshot.getRegion(action.regionId)
            widget.method_55444(bounds.width, bounds.height, bounds.left, bounds.top)
            // An empty region hides and disables the button.
            widget.field_22764 = !bounds.isEmpty
            widget.field_22763 = widget.field_22764
            // If the hidden button held focus, focus returns to field_2382 so input is not held by
            // an invisible widget.
            if (!widget.field_22764 && method_25399() === widget) {
                method_25395(field_2382)
            }
        }
    }

    /**
     * Creates quick action widgets managed by the custom chat layout.
     * Создаёт quick-action виджеты, управляемые layout custom chat.
     */
    private fun createQuickActions() {
        quickActionWidgets = QuickAction.entries.associateWith { action ->
            method_37063(QuickActionButton(action, action.tooltipKey))
        }
    }

    /**
     * Uses the last rendered layout when valid, otherwise rebuilds it for hit testing.
     * Использует последний отрисованный layout, а если он устарел, пересобирает его для hit testing.
     */
    private fun currentSnapshot(): ScreenLayout {
        val cached = uiRuntime.layoutSnapshot
        // The rendered snapshot is reused only while its viewport matches the screen size. After a
        // resize before the next render, a fresh layout is built and button bounds are resynced.
        if (cached != null && cached.viewport.width == field_22789 && cached.viewport.height == field_22790) {
            return cached
        }
        return currentLayout().snapshot.also(::updateQuickActionBounds)
    }

    /**
     * Converts a quick action widget to shared UI bounds.
     * Преобразует виджет quick action в общие UI bounds.
     */
    private fun quickActionBounds(action: QuickActionButton): UiRect =
        UiRect.of(action.method_46426(), action.method_46427(), action.method_25368(), action.method_25364())

    /**
     * Stable target id for a quick action in the shared event dispatcher.
     * Стабильный target-id quick action в общем диспетчере событий.
     */
    private fun quickActionId(action: QuickAction): String = "quick_action_${action.name.lowercase()}"

    /**
     * Draws quick action buttons and their hover tooltips.
     * Рисует кнопки быстрых действий и их hover-подсказки.
     */
    private fun renderQuickActions(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        val mouseOverSuggestions = isOverCommandSuggestions(mouseX.toDouble(), mouseY.toDouble())
        quickActionWidgets.values.forEach { action ->
            action.method_47400(if (mouseOverSuggestions) null else class_7919.method_47407(action.method_25369()))
            action.method_25394(graphics, mouseX, mouseY, delta)
        }
    }

    /**
     * Draws one quick action button with the theme palette and its icon.
     * Рисует одну кнопку быстрого действия с палитрой темы и иконкой.
     */
    private fun renderQuickAction(graphics: class_332, action: QuickActionButton, mouseX: Int, mouseY: Int) {
            // Zero-sized buttons, present before the first layout pass, are skipped.
            if (action.method_25368() <= 0 || action.method_25364() <= 0) {
                return
            }

            val palette = currentQuickActionPalette()
            val bounds = quickActionBounds(action)
            val controlBounds = bounds
            val hovered = controlBounds.containsPoint(mouseX, mouseY)
            val active = hovered || action.method_25370()
            val pressed = action.isPressed
            if (hovered) {
                uiRuntime.debugStats.hoveredTarget = "quick_action_${action.action.name.lowercase()}"
            }
            // Disabled buttons use the translucent input color. Pressed uses the opaque accent,
            // which is stronger than hover.
            val background = when {
                !action.field_22763 -> withAlpha(0x88, INPUT_BACKGROUND_COLOR)
                pressed -> palette.hoverBorder
                active -> palette.hoverBackground
                else -> palette.background
            }
            val border = when {
                pressed -> palette.hoverBorder
                active -> palette.hoverBorder
                else -> palette.border
            }

            graphics.method_25294(
                controlBounds.left,
                controlBounds.top,
                controlBounds.right,
                controlBounds.bottom,
                background,
            )
            graphics.method_73198(
                controlBounds.left,
                controlBounds.top,
                controlBounds.width,
                controlBounds.height,
                border,
            )
            graphics.method_25294(
                controlBounds.left + 1,
                controlBounds.top + 1,
                controlBounds.right - 1,
                controlBounds.top + 2,
                palette.topHighlight,
            )
            graphics.method_25294(
                controlBounds.left + 1,
                controlBounds.bottom - 2,
                controlBounds.right - 1,
                controlBounds.bottom - 1,
                palette.bottomShadow,
            )

            // The icon is centered. Example: a 22 px button and a 16 px icon give a 3 px offset.
            val iconLeft = controlBounds.left + (controlBounds.width - QUICK_ACTION_ICON_SIZE) / 2
            // A pressed icon shifts down 1 px.
            val iconTop = controlBounds.top + (controlBounds.height - QUICK_ACTION_ICON_SIZE) / 2 + if (pressed) 1 else 0
            val texture = resolveTexture(action.iconTexture)
            // When the theme texture cannot be resolved, a drawn glyph replaces it.
            if (texture == null) {
                drawQuickActionIcon(graphics, iconLeft, iconTop, action.action, palette.fallbackIconColor)
            } else {
                graphics.method_25302(
                    class_10799.field_56883,
                    texture,
                    iconLeft,
                    iconTop,
                    0f,
                    0f,
                    QUICK_ACTION_ICON_SIZE,
                    QUICK_ACTION_ICON_SIZE,
                    QUICK_ACTION_ICON_SIZE,
                    QUICK_ACTION_ICON_SIZE,
                    QUICK_ACTION_ICON_SIZE,
                    QUICK_ACTION_ICON_SIZE,
                )
            }
    }

    /**
     * Draws functional fallback glyphs when theme quick-action textures are missing.
     * Рисует функциональные fallback-глифы, когда текстуры quick action отсутствуют в теме.
     */
    private fun drawQuickActionIcon(
        graphics: class_332,
        left: Int,
        top: Int,
        action: QuickAction,
        color: Int,
    ) {
        // Glyph coordinates stay inside the 16×16 icon box at (left, top).
        when (action) {
            QuickAction.SETTINGS -> {
                graphics.method_73198(left + 3, top + 3, 10, 10, color)
                graphics.method_25294(left + 7, top + 1, left + 9, top + 4, color)
                graphics.method_25294(left + 7, top + 12, left + 9, top + 15, color)
                graphics.method_25294(left + 1, top + 7, left + 4, top + 9, color)
                graphics.method_25294(left + 12, top + 7, left + 15, top + 9, color)
                graphics.method_25294(left + 6, top + 6, left + 10, top + 10, color)
            }
            QuickAction.LOGS -> {
                graphics.method_73198(left + 4, top + 2, 9, 12, color)
                graphics.method_25294(left + 6, top + 5, left + 11, top + 6, color)
                graphics.method_25294(left + 6, top + 8, left + 11, top + 9, color)
                graphics.method_25294(left + 6, top + 11, left + 10, top + 12, color)
            }
        }
    }

    /**
     * Resolves quick action colors from the active theme.
     * Определяет цвета quick action из активной темы.
     */
    private fun currentQuickActionPalette(): QuickActionPalette {
        val themeStyle = ConfigHolder.config.resolveTheme()
        // This when covers every ChatInputStyle, so a new style does not compile until it gets a
        // palette here.
        return when (themeStyle) {
            ChatInputStyle.MIDNIGHT_VIOLET -> createQuickActionPalette(0x161428, 0xA5B4FC)
            ChatInputStyle.FROST_CYAN -> createQuickActionPalette(0x082A33, 0x67E8F9)
            ChatInputStyle.FOREST_EMERALD -> createQuickActionPalette(0x102416, 0x86EFAC)
            ChatInputStyle.SUNSET_AMBER -> createQuickActionPalette(0x2F1D0E, 0xFDBA74)
            ChatInputStyle.OBSIDIAN_RED -> createQuickActionPalette(0x241010, 0xF87171)
            ChatInputStyle.AMETHYST_ROYAL -> createQuickActionPalette(0x211635, 0xC4B5FD)
            ChatInputStyle.OCEAN_DEPTH -> createQuickActionPalette(0x092033, 0x38BDF8)
            ChatInputStyle.CYBER_LIME -> createQuickActionPalette(0x10220A, 0xA3E635)
            ChatInputStyle.ROSE_QUARTZ -> createQuickActionPalette(0x321624, 0xFDA4AF)
            ChatInputStyle.GRAPHITE_MONO -> createQuickActionPalette(0x191B20, 0xE5E7EB)
            ChatInputStyle.ENDER_TEAL -> createQuickActionPalette(0x092922, 0x5EEAD4)
            ChatInputStyle.NETHER_CRIMSON -> createQuickActionPalette(0x331018, 0xFDA4AF)
            ChatInputStyle.HONEY_GOLD -> createQuickActionPalette(0x2B210B, 0xFDE68A)
            ChatInputStyle.ARCTIC_BLUE -> createQuickActionPalette(0x0C2035, 0x93C5FD)
            ChatInputStyle.CHERRY_BLOSSOM -> createQuickActionPalette(0x321927, 0xF9A8D4)
            ChatInputStyle.VOID_PURPLE -> createQuickActionPalette(0x211033, 0xD8B4FE)
            ChatInputStyle.COPPER_OXIDE -> createQuickActionPalette(0x17251F, 0x67E8F9)
            ChatInputStyle.PRISMARINE_AQUA -> createQuickActionPalette(0x092922, 0x5EEAD4)
            ChatInputStyle.REDSTONE_DARK -> createQuickActionPalette(0x2B1010, 0xFCA5A5)
        }
    }

    /**
     * Builds a quick action palette from the base and accent theme colors.
     * Строит палитру quick action из базового и акцентного цветов темы.
     */
    private fun createQuickActionPalette(base: Int, accent: Int): QuickActionPalette =
        QuickActionPalette(
            background = withAlpha(0xCC, base),
            hoverBackground = withAlpha(0xF2, blendColors(base, accent, 0.22)),
            border = withAlpha(0xCC, accent),
            hoverBorder = withAlpha(0xFF, accent),
            topHighlight = withAlpha(0x66, accent),
            bottomShadow = 0x88000000.toInt(),
            fallbackIconColor = withAlpha(0xFF, accent),
        )

    /**
     * Blends two RGB colors by a clamped factor.
     * Смешивает два RGB-цвета с ограниченным коэффициентом.
     */
    private fun blendColors(from: Int, to: Int, factor: Double): Int {
        // Example: blending 0x16 with 0xA5 at 0.22 gives 22 × 0.78 + 165 × 0.22 ≈ 53 for that
        // channel.
        val mix = factor.coerceIn(0.0, 1.0)
        val inverse = 1.0 - mix
        val red = ((((from shr 16) and 0xFF) * inverse) + (((to shr 16) and 0xFF) * mix)).toInt().coerceIn(0, 255)
        val green = ((((from shr 8) and 0xFF) * inverse) + (((to shr 8) and 0xFF) * mix)).toInt().coerceIn(0, 255)
        val blue = (((from and 0xFF) * inverse) + ((to and 0xFF) * mix)).toInt().coerceIn(0, 255)
        // The result has no alpha. Callers add it through withAlpha.
        return (red shl 16) or (green shl 8) or blue
    }

    /**
     * Applies an explicit alpha value to an RGB color.
     * Применяет явное значение alpha к RGB-цвету.
     */
    private fun withAlpha(alpha: Int, rgb: Int): Int =
        ((alpha.coerceIn(0, 0xFF) shl 24) or (rgb and 0x00FFFFFF))

    /**
     * Routes a pressed quick action to the corresponding app-specific behavior.
     * Направляет нажатое quick action к нужному поведению внутри приложения.
     */
    private fun onQuickActionPressed(action: QuickAction) {
        when (action) {
            QuickAction.SETTINGS -> openQuickActionScreen(QuickActionTarget.OPEN_SETTINGS)
            QuickAction.LOGS -> openQuickActionScreen(QuickActionTarget.OPEN_LOGS)
        }
    }

    /**
     * Saves the draft and opens the requested quick-action screen.
     * Сохраняет черновик и открывает запрошенный экран quick-action.
     */
    private fun openQuickActionScreen(target: QuickActionTarget) {
        // The current text is stored in field_18973 before the new screen opens with this screen
        // as its parent.
        field_18973 = field_2382.method_1882()
        when (target) {
            QuickActionTarget.OPEN_SETTINGS -> field_22787.method_1507(ConfigScreenFactory.create(this))
            QuickActionTarget.OPEN_LOGS -> field_22787.method_1507(LogsScreen(this))
        }
    }

    /**
     * Positions the vanilla chat field inside the custom input area.
     * Позиционирует штатное поле ввода чата внутри кастомной области ввода.
     */
    private fun updateInputField() {
        val fieldBounds = layoutFor(0, ConfigHolder.config.compactMode).snapshot.getRegion("field")
        // Height is fixed at 12 and width kept at least 1, so an empty region still yields a
        // usable size.
        field_2382.method_55444(fieldBounds.width.coerceAtLeast(1), CHAT_FIELD_HEIGHT, fieldBounds.left, fieldBounds.top)
        updateSuggestionMaxRows()
    }

    /**
     * Caps command suggestion rows so the popup stays inside the remaining preview/header space.
     * Ограничивает строки подсказок так, чтобы popup оставался в доступной зоне превью/заголовка.
     */
    private fun updateSuggestionMaxRows() {
        val layout = currentLayout()
        val anchorY = suggestionAnchorBaseY(layout, suggestionsBelowInput(layout))
            .coerceIn(20, layout.fieldBoxTop - COMMAND_SUGGESTION_INPUT_GAP)
        // Example: anchor 100 gives (100 - 8) / 12 = 7 rows. The result is always within 1..8.
        val maxVisibleRows = ((anchorY - 8) / COMMAND_SUGGESTION_ROW_HEIGHT)
            .coerceIn(MIN_COMMAND_SUGGESTION_ROWS, MAX_COMMAND_SUGGESTION_ROWS)
        // The same value caps both the suggestor and updateCommandSuggestionBounds, keeping the
        // drawn popup and its hit area the same height.
        commandSuggestionMaxRows = maxVisibleRows
        (commandSuggestor() as ChatInputSuggestorAccessor).setCustomChatMaxSuggestionSize(maxVisibleRows)
    }

    /**
     * Fetches the current layout using the active history line visibility state.
     * Получает текущий layout с учётом активной видимости истории.
     */
    private fun currentLayout(): LayoutMetrics {
        val config = ConfigHolder.config
        val compactMode = config.compactMode
        val previewLineCount = maxPreviewLines(compactMode)
        // Same visibility rule as method_25420, so anchors computed here match the drawn panel.
        return layoutFor(if (config.showHistoryInCustomChat && previewLineCount > 0) previewLineCount else 0, compactMode)
    }

    /**
     * Picks the best command suggestion anchor for above-input or below-input rendering.
     * Подбирает лучший якорь подсказок команд для рендера выше или ниже поля ввода.
     */
    private fun suggestionAnchorBaseY(layout: LayoutMetrics, belowInput: Boolean): Int =
        if (belowInput) {
            // Below-input placement anchors 10 px above the field box.
            layout.fieldBoxTop - COMMAND_SUGGESTION_INPUT_GAP
        } else {
            // Above-panel placement anchors 14 px above the panel top.
            layout.panelTop - COMMAND_SUGGESTION_PANEL_GAP
        }

    /**
     * Determines whether command suggestions should open below the input field due to low space.
     * Определяет, нужно ли открывать подсказки команд ниже поля ввода из-за нехватки места.
     */
    private fun suggestionsBelowInput(layout: LayoutMetrics): Boolean =
        layout.panelTop - COMMAND_SUGGESTION_SIDE_GAP - COMMAND_SUGGESTION_PANEL_GAP < COMMAND_SUGGESTION_SIDE_FALLBACK_MIN_SPACE

    /**
     * Calculates or reuses frame layout metrics for the supplied history line count and compact mode.
     * Рассчитывает или переиспользует geometry layout frame для переданного числа строк истории и режима.
     */
    private fun layoutFor(previewLineCount: Int, compactMode: Boolean): LayoutMetrics {
        val config = ConfigHolder.config
        // Panel width is part of the key, so a change to the chat-width setting produces a new
        // layout.
        val panelWidth = computePanelWidth()
        val key = LayoutCacheKey(
            viewportWidth = field_22789,
            viewportHeight = field_22790,
            panelWidth = panelWidth,
            previewLineCount = previewLineCount,
            compactMode = compactMode,
            showHelpText = config.showHelpText,
            fontHeight = field_22793.field_2000,
        )

        // Only one layout is kept. The key covers every input to the calculation, and a dirty
        // LAYOUT flag forces a rebuild even for an equal key. A call with a different
        // previewLineCount (updateInputField passes 0) replaces the cached entry.
        if (key == layoutCacheKey && !uiRuntime.invalidation.isDirty(DirtyFlag.LAYOUT)) {
            cachedLayout?.let { return it }
        }

        val snapshot = layoutEngine.calculateCustomChatLayout(
            ChatLayoutCalculator.CustomChatRequest(
                field_22789,
                field_22790,
                panelWidth,
                previewLineCount,
                field_22793.field_2000,
                previewLineHeight(compactMode),
                helpTextHeight(),
                inputTextInset(config.showHelpText),
                PANEL_MARGIN,
                PANEL_GAP,
                PANEL_HORIZONTAL_PADDING,
                PREVIEW_HORIZONTAL_PADDING,
                PREVIEW_TOP_PADDING,
                PREVIEW_TITLE_GAP,
                PREVIEW_BOTTOM_PADDING,
                INPUT_TOP_PADDING,
                INPUT_BOTTOM_PADDING,
                INPUT_SECTION_GAP,
                FIELD_BOX_SIDE_INSET,
                FIELD_BOX_HORIZONTAL_PADDING,
                FIELD_BOX_VERTICAL_PADDING,
                CHAT_FIELD_HEIGHT,
                DIVIDER_HORIZONTAL_INSET,
                DIVIDER_TEXTURE_HEIGHT,
                QUICK_ACTION_BUTTON_SIZE,
                QUICK_ACTION_BUTTON_GAP,
                QUICK_ACTION_VERTICAL_INSET,
            ),
        )
        return LayoutMetrics(snapshot).also { calculatedLayout ->
            layoutCacheKey = key
            cachedLayout = calculatedLayout
            // Clearing LAYOUT after storing the result lets the next call with an equal key reuse
            // it.
            uiRuntime.invalidation.clearFlag(DirtyFlag.LAYOUT)
            uiRuntime.debugStats.layoutRebuildCount = uiRuntime.debugStats.layoutRebuildCount + 1
        }
    }

    /**
     * Computes the custom chat panel width from viewport size and chat width setting.
     * Вычисляет ширину custom chat панели по размеру экрана и настройке ширины чата.
     */
    private fun computePanelWidth(): Int {
        // Example: viewport 854 leaves 838 available. 838 × 0.58 = 486, which is capped by
        // MAX_PANEL_WIDTH to 440. The chat-width setting plus PANEL_WIDTH_BUFFER 26 is then kept
        // within 240..440.
        val maxAvailableWidth = (field_22789 - PREVIEW_HORIZONTAL_PADDING * 2).coerceAtLeast(0)
        // A viewport no wider than twice the padding gives width 0 before any ratio math.
        if (maxAvailableWidth == 0) {
            return 0
        }

        // minPanelWidth never exceeds the available width, and boundedMaxPanelWidth is never below
        // minPanelWidth, so the final coerceIn always gets a valid range.
        val minPanelWidth = MIN_PANEL_WIDTH.coerceAtMost(maxAvailableWidth)
        val boundedMaxPanelWidth = maxAvailableWidth.coerceAtMost(
            (maxAvailableWidth * MAX_PANEL_WIDTH_RATIO).toInt().coerceAtLeast(minPanelWidth),
        ).coerceAtMost(MAX_PANEL_WIDTH)
        // If any link of this chain is null, the width falls back to the largest allowed panel
        // width.
        val scaledWidth = field_22787?.field_1690?.method_42556()?.method_41753()?.let { chatWidth ->
            class_338.method_1806(chatWidth)
        } ?: boundedMaxPanelWidth
        return (scaledWidth + PANEL_WIDTH_BUFFER).coerceIn(minPanelWidth, boundedMaxPanelWidth)
    }

    /**
     * Calculates preview line height from the real font height plus compact-mode spacing.
     * Рассчитывает высоту строки превью по реальной высоте шрифта и отступам compact-режима.
     */
    private fun previewLineHeight(compactMode: Boolean): Int =
        field_22793.field_2000 + if (compactMode) 1 else 3

    /**
     * Returns the reserved input section height depending on help text visibility.
     * Возвращает зарезервированную высоту секции ввода в зависимости от видимости подсказки.
     */
    private fun helpTextHeight(): Int = if (ConfigHolder.config.showHelpText) 60 else 56

    /**
     * Input text inset passed to the layout, depending on help text visibility.
     * Отступ текста ввода для layout в зависимости от видимости подсказки.
     */
    private fun inputTextInset(showHelpText: Boolean): Int = if (showHelpText) 17 else 15

    /**
     * Applies a 0..1 opacity value to the alpha channel of an RGB color.
     * Применяет значение непрозрачности 0..1 к альфа-каналу RGB цвета.
     */
    private fun withOpacity(opacity: Double, rgb: Int): Int {
        // Example: opacity 0.5 gives alpha 127 (0x7F). Any alpha bits in rgb are discarded.
        val alpha = (opacity.coerceIn(0.0, 1.0) * 255).toInt().coerceIn(0, 255)
        return (alpha shl 24) or (rgb and 0x00FF_FFFF)
    }

    /**
     * Draws a stretched textured panel background through the shared texture painter.
     * Рисует растянутую текстуру фона панели через общий texture painter.
     */
    private fun drawTexturedBox(
        graphics: class_332,
        texture: class_2960,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        tint: Int,
        textureWidth: Int,
        textureHeight: Int,
    ) {
        uiRuntime.texturePainter.draw(
            g = graphics,
            resourceManager = field_22787?.method_1478(),
            rect = UiRect.of(left, top, right - left, bottom - top),
            spec = UiTextureSpec(
                texture = texture,
                sourceWidth = textureWidth,
                sourceHeight = textureHeight,
                mode = TextureMode.STRETCH,
                fallbackColor = tint,
                isFallbackEnabled = tint != 0,
            ),
        )
    }

    /**
     * Resolves theme textures, returning null when a texture is unavailable.
     * Разрешает текстуры темы, возвращая null, если текстура недоступна.
     */
    private fun resolveTexture(texture: class_2960): class_2960? =
        TextureResolver.resolveTexture(field_22787.method_1478(), texture)

    /**
     * Selects the mode badge color based on whether text is being entered as a command.
     * Выбирает цвет бейджа режима по тому, вводится ли текст как команда.
     */
    private fun inputBorderColor(): Int = if (field_2382.method_1882().trimStart().startsWith("/")) 0xFF93C5FD.toInt() else 0xFFFDE68A.toInt()

    /**
     * Selects the input field border tint based on whether text is being entered as a command.
     * Выбирает цвет рамки поля ввода по тому, вводится ли текст как команда.
     */
    private fun inputBackgroundColor(): Int = if (field_2382.method_1882().trimStart().startsWith("/")) 0x665B8DEF else 0x66D6B85A

    /**
     * Draws the preview divider, falling back to a plain line when its texture cannot be resolved.
     * Рисует разделитель превью, используя простую линию, если его текстура недоступна.
     */
    private fun drawDivider(graphics: class_332, layout: LayoutMetrics) {
        val divider = layout.snapshot.getRegion("divider")
        if (divider.isEmpty) {
            return
        }

        val texture = resolveTexture(CHAT_DIVIDER_TEXTURE)
        if (texture == null) {
            // The fallback line is at most 1 px tall.
            graphics.method_25294(divider.left, divider.top, divider.right, minOf(divider.bottom, divider.top + 1), DIVIDER_FALLBACK_COLOR)
            return
        }

        graphics.method_25302(
            class_10799.field_56883,
            texture,
            divider.left,
            divider.top,
            0f,
            0f,
            divider.width,
            divider.height,
            DIVIDER_TEXTURE_WIDTH,
            DIVIDER_TEXTURE_HEIGHT,
            DIVIDER_TEXTURE_WIDTH,
            DIVIDER_TEXTURE_HEIGHT,
        )
    }

    /**
     * Draws the panel frame, preferring nine-slice texturing with a border-line fallback.
     * Рисует рамку панели, предпочтительно через nine-slice template с fallback-линией.
     */
    private fun drawPanelFrame(ctx: class_332, x: Int, y: Int, width: Int, height: Int) {
        // Frames no larger than two borders in either direction are skipped.
        if (width <= FRAME_BORDER_SIZE * 2 || height <= FRAME_BORDER_SIZE * 2) {
            return
        }
        val painted = uiRuntime.texturePainter.draw(
            g = ctx,
            resourceManager = field_22787?.method_1478(),
            rect = UiRect.of(x, y, width, height),
            spec = UiTextureSpec(
                texture = CHAT_FRAME_TEXTURE,
                sourceWidth = FRAME_TEXTURE_SIZE,
                sourceHeight = FRAME_TEXTURE_SIZE,
                mode = TextureMode.NINE_SLICE,
                borderInsets = UiInsets.all(FRAME_BORDER_SIZE),
                isDrawNineSliceCenter = false,
            ),
        )
        // When the texture painter reports nothing drawn, a plain outline is used instead.
        if (!painted) {
            ctx.method_73198(x, y, width, height, FRAME_FALLBACK_COLOR)
        }
    }

    /**
     * Reads the mixin-backed command suggestion widget from the current ChatScreen.
     * Получает mixin-backed command suggestion widget из текущего ChatScreen.
     */
    private fun commandSuggestor(): class_4717 =
        (this as ChatScreenAccessor).getCustomChatInputSuggestor()

    /**
     * Returns the number of history preview lines for the current layout width.
     * Возвращает число строк превью истории для текущей ширины layout.
     */
    private fun historyLineCount(compactMode: Boolean): Int {
        val previewLineCount = maxPreviewLines(compactMode)
        if (previewLineCount <= 0) {
            return 0
        }
        val totalMessages = ChatManager.messageCount
        if (totalMessages == 0) {
            return 0
        }
        val availableWidth = layoutFor(previewLineCount, compactMode).panelWidth - PREVIEW_HORIZONTAL_PADDING * 2
        // Counting uses the same width the preview renders with, so the line list built here is
        // the one render reuses from the cache.
        return buildHistoryLines(availableWidth, ChatManager.lastUpdateMillis, totalMessages).size
    }

    /**
     * Builds history preview line layouts with a cache invalidated by timeline/style context.
     * Строит layout-строки истории с cache, зависящим от timeline и style-контекста.
     */
    private fun buildHistoryLines(
        availableWidth: Int,
        timelineVersion: Long,
        timelineSize: Int,
    ): List<HistoryRenderLine> {
        val config = ConfigHolder.config
        val normalizedWidth = availableWidth.coerceAtLeast(1)
        val key = HistoryPreviewCacheKey(
            availableWidth = normalizedWidth,
            showTimestamps = config.showTimestamps,
            localHighlighting = config.localHighlighting,
            contextId = ChatHistory.getActiveLogContextName(),
            localPlayerName = field_22787.field_1724?.method_5477()?.string,
            rankTooltipsVersion = RankTooltipsConfigManager.rankTooltipsVersion(),
            language = field_22787.method_1526().method_4669(),
            resourceRevision = LogMetrics.currentRevision(),
            sourceEntryLimit = PREVIEW_SOURCE_ENTRY_LIMIT,
        )
        val cached = historyPreviewCache
        // The whole line list is reused only when the style key, timeline version and timeline
        // size all match and TEXT is not dirty.
        if (
            cached?.key == key &&
            cached.timelineVersion == timelineVersion &&
            cached.timelineSize == timelineSize &&
            !uiRuntime.invalidation.isDirty(DirtyFlag.TEXT)
        ) {
            countTextCacheHit()
            return cached.lines
        }
        uiRuntime.debugStats.textCacheMisses = uiRuntime.debugStats.textCacheMisses + 1

        val textInvalidation = uiRuntime.invalidation.isDirty(DirtyFlag.TEXT)
        // Partial reuse: when only the version or size changed, entries keep their lines by
        // messageId. A different key or a dirty TEXT flag discards every entry.
        val cachedEntries = cached?.takeIf { it.key == key && !textInvalidation }
            ?.entries
            ?.associateBy { it.messageId }
            .orEmpty()
        val previousContextId = cached?.key?.contextId
        // Switching the log context also clears the shared styled-layout cache.
        if (previousContextId != null && previousContextId != key.contextId) {
            styledTextLayoutCache.clear()
        }

        val entryLines: List<HistoryEntryRenderLines>
        val lines: List<HistoryRenderLine>
        // A non-positive timeline size shows the empty-history placeholder instead of reading
        // messages.
        if (timelineSize <= 0) {
            entryLines = emptyList()
            lines = emptyHistoryLines(normalizedWidth)
        } else {
            // At most PREVIEW_SOURCE_ENTRY_LIMIT entries are read. The limit is part of the cache
            // key.
            entryLines = ChatManager.getMessages(PREVIEW_SOURCE_ENTRY_LIMIT).map { entry ->
                val revision = entry.id.hashCode()
                cachedEntries[entry.id]
                    ?.takeIf { it.messageRevision == revision }
                    ?.also { countTextCacheHit() }
                    ?: HistoryEntryRenderLines(
                        messageId = entry.id,
                        messageRevision = revision,
                        lines = layoutHistoryEntries(listOf(entry), normalizedWidth, key),
                    )
            }
            lines = entryLines.flatMap(HistoryEntryRenderLines::lines)
        }

        historyPreviewCache = HistoryPreviewCache(
            key = key,
            timelineVersion = timelineVersion,
            timelineSize = timelineSize,
            entries = entryLines,
            lines = lines,
        )
        // TEXT is cleared only after the new cache is stored, so the next call with the same
        // version and size is a full hit.
        uiRuntime.invalidation.clearFlag(DirtyFlag.TEXT)
        return lines
    }

    /**
     * Converts an arbitrary set of source entries into cached styled preview lines.
     * Преобразует переданный набор source entries в styled preview lines с cache.
     */
    private fun layoutHistoryEntries(
        entries: List<ChatLogEntry>,
        availableWidth: Int,
        key: HistoryPreviewCacheKey,
    ): List<HistoryRenderLine> {
        if (entries.isEmpty()) {
            return emptyList()
        }

        val config = ConfigHolder.config
        val localPlayerName = field_22787.field_1724?.method_5477()?.string
        val contextName = ChatHistory.getActiveLogContextName()
        val normalizedWidth = availableWidth.coerceAtLeast(1)
        val result = mutableListOf<HistoryRenderLine>()
        for (entry in entries) {
            // Besides the preview key fields, this key also holds compactMode, so compact and
            // normal layouts are cached separately.
            val cacheKey = TextLayoutCache.CacheKey(
                messageId = entry.id,
                messageRevision = entry.id.hashCode(),
                contextId = key.contextId,
                localPlayerName = key.localPlayerName,
                width = normalizedWidth,
                language = key.language,
                resourceRevision = key.resourceRevision,
                showTimestamps = key.showTimestamps,
                localHighlighting = key.localHighlighting,
                rankTooltipsVersion = key.rankTooltipsVersion,
                compactMode = config.compactMode,
            )
            val cachedLayout = styledTextLayoutCache.getLayout(cacheKey)
            val layout = cachedLayout ?: wrapAndCacheLine(
                entry = entry,
                key = cacheKey,
                width = normalizedWidth,
                showTimestamps = config.showTimestamps,
                localHighlighting = config.localHighlighting,
                localPlayerName = localPlayerName,
                contextName = contextName,
            )

            if (cachedLayout != null) {
                countTextCacheHit()
            }

            val previewLines = layout.lines
            // A non-blank translation takes precedence over the original plain text for the copy
            // prompt.
            val plainText = entry.translationPlainText?.takeIf { it.isNotBlank() } ?: entry.plainText
            // A message that wraps to no lines still gets one blank row, so every entry occupies
            // at least one row.
            if (previewLines.isEmpty()) {
                result += HistoryRenderLine(
                    messageId = entry.id,
                    layout = styledTextLayoutEngine.layoutLine(class_5481.field_26385),
                    originalPlainText = plainText,
                )
                continue
            }

            // Each message adds at most MAX_WRAPPED_LINES_PER_MESSAGE (4) rows, matching the
            // maxLines given to wrap.
            val lineCount = minOf(previewLines.size, MAX_WRAPPED_LINES_PER_MESSAGE)
            for (index in 0 until lineCount) {
                result += HistoryRenderLine(
                    messageId = entry.id,
                    layout = previewLines[index],
                    originalPlainText = plainText,
                )
            }
        }
        return result
    }

    /**
     * Formats and wraps one uncached timeline entry with the custom-chat preview layout limit.
     * Форматирует и переносит одну незакэшированную timeline entry с лимитом preview-строк custom chat.
     */
    private fun wrapAndCacheLine(
        entry: ChatLogEntry,
        key: TextLayoutCache.CacheKey,
        width: Int,
        showTimestamps: Boolean,
        localHighlighting: Boolean,
        localPlayerName: String?,
        contextName: String,
    ): StyledTextLayout {
        // The formatter receives a new ChatLogEntry whose text is decorated by RankTooltips for
        // the current context. All other fields come from entry unchanged.
        val formattedLine = ChatMessageFormatter.formatChatLine(
            ChatLogEntry(
                entry.id,
                entry.timestamp,
                entry.type,
                entry.plainText,
                RankTooltips.decorate(entry.text, contextName),
                entry.formattedText,
                entry.source,
                entry.translationPlainText,
            ),
            showTimestamps,
            localHighlighting,
            localPlayerName,
        )
        // The result is stored under the full cache key, so a later equal key reads it from
        // styledTextLayoutCache instead of formatting again.
        return styledTextLayoutEngine.wrap(formattedLine, width, maxLines = MAX_WRAPPED_LINES_PER_MESSAGE).also { layout ->
            styledTextLayoutCache.putLayout(key, layout)
            uiRuntime.debugStats.textCacheMisses = uiRuntime.debugStats.textCacheMisses + 1
            uiRuntime.debugStats.textLayoutRebuildCount = uiRuntime.debugStats.textLayoutRebuildCount + 1
        }
    }

    /**
     * Builds the placeholder line shown when no history is available.
     * Формирует строку-заглушку, которая показывается при отсутствии истории.
     */
    private fun emptyHistoryLines(availableWidth: Int): List<HistoryRenderLine> =
        styledTextLayoutEngine.wrap(
            class_2561.method_43471("screen.custom_chat.empty_history"),
            availableWidth.coerceAtLeast(1),
        ).lines
            .take(1)
            .ifEmpty { listOf(styledTextLayoutEngine.layoutLine(class_5481.field_26385)) }
            .map { line -> HistoryRenderLine(messageId = EMPTY_MESSAGE_ID, layout = line, originalPlainText = null) }

    /**
     * Selects the visible history window, clamping it to available lines and the scroll offset.
     * Выбирает видимое окно истории, ограничивая его доступными строками и смещением прокрутки.
     */
    private fun visibleHistoryLines(layout: LayoutMetrics, compactMode: Boolean): List<HistoryRenderLine> {
        val previewLineCount = maxPreviewLines(compactMode)
        val availableWidth = layout.panelWidth - PREVIEW_HORIZONTAL_PADDING * 2
        val totalMessages = ChatManager.messageCount
        val timelineVersion = ChatManager.lastUpdateMillis

        // With no room for preview rows, the scroll state resets, so a later, larger window starts
        // on the live tail.
        if (previewLineCount <= 0) {
            previewScrollOffset = 0
            knownTimelineVersion = timelineVersion
            knownHistoryLineCount = 0
            return emptyList()
        }

        // With no messages, the offset and counters reset. buildHistoryLines then returns the
        // empty-history placeholder, which is not windowed.
        if (totalMessages == 0) {
            previewScrollOffset = 0
            knownTimelineVersion = timelineVersion
            knownHistoryLineCount = 0
            return buildHistoryLines(availableWidth, timelineVersion, totalMessages)
        }

        val lines = buildHistoryLines(availableWidth, timelineVersion, totalMessages)
        clampPreviewScroll(lines.size, timelineVersion, previewLineCount)
        // The window ends previewScrollOffset lines before the newest line. Example: 50 lines, 12
        // preview rows and offset 5 give end 45 and start 33, so lines 33..44 are shown. With
        // fewer lines than rows, the whole list is returned.
        val visibleCount = previewLineCount.coerceAtMost(lines.size)
        val end = (lines.size - previewScrollOffset).coerceIn(0, lines.size)
        val start = (end - visibleCount).coerceAtLeast(0)
        return lines.subList(start, end)
    }

    /**
     * Converts available preview height into the maximum number of visible history lines.
     * Переводит доступную высоту превью в максимальное число видимых строк истории.
     */
    private fun maxPreviewLines(compactMode: Boolean): Int {
        val lineHeight = previewLineHeight(compactMode)
        // These constants are also passed to the layout engine in layoutFor, so changing one
        // affects both this row count and the computed layout.
        val availableHeight = field_22790 -
            PANEL_MARGIN -
            helpTextHeight() -
            PANEL_GAP -
            PREVIEW_HORIZONTAL_PADDING -
            PREVIEW_TOP_PADDING -
            field_22793.field_2000 -
            PREVIEW_TITLE_GAP -
            PREVIEW_BOTTOM_PADDING
        val firstLineReserve = field_22793.field_2000
        // Returns 0 when not even one font-height row fits. Callers treat 0 as history hidden.
        if (availableHeight < firstLineReserve) {
            return 0
        }

        // The first row needs only the font height, and every further row needs a full line
        // height. Example: height 480, font 9, normal mode with help text: the available height is
        // 372, then 1 + (372 - 9) / 12 = 31, capped to PREVIEW_ENTRY_LIMIT 12.
        val maxLines = 1 + ((availableHeight - firstLineReserve) / lineHeight)
        return maxLines.coerceIn(1, if (compactMode) COMPACT_PREVIEW_ENTRY_LIMIT else PREVIEW_ENTRY_LIMIT)
    }

    /**
     * Keeps scroll offset stable when new log entries arrive and clamps it to valid bounds.
     * Сохраняет стабильность смещения при новых log entries и ограничивает его допустимыми границами.
     */
    private fun clampPreviewScroll(lineCount: Int, timelineVersion: Long, visibleLines: Int) {
        // When the timeline version changes while the preview is scrolled back (offset above 0),
        // the offset grows by the number of new lines so the same lines stay in view. At offset 0
        // the preview keeps following the newest line. Example: 100 known lines, 103 now, offset 5
        // becomes 8. A shrinking line count adds nothing.
        val appendedCount = (lineCount - knownHistoryLineCount).coerceAtLeast(0)
        if (timelineVersion != knownTimelineVersion && previewScrollOffset > 0) {
            previewScrollOffset += appendedCount
        }

        // Storing the version and count here means the next call only counts lines added after
        // this one.
        knownTimelineVersion = timelineVersion
        knownHistoryLineCount = lineCount
        // Every call ends with this clamp, so the offset always lies within 0..maxScrollOffset for
        // the current buffer.
        previewScrollOffset = previewScrollOffset.coerceIn(0, maxScrollOffset(lineCount, visibleLines))
    }

    /**
     * Computes the maximum non-negative scroll offset for a line buffer.
     * Вычисляет максимальное неотрицательное смещение прокрутки для буфера строк.
     */
    private fun maxScrollOffset(lineCount: Int, visibleLines: Int): Int =
        if (visibleLines <= 0) {
            0
        } else {
            max(0, lineCount - visibleLines)
        }

    /**
     * Records one cache hit in shared UI runtime diagnostics.
     * Записывает один cache hit в общую диагностику UI runtime.
     */
    private fun countTextCacheHit() {
        uiRuntime.debugStats.textCacheHits = uiRuntime.debugStats.textCacheHits + 1
    }

    private enum class QuickAction(
        val regionId: String,
        val tooltipKey: String,
    ) {
        SETTINGS("quick_settings", "customchat.ui.quick.settings.tooltip"),
        LOGS("quick_logs", "customchat.ui.quick.logs.tooltip"),
    }

    /**
     * Buttons start at zero size. updateQuickActionBounds sets their real bounds each frame.
     */
    private inner class QuickActionButton(
        val action: QuickAction,
        messageKey: String,
    ) : class_4185(
        0,
        0,
        0,
        0,
        class_2561.method_43471(messageKey),
        { onQuickActionPressed(action) },
        class_4185.field_40754,
    ) {
        val iconTexture: class_2960 = when (action) {
            QuickAction.SETTINGS -> QUICK_ACTION_SETTINGS_ICON_TEXTURE
            QuickAction.LOGS -> QUICK_ACTION_LOGS_ICON_TEXTURE
        }

        private var pressedUntilMillis = 0L

        override fun method_25348(click: class_11909, doubled: Boolean) {
            // Press feedback lasts QUICK_ACTION_PRESS_FEEDBACK_MILLIS (140 ms) from method_658().
            // isPressed checks this on every draw.
            pressedUntilMillis = class_156.method_658() + QUICK_ACTION_PRESS_FEEDBACK_MILLIS
            super.method_25348(click, doubled)
        }

        override fun method_75752(graphics: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
            renderQuickAction(graphics, this, mouseX, mouseY)
        }

        override fun method_75793(builder: class_12225) = Unit

        val isPressed: Boolean
            get() = class_156.method_658() < pressedUntilMillis
    }

    private data class QuickActionPalette(
        val background: Int,
        val hoverBackground: Int,
        val border: Int,
        val hoverBorder: Int,
        val topHighlight: Int,
        val bottomShadow: Int,
        val fallbackIconColor: Int,
    )

    /**
     * Contains computed coordinates for the entire custom chat layout.
     * Содержит посчитанные координаты всей разметки custom chat.
     */
    private data class LayoutMetrics(
        val snapshot: ScreenLayout,
    ) {
        /**
         * Each getter looks up its region by name on every access.
         */
        private val windowRect: UiRect
            get() = snapshot.getRegion("window")

        private val inputRect: UiRect
            get() = snapshot.getRegion("input")

        private val fieldBoxRect: UiRect
            get() = snapshot.getRegion("field_box")

        private val fieldRect: UiRect
            get() = snapshot.getRegion("field")

        private val previewRect: UiRect
            get() = snapshot.getRegion("preview")

        private val previewContentRect: UiRect
            get() = snapshot.getRegion("preview_content")

        val panelLeft: Int get() = windowRect.left
        val panelRight: Int get() = windowRect.right
        val panelWidth: Int get() = windowRect.width
        val panelTop: Int get() = windowRect.top
        val inputTop: Int get() = inputRect.top
        val inputBottom: Int get() = inputRect.bottom
        val inputDividerY: Int get() = snapshot.getMetric("input_divider_y")
        val sectionDividerTop: Int get() = snapshot.getMetric("section_divider_top")
        val headerTextY: Int get() = snapshot.getMetric("header_text_y")
        val fieldBoxLeft: Int get() = fieldBoxRect.left
        val fieldBoxTop: Int get() = fieldBoxRect.top
        val fieldBoxRight: Int get() = fieldBoxRect.right
        val fieldBoxBottom: Int get() = fieldBoxRect.bottom
        val fieldX: Int get() = fieldRect.left
        val fieldY: Int get() = fieldRect.top
        val fieldWidth: Int get() = fieldRect.width
        val previewTop: Int get() = previewRect.top
        val previewBottom: Int get() = previewRect.bottom
        val previewTitleY: Int get() = snapshot.getMetric("preview_title_y")
        val previewContentTop: Int get() = previewContentRect.top
        val previewContentBottom: Int get() = previewContentRect.bottom
    }

    private data class RenderedChatLine(
        val messageId: Long,
        val layout: StyledTextLine,
        val originalPlainText: String?,
        val x: Int,
        val y: Int,
        val width: Int,
    )

    /**
     * Any change in these fields forces the preview lines to be rebuilt.
     */
    private data class HistoryPreviewCacheKey(
        val availableWidth: Int,
        val showTimestamps: Boolean,
        val localHighlighting: Boolean,
        val contextId: String,
        val localPlayerName: String?,
        val rankTooltipsVersion: Long,
        val language: String,
        val resourceRevision: Int,
        val sourceEntryLimit: Int,
    )

    private data class HistoryPreviewCache(
        val key: HistoryPreviewCacheKey,
        val timelineVersion: Long,
        val timelineSize: Int,
        val entries: List<HistoryEntryRenderLines>,
        val lines: List<HistoryRenderLine>,
    )

    private data class HistoryEntryRenderLines(
        val messageId: Long,
        val messageRevision: Int,
        val lines: List<HistoryRenderLine>,
    )

    private data class HistoryRenderLine(
        val messageId: Long,
        val layout: StyledTextLine,
        val originalPlainText: String?,
    ) {
        val orderedText: class_5481
            get() = layout.orderedText
    }

    private data class LayoutCacheKey(
        val viewportWidth: Int,
        val viewportHeight: Int,
        val panelWidth: Int,
        val previewLineCount: Int,
        val compactMode: Boolean,
        val showHelpText: Boolean,
        val fontHeight: Int,
    )

    private data class HistoryHit(
        val messageId: Long,
        val style: class_2583,
        val segmentText: String,
        val lineText: String,
        val originalPlainText: String?,
        val charIndex: Int,
    )

    /**
     * Shared constants, textures and chat patterns of the custom chat screen.
     * Общие константы, текстуры и шаблоны чата для custom chat экрана.
     */
    private companion object {
        private val logger = LoggerFactory.getLogger("Custom Chat")
        /**
         * Matches a leading "[HH:MM]" with two digits each, followed by whitespace.
         */
        private val TIMESTAMP_PREFIX_REGEX = Regex("""^\[\d{2}:\d{2}]\s+""")
        /**
         * Nicknames are 3 to 16 letters, digits or underscores, captured in group 1 as
         * extractHistoryNickname requires. Order matters because the first covering match wins.
         */
        private val NICKNAME_PATTERNS = listOf(
            Regex("""^<([A-Za-z0-9_]{3,16})>\s+"""),
            Regex("""^([A-Za-z0-9_]{3,16})\s+\u00BB\s+"""),
            Regex("""^(?:\[[^\]\r\n]{1,32}]\s*)+([A-Za-z0-9_]{3,16}):\s+"""),
            Regex("""^([A-Za-z0-9_]{3,16}):\s+"""),
        )
        private val CHAT_FRAME_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/c/438b0540cd0c729.png")
        private val CHAT_DIVIDER_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/3/2495f52bfae78d5.png")
        private val CHAT_PANEL_BACKGROUND_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/a/9e126982cf7307b.png")
        private val PREVIEW_PANEL_BACKGROUND_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/6/eea23459a5e9d7c.png")
        private val INPUT_FIELD_BACKGROUND_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/5/de4c8e543da9e54.png")
        private val QUICK_ACTION_SETTINGS_ICON_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/5/8c88284ad33953b.png")
        private val QUICK_ACTION_LOGS_ICON_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/c/1882a61f2de0c8f.png")

        private const val PANEL_BACKGROUND_COLOR = 0x000F172A
        private const val PREVIEW_BACKGROUND_COLOR = 0x000B1220
        private const val INPUT_BACKGROUND_COLOR = 0x00111827
        private const val FIELD_BACKGROUND_COLOR = 0x00020617
        private const val FIELD_BACKGROUND_OPACITY_BOOST = 0.14
        private const val CHAT_FIELD_HEIGHT = 12

        private const val CHAT_PANEL_BACKGROUND_TEXTURE_SIZE = 32
        private const val INPUT_FIELD_BACKGROUND_TEXTURE_WIDTH = 32
        private const val INPUT_FIELD_BACKGROUND_TEXTURE_HEIGHT = 16

        private const val FRAME_TEXTURE_SIZE = 24
        private const val FRAME_BORDER_SIZE = 1
        private const val FRAME_FALLBACK_COLOR = 0x665E6AA7
        private const val DIVIDER_TEXTURE_WIDTH = 16
        private const val DIVIDER_TEXTURE_HEIGHT = 2
        private const val DIVIDER_HORIZONTAL_INSET = 8
        private const val DIVIDER_FALLBACK_COLOR = 0x553C5EA8
        private const val PANEL_MARGIN = 8
        private const val PANEL_GAP = 5
        private const val PANEL_HORIZONTAL_PADDING = 8
        private const val PREVIEW_HORIZONTAL_PADDING = PANEL_HORIZONTAL_PADDING
        private const val PREVIEW_TOP_PADDING = 6
        private const val PREVIEW_TITLE_GAP = 5
        private const val PREVIEW_BOTTOM_PADDING = 7
        private const val INPUT_TOP_PADDING = 7
        private const val INPUT_BOTTOM_PADDING = 6
        private const val INPUT_SECTION_GAP = 6
        private const val FIELD_BOX_SIDE_INSET = 4
        private const val FIELD_BOX_HORIZONTAL_PADDING = 4
        private const val FIELD_BOX_VERTICAL_PADDING = 2

        private const val MOUSE_SCROLL_ENTRIES = 3
        private const val PREVIEW_ENTRY_LIMIT = 12
        private const val COMPACT_PREVIEW_ENTRY_LIMIT = 8
        private const val PREVIEW_SOURCE_ENTRY_LIMIT = 500
        private const val PANEL_WIDTH_BUFFER = 26
        private const val MAX_PANEL_WIDTH_RATIO = 0.58f
        private const val MIN_PANEL_WIDTH = 240
        private const val MAX_PANEL_WIDTH = 440
        private const val MAX_STYLED_TEXT_CACHE_ENTRIES = 1024
        private const val MAX_WRAPPED_LINES_PER_MESSAGE = 4
        private const val CHAT_INPUT_FOCUS_ID = "chat_input"
        private const val HISTORY_TARGET_ID = "history"
        private const val COMMAND_SUGGESTIONS_TARGET_ID = "command_suggestions"
        /**
         * Placeholder rows use this id and have no plain text, so the copy prompt never opens for
         * them.
         */
        private const val EMPTY_MESSAGE_ID = -1L
        private const val COMMAND_SUGGESTION_ROW_HEIGHT = 12
        private const val COMMAND_SUGGESTION_X_OFFSET = 1
        private const val COMMAND_SUGGESTION_Y_OFFSET = 3
        private const val COMMAND_SUGGESTION_WIDTH_EXTRA = 1
        private const val COMMAND_SUGGESTION_INPUT_GAP = 10
        private const val COMMAND_SUGGESTION_PANEL_GAP = 14
        private const val COMMAND_SUGGESTION_SIDE_GAP = 8
        private const val COMMAND_SUGGESTION_SIDE_FALLBACK_MIN_SPACE = 36
        private const val MIN_COMMAND_SUGGESTION_ROWS = 1
        private const val MAX_COMMAND_SUGGESTION_ROWS = 8
        private const val BADGE_BORDER_COLOR = 0x44364756
        private const val QUICK_ACTION_BUTTON_SIZE = 22
        private const val QUICK_ACTION_BUTTON_GAP = 6
        private const val QUICK_ACTION_ICON_SIZE = 16
        private const val QUICK_ACTION_VERTICAL_INSET = 6
        private const val QUICK_ACTION_PRESS_FEEDBACK_MILLIS = 140L
        private const val QUICK_ACTION_INPUT_Z_ORDER = 10
    }
}
