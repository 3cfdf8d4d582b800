/*
 * Shows chat log contexts in a scrollable, searchable panel. Initialization builds the buttons and
 * search field, reloadLog reads a context's lines, applySearchFilter narrows them, and
 * rebuildWrappedLines turns the remaining lines into width-fitted rows that drawLogPanel paints.
 * Contexts come from readable and binary sources, and when binary logs are the configured primary
 * source, their lines are merged with readable buffered lines. Layout regions come from
 * computeLayout, which caches them per screen size and font height, so every draw, scroll and hit
 * test uses the same geometry. scrollOffset counts wrapped rows hidden below the view, and any
 * change to rawLines or the query goes through applySearchFilter so that visibleRawLines,
 * wrappedLines and scrollOffset stay consistent.
 */
package ru.renvovio.customchat.layout

import ru.renvovio.customchat.client.config.ConfigHolder

import net.minecraft.class_11908
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481
import org.lwjgl.glfw.GLFW

class LogsScreen(private val parent: class_437?) : class_437(class_2561.method_43471("screen.custom_chat.logs.title")) {
    /**
     * Sorted by name after gatherContexts; selectedContextIndex points into this list and is
     * clamped whenever the list is rebuilt.
     */
    private var contexts: List<ReadableLogs.LogContext> = emptyList()
    private var selectedContextIndex: Int = 0
    private var selectedLogType: LogType = LogType.ALL
    /**
     * Display text of the last load; rawSearchableLines always has the same size, so filtering can
     * match the two lists by index.
     */
    private var rawLines: List<String> = emptyList()
    private var rawSearchableLines: List<String> = emptyList()
    /**
     * Lines of rawLines that match the current query, or all of rawLines when the query is blank;
     * this is the only input to wrapping.
     */
    private var visibleRawLines: List<String> = emptyList()
    /**
     * Width-fitted rows built from visibleRawLines; scrolling and drawing count in these rows, not
     * in log lines.
     */
    private var wrappedLines: List<class_5481> = emptyList()
    private var statusText: class_2561 = class_2561.method_43471("screen.custom_chat.logs.no_contexts")
    private var loadedLineCount: Int = 0
    /**
     * Number of wrapped rows hidden below the view: 0 shows the newest rows and maxScrollOffset
     * shows the oldest.
     */
    private var scrollOffset: Int = 0
    /**
     * Context name and type of the last load, compared on re-initialization so unchanged content
     * is not read again.
     */
    private var loadedContextName: String? = null
    private var loadedLogType: LogType? = null

    private var contextButton: class_4185? = null
    private var typeButton: class_4185? = null
    private var searchField: class_342? = null
    /**
     * Query text as typed; it is trimmed only when filtering, and its blankness picks the counter
     * and status texts.
     */
    private var searchQuery: String = ""

    private val uiRuntime: LayoutRenderer = LayoutRenderer()
    private val layoutEngine: ChatLayoutCalculator = ChatLayoutCalculator()

    /**
     * Width, height and font line height that cachedLayout was computed for.
     */
    private var layoutCacheKey: Triple<Int, Int, Int>? = null
    private var cachedLayout: ScreenLayout? = null

    private val wrappedLineCache = WrappedLineCache()

    // Access-ordered LRU cache of wrapped lines, keyed by line text, width and resource revision
    private class WrappedLineCache : LinkedHashMap<WrappedLineKey, List<class_5481>>(64, 0.75F, true) {
        // Runs after each insertion and drops the least recently accessed entry once more than
        // 4096 keys are held.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<WrappedLineKey, List<class_5481>>?): Boolean {
            return this.size > MAX_WRAPPED_LINE_CACHE_ENTRIES
        }
    }

    /**
     * Rebuilds the context list while keeping the selected name, then lays out the top button
     * pair, the search field and the footer pair from layout regions. Running it again with
     * unchanged content keeps the scroll position instead of reloading.
     */
    protected override fun method_25426() {
        this.uiRuntime.reset()
        this.restoreContextSelection(true)

        val layout = computeLayout()
        val panel = layout.getRegion("logs_panel")
        // The gap shrinks only for very narrow panels. For example, a 600-wide panel gives gap 8,
        // buttonWidth min(280, 296) = 280 and buttonsX = left + (600 − 560 − 8) / 2 = left + 16,
        // which centres the pair.
        val gap = minOf(BUTTON_GAP, (panel.width - 2).coerceAtLeast(0))
        val buttonWidth = minOf(280, (panel.width - gap).coerceAtLeast(0) / 2)
        val buttonY = TOP_BUTTON_Y
        val buttonsX = panel.left + (panel.width - buttonWidth * 2 - gap) / 2
        val typeButtonX = buttonsX + buttonWidth + gap
        // Both top buttons are turned off when they have no width or when their bottom edge, 32 +
        // 20 = 52, would pass field_22790.
        val topButtonsEnabled = buttonWidth > 0 && buttonY + BUTTON_HEIGHT <= this.field_22790

        this.contextButton = this.method_37063(class_4185.method_46430(this.buildContextLabel()) { this.cycleContext() }
            .method_46434(buttonsX, buttonY, buttonWidth, BUTTON_HEIGHT)
            .method_46431())
        this.contextButton?.field_22764 = topButtonsEnabled
        this.contextButton?.field_22763 = topButtonsEnabled

        // Switching type steps selectedLogType to its next value and reloads from the start of the
        // scroll range.
        this.typeButton = this.method_37063(class_4185.method_46430(this.buildTypeLabel()) {
            this.selectedLogType = this.selectedLogType.next()
            this.reloadLog(true)
        }
            .method_46434(typeButtonX, buttonY, buttonWidth, BUTTON_HEIGHT)
            .method_46431())
        this.typeButton?.field_22764 = topButtonsEnabled
        this.typeButton?.field_22763 = topButtonsEnabled

        this.layoutSearchField()

        // Footer buttons use the same centring rule as the top pair, capped at 150 wide, and are
        // enabled only when the footer region is at least one button tall.
        val footerX = layout.getRegion("logs_footer").left
        val footerY = layout.getRegion("logs_footer").top
        val footerGap = minOf(BUTTON_GAP, (layout.getRegion("logs_footer").width - 2).coerceAtLeast(0))
        val footerWidth = minOf(150, (layout.getRegion("logs_footer").width - footerGap).coerceAtLeast(0) / 2)
        val footerButtonsX = footerX + (layout.getRegion("logs_footer").width - footerWidth * 2 - footerGap) / 2
        val backButtonX = footerButtonsX + footerWidth + footerGap
        val footerEnabled = footerWidth > 0 && layout.getRegion("logs_footer").height >= BUTTON_HEIGHT

        // Refresh rereads the context list, keeping the selected name, and reloads without
        // resetting scroll, so applySearchFilter clamps the old offset.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.custom_chat.logs.refresh")) {
            this.restoreContextSelection(true)
            this.reloadLog(false)
        }
            .method_46434(footerButtonsX, footerY, footerWidth, BUTTON_HEIGHT)
            .method_46431()
            .also {
                it.field_22764 = footerEnabled
                it.field_22763 = footerEnabled
            })
        this.method_37063(class_4185.method_46430(class_2561.method_43471("screen.custom_chat.logs.back")) { this.method_25419() }
            .method_46434(backButtonX, footerY, footerWidth, BUTTON_HEIGHT)
            .method_46431()
            .also {
                it.field_22764 = footerEnabled
                it.field_22763 = footerEnabled
            })

        // When the context and type match the last load, only rewrap for a possibly new width and
        // clamp the offset; otherwise read the log again.
        if (this.loadedContextName == this.currentContext()?.name && this.loadedLogType == this.selectedLogType) {
            this.rebuildWrappedLines()
            this.scrollOffset = this.scrollOffset.coerceIn(0, this.maxScrollOffset())
            this.updateButtonStates()
        } else {
            this.reloadLog(true)
        }
    }

    /**
     * Creates a new search field in the logs_search region, at least 1×1, and fills it with the
     * stored searchQuery so the text survives re-initialization.
     */
    private fun layoutSearchField() {
        val searchRegion = computeLayout().getRegion("logs_search")
        this.searchField = this.method_37063(
            class_342(
                this.field_22793,
                searchRegion.left,
                searchRegion.top,
                maxOf(1, searchRegion.width),
                maxOf(1, searchRegion.height),
                class_2561.method_43471("customchat.logs.search.placeholder")
            )
        )
        searchField!!.method_1880(128)
        searchField!!.method_1852(searchQuery)
        searchField!!.method_47404(class_2561.method_43471("customchat.logs.search.placeholder"))
        searchField!!.method_1858(false)
        searchField!!.method_71503(true)
        // The field is hidden and inactive when the region has no area.
        searchField!!.field_22764 = !searchRegion.isEmpty
        searchField!!.field_22763 = !searchRegion.isEmpty
        // The equality check stops setSearchQuery, which pushes its text back into the field, from
        // filtering twice if that push reaches this listener.
        searchField!!.method_1863 { query ->
            if (query != this.searchQuery) {
                this.setSearchQuery(query)
            }
        }
    }

    /**
     * Publishes the layout to uiRuntime and paints the background, title, search frame, header and
     * log panel, then the widgets on top. uiRuntime.render runs in finally so its queued output is
     * flushed even if a draw step throws.
     */
    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        val layout = computeLayout()

        this.uiRuntime.layoutSnapshot = layout
        try {
            this.drawBackground(graphics)
            graphics.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, TITLE_Y, -1)
            this.drawSearchField(graphics)
            this.drawHeader(graphics)
            this.drawLogPanel(graphics)
            super.method_25394(graphics, mouseX, mouseY, partialTick)
        } finally {
            this.uiRuntime.render(graphics)
        }
    }

    /**
     * Left empty because drawBackground already fills the whole screen inside the render method.
     */
    override fun method_25420(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
    }

    private fun drawBackground(graphics: class_332) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, SCREEN_BACKGROUND_COLOR)
    }

    override fun method_25404(keyEvent: class_11908): Boolean {
        // Ctrl+F moves focus to the search field.
        if (this.field_22787.method_74188() && keyEvent.method_74228() == GLFW.GLFW_KEY_F) {
            this.focusSearchField()
            return true
        }

        // Escape clears a non-blank query only while the search field has focus. Otherwise it
        // falls through to the default handling.
        if (keyEvent.method_74228() == GLFW.GLFW_KEY_ESCAPE) {
            val searchField = this.searchField
            if (searchField != null && searchField.method_25370() && this.searchQuery.isNotBlank()) {
                this.setSearchQuery("")
                return true
            }
        }

        // Page and Home/End keys are consumed only when they actually move the view; otherwise the
        // event falls through to super. PAGE_UP moves one screenful toward older rows.
        when (keyEvent.method_74228()) {
            GLFW.GLFW_KEY_PAGE_UP -> {
                if (this.scrollBy(this.visibleLineCount())) {
                    return true
                }
            }
            GLFW.GLFW_KEY_PAGE_DOWN -> {
                if (this.scrollBy(-this.visibleLineCount())) {
                    return true
                }
            }
            // Home goes to the oldest rows and End to the newest, because offsets count up from
            // the bottom.
            GLFW.GLFW_KEY_HOME -> {
                if (this.scrollToTop()) {
                    return true
                }
            }
            GLFW.GLFW_KEY_END -> {
                if (this.scrollToBottom()) {
                    return true
                }
            }
        }

        return super.method_25404(keyEvent)
    }

    /**
     * Wheel scrolling applies only over logs_panel; a positive amount shows 3 older rows.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (verticalAmount != 0.0 && this.isOverLogPanel(mouseX, mouseY)) {
            return this.scrollBy(if (verticalAmount > 0.0) MOUSE_SCROLL_LINES else -MOUSE_SCROLL_LINES)
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /**
     * Returns to the parent screen, or does nothing when field_22787 is null.
     */
    override fun method_25419() {
        val client = this.field_22787 ?: return
        client.method_1507(this.parent)
    }

    /**
     * Rereads the context list and picks an index: 0 when the list is empty, the previous
     * context's new index when its name survives, and otherwise the old index clamped. For
     * example, with "c" selected at index 2 in [a, b, c], a reload giving [a, c] selects index 1,
     * and a reload giving [a, b] clamps the index to 1.
     */
    private fun restoreContextSelection(restoreSelection: Boolean) {
        val previousContextName = this.currentContext()?.name
        this.contexts = gatherContexts()
        this.selectedContextIndex = when {
            this.contexts.isEmpty() -> 0
            restoreSelection && previousContextName != null -> {
                val restoredIndex = this.contexts.indexOfFirst { it.name == previousContextName }
                if (restoredIndex >= 0) restoredIndex else this.selectedContextIndex.coerceIn(0, this.contexts.lastIndex)
            }
            else -> this.selectedContextIndex.coerceIn(0, this.contexts.lastIndex)
        }
    }

    /**
     * Reads content for the current context and type, stores it with a status text, then reapplies
     * the query. With a non-blank query, the view opens at the oldest match regardless of
     * resetScroll.
     */
    private fun reloadLog(resetScroll: Boolean) {
        val load = this.resolveLogContent()

        this.loadedContextName = this.currentContext()?.name
        this.loadedLogType = this.selectedLogType
        this.rawLines = load.lines
        val loadedSearchableLines = load.searchableLines
        // Searchable lines are used only when they line up one to one with display lines;
        // otherwise the display lines themselves are searched.
        this.rawSearchableLines = if (loadedSearchableLines.size == this.rawLines.size) loadedSearchableLines else this.rawLines
        this.loadedLineCount = load.lines.size
        this.statusText = when (load.status) {
            ReadableLogStatus.LOADED -> class_2561.method_43469("screen.custom_chat.logs.loaded_lines", this.loadedLineCount)
            ReadableLogStatus.EMPTY,
            ReadableLogStatus.NOT_FOUND -> class_2561.method_43471("customchat.logs.empty")
            ReadableLogStatus.READ_ERROR -> class_2561.method_43471("screen.custom_chat.logs.read_error")
            ReadableLogStatus.NO_CONTEXTS -> class_2561.method_43471("screen.custom_chat.logs.no_contexts")
        }

        this.applySearchFilter(resetScroll, this.searchQuery.isNotBlank())
        this.updateButtonStates()
    }

    /**
     * Readable contexts are inserted first and kept; a binary context is added only when no
     * readable context has the same name. The result is sorted by name.
     */
    private fun gatherContexts(): List<ReadableLogs.LogContext> {
        val contextByName = LinkedHashMap<String, ReadableLogs.LogContext>()
        for (context in ReadableLogs.listContexts()) {
            contextByName[context.name] = context
        }
        for (context in BinaryLogPaths.listContexts()) {
            contextByName.putIfAbsent(context.name, context)
        }
        return contextByName.values.sortedWith(ContextNameComparator())
    }

    /**
     * When binary logs are not both enabled and primary, only readable lines are used. Otherwise
     * both sources are read and the first matching rule wins: both loaded → merged; one loaded →
     * that one; binary read error → binary; binary empty with no readable file → binary; anything
     * else → the readable result, whatever its status.
     */
    private fun resolveLogContent(): ChatLogFile {
        val context = this.currentContext()
        val config = ConfigHolder.config
        if (!config.binaryLogsEnabled || !config.binaryLogsPrimaryInLogsViewer) {
            val loaded = ReadableLogs.readLines(context, this.selectedLogType)
            return ChatLogFile(loaded.status, loaded.path, loaded.lines)
        }

        val binary = BinaryLogReader.readContext(context, this.selectedLogType)
        val buffered = ReadableLogs.readLines(context, this.selectedLogType)
        if (binary.status == ReadableLogStatus.LOADED && buffered.status == ReadableLogStatus.LOADED) {
            return mergeBufferedLines(binary, buffered.lines)
        }
        if (binary.status == ReadableLogStatus.LOADED) {
            return binary
        }
        if (buffered.status == ReadableLogStatus.LOADED) {
            return ChatLogFile(buffered.status, buffered.path, buffered.lines)
        }
        if (binary.status == ReadableLogStatus.READ_ERROR) {
            return binary
        }
        if (binary.status == ReadableLogStatus.EMPTY && buffered.status == ReadableLogStatus.NOT_FOUND) {
            return binary
        }
        return ChatLogFile(buffered.status, buffered.path, buffered.lines)
    }

    // Adds buffered lines not yet present in the binary log, then keeps the newest 2000 ordered by timestamp prefix
    private fun mergeBufferedLines(binary: ChatLogFile, bufferedLines: List<String>): ChatLogFile {
        // Binary searchable lines are used only when they are aligned with the binary display
        // lines, the same rule reloadLog applies.
        val binarySearchableLines = if (binary.searchableLines.size == binary.lines.size) binary.searchableLines else binary.lines
        val merged = ArrayList<MergedLogLine>(binary.lines.size + bufferedLines.size)
        // Holds a count per binary line key, so each buffered line uses up one matching count
        // instead of being added again. For example, a line that appears twice in the binary log
        // and three times in the buffer gives two skips and one appended copy.
        val remainingBuffered = HashMap<String, Int>()
        binary.lines.forEachIndexed { index, line ->
            merged.add(MergedLogLine(line, binarySearchableLines[index]))
            // Keys compare only the first 4096 characters, so longer lines that share that prefix
            // count as the same line.
            val key = this.truncateKey(line)
            remainingBuffered[key] = (remainingBuffered[key] ?: 0) + 1
        }
        for (line in bufferedLines) {
            val key = this.truncateKey(line)
            val count = remainingBuffered[key] ?: 0
            if (count > 0) {
                if (count == 1) {
                    remainingBuffered.remove(key)
                } else {
                    remainingBuffered[key] = count - 1
                }
                continue
            }
            merged.add(MergedLogLine(line, line))
        }

        // sortedWith is stable, so lines with equal keys keep binary-before-buffered order. Keys
        // compare as plain strings, and takeLast keeps the 2000 lines that sort last.
        val sorted = merged
            .sortedWith(Comparator<MergedLogLine> { a, b ->
                val ka = this.extractSortKey(a.displayLine)
                val kb = this.extractSortKey(b.displayLine)
                ka.compareTo(kb)
            })
            .takeLast(2000)
        return ChatLogFile(
            ReadableLogStatus.LOADED,
            binary.path,
            sorted.map { it.displayLine },
            sorted.map { it.searchableLine }
        )
    }

    /**
     * Returns the first MAX_READABLE_LINE_IDENTITY_CHARS characters of a longer line, or the line
     * unchanged otherwise.
     */
    private fun truncateKey(line: String): String {
        return if (line.length > MAX_READABLE_LINE_IDENTITY_CHARS) line.substring(0, MAX_READABLE_LINE_IDENTITY_CHARS) else line
    }

    /**
     * Pairs a line's display text with the text searched for it, so merging and sorting keep the
     * two together.
     */
    data class MergedLogLine(val displayLine: String, val searchableLine: String)

    // Lines without a short leading "[...]" prefix sort after all prefixed lines
    private fun extractSortKey(line: String): String {
        /**
         * The first ']' must be at index 1 to 24, so "[12:03:45] hi" gives the key "12:03:45",
         * while "[]x" or a later bracket falls back. The fallback keeps the full line, so lines
         * without a prefix still sort among themselves by text.
         */
        val closeBracket = line.indexOf(']')
        return if (line.startsWith('[') && closeBracket in 1..24) {
            line.substring(1, closeBracket)
        } else {
            "\uFFFF$line"
        }
    }

    /**
     * Turns each visible log line into rows fitted to the logs_content width, with a limit of 8
     * rows per line, and reuses cached results. A zero-width or empty view yields no rows.
     */
    private fun rebuildWrappedLines() {
        val layout = computeLayout()
        val contentWidth = layout.getRegion("logs_content").width

        if (contentWidth <= 0 || this.visibleRawLines.isEmpty()) {
            this.wrappedLines = emptyList()
            return
        }

        // The revision is part of each key, so after it changes, old entries stop matching and age
        // out of the LRU.
        val resourceRevision = LogMetrics.currentRevision()
        val wrapped = mutableListOf<class_5481>()
        for (line in this.visibleRawLines) {
            val key = WrappedLineKey(line, contentWidth, resourceRevision)
            val cached = this.wrappedLineCache.get(key)
            val lines = cached ?: run {
                val wrappedLines: List<class_5481> = TextWrapper.wrapText(
                    this.field_22793,
                    class_2561.method_43470(line),
                    contentWidth,
                    MAX_WRAPPED_LINES_PER_LOG_LINE,
                    MAX_LOG_LAYOUT_INPUT_CHARS
                )
                // A line that wraps to nothing still takes one row, so blank log lines stay
                // visible as gaps.
                val value: List<class_5481> = if (wrappedLines.isEmpty()) listOf(class_5481.field_26385) else wrappedLines
                this.wrappedLineCache.put(key, value)
                value
            }
            wrapped.addAll(lines)
        }

        this.wrappedLines = wrapped
    }

    /**
     * Draws the current context name, or the no-contexts text, centred at logs_header_top, with
     * the counter one font line plus 4 pixels below.
     */
    private fun drawHeader(graphics: class_332) {
        val headerY = this.headerTop()
        val contextLabel = class_2561.method_43470(this.currentContext()?.name ?: class_2561.method_43471("screen.custom_chat.logs.no_contexts").getString())
        // The name is passed with a width of field_22789 minus 36, and never less than 1.
        val headerText = this.field_22793.method_27523(contextLabel.getString(), maxOf(1, this.field_22789 - 36))
        graphics.method_25300(this.field_22793, headerText, this.field_22789 / 2, headerY, -3418655)
        graphics.method_27534(this.field_22793, this.buildCounterText(), this.field_22789 / 2, headerY + this.field_22793.field_2000 + 4, -7035976)
    }

    /**
     * Paints the panel frame, then either the centred status text when there are no rows, or the
     * window of rows chosen by scrollOffset, clipped to logs_content.
     */
    private fun drawLogPanel(graphics: class_332) {
        val layout = computeLayout()
        val logsPanel = layout.getRegion("logs_panel")
        val panelX = logsPanel.left
        val panelY = logsPanel.top
        val panelRight = logsPanel.right
        val panelBottom = logsPanel.bottom
        this.drawTexturedPanel(graphics, LOG_PANEL_TEXTURE, panelX, panelY, panelRight, panelBottom, PANEL_BACKGROUND_COLOR, PANEL_TEXTURE_SIZE, PANEL_TEXTURE_SIZE)
        graphics.method_73198(panelX, panelY, panelRight - panelX, panelBottom - panelY, PANEL_BORDER_COLOR)

        val logsContent = layout.getRegion("logs_content")
        val contentX = logsContent.left
        val contentTop = logsContent.top
        val contentBottom = logsContent.bottom

        if (this.wrappedLines.isEmpty()) {
            val message = this.buildStatusText()
            graphics.method_27534(this.field_22793, message, this.field_22789 / 2, (contentTop + contentBottom - this.field_22793.field_2000) / 2, -1906448)
            return
        }

        val visibleLines = visibleLineCount()
        // For example, with 50 rows, 10 visible and offset 5: end = 45 and start = 35, so rows 35
        // to 44 are drawn from top to bottom.
        val end = (this.wrappedLines.size - this.scrollOffset).coerceIn(0, this.wrappedLines.size)
        val start = maxOf(0, end - visibleLines)
        val visibleSubList = this.wrappedLines.subList(start, end)

        this.uiRuntime.scissorStack.withScissor(graphics, logsContent) {
            var y = contentTop
            for (line in visibleSubList) {
                // Stops before any row whose font height would cross the bottom edge, even inside
                // the scissor.
                if (y + this.field_22793.field_2000 > contentBottom) {
                    break
                }
                graphics.method_35720(this.field_22793, line, contentX, y, -1)
                val stats = this.uiRuntime.debugStats
                stats.renderedTextLineCount = stats.renderedTextLineCount + 1
                // Rows advance by LINE_STEP (11), independent of the font line height used in the
                // bottom check.
                y += LINE_STEP
            }
        }
    }

    private fun drawSearchField(graphics: class_332) {
        val searchRegion = computeLayout().getRegion("logs_search")
        val x = searchRegion.left
        val y = searchRegion.top
        val right = searchRegion.right
        val bottom = searchRegion.bottom
        this.drawTexturedPanel(graphics, SEARCH_FIELD_TEXTURE, x, y, right, bottom, SEARCH_FIELD_BACKGROUND_COLOR, SEARCH_FIELD_TEXTURE_WIDTH, SEARCH_FIELD_TEXTURE_HEIGHT)
        graphics.method_73198(x, y, searchRegion.width, searchRegion.height, PANEL_BORDER_COLOR)
    }

    /**
     * Stores the query, mirrors it into the field and refilters, always opening at the oldest
     * matching row.
     */
    private fun setSearchQuery(query: String) {
        this.searchQuery = query
        this.searchField?.method_1852(query)
        this.applySearchFilter(true, true)
    }

    /**
     * Matches the trimmed query case-insensitively as a substring of rawSearchableLines, by index.
     * It then rewraps and picks the offset: scrollToEnd wins over resetScroll, and when neither is
     * set the current offset is clamped to the new range.
     */
    private fun applySearchFilter(resetScroll: Boolean, scrollToEnd: Boolean) {
        val query = this.searchQuery.trim()
        this.visibleRawLines = if (query.isBlank()) {
            this.rawLines
        } else {
            this.rawLines.filterIndexed { index, _ ->
                this.rawSearchableLines[index].contains(query, ignoreCase = true)
            }
        }
        this.rebuildWrappedLines()
        this.scrollOffset = when {
            scrollToEnd -> this.maxScrollOffset()
            resetScroll -> 0
            else -> this.scrollOffset.coerceIn(0, this.maxScrollOffset())
        }
    }

    /**
     * Does nothing when the field has not been created yet.
     */
    private fun focusSearchField() {
        val searchField = this.searchField ?: return
        this.method_48265(searchField)
        searchField.method_25365(true)
        searchField.method_1872(false)
    }

    /**
     * A blank query shows the loaded count; otherwise it shows matching lines out of loaded lines,
     * both counted in log lines rather than rows.
     */
    private fun buildCounterText(): class_2561 {
        return if (this.searchQuery.isBlank()) {
            class_2561.method_43469("screen.custom_chat.logs.loaded_lines", this.loadedLineCount)
        } else {
            class_2561.method_43469(
                "customchat.logs.search.counter",
                this.visibleRawLines.size,
                this.loadedLineCount
            )
        }
    }

    /**
     * The no-results text appears only when lines were loaded and the query excluded every one;
     * otherwise the load status is shown.
     */
    private fun buildStatusText(): class_2561 {
        return if (this.searchQuery.isNotBlank() && this.rawLines.isNotEmpty() && this.visibleRawLines.isEmpty()) {
            class_2561.method_43471("customchat.logs.search.no_results")
        } else {
            this.statusText
        }
    }

    /**
     * Cache key: the same text at a different width or resource revision is wrapped separately.
     */
    data class WrappedLineKey(val line: String, val width: Int, val resourceRevision: Int)

    /**
     * Advances to the next context, wrapping to the first after the last; with no contexts it only
     * reloads.
     */
    private fun cycleContext() {
        if (this.contexts.isEmpty()) {
            this.reloadLog(true)
            return
        }

        this.selectedContextIndex = (this.selectedContextIndex + 1) % this.contexts.size
        this.reloadLog(true)
    }

    /**
     * Returns whether the offset changed, so callers can fall through when clamping leaves it the
     * same. For example, offset 38 with a maximum of 40, scrolled by 3, becomes 40 and returns
     * true.
     */
    private fun scrollBy(amount: Int): Boolean {
        if (amount == 0 || this.wrappedLines.isEmpty()) {
            return false
        }

        val newOffset = (this.scrollOffset + amount).coerceIn(0, this.maxScrollOffset())
        if (newOffset == this.scrollOffset) {
            return false
        }

        this.scrollOffset = newOffset
        return true
    }

    /**
     * Top means the largest offset, which shows the oldest rows.
     */
    private fun scrollToTop(): Boolean {
        val newOffset = this.maxScrollOffset()
        if (newOffset == this.scrollOffset) {
            return false
        }

        this.scrollOffset = newOffset
        return true
    }

    /**
     * Bottom is offset 0, which shows the newest rows.
     */
    private fun scrollToBottom(): Boolean {
        if (this.scrollOffset == 0) {
            return false
        }

        this.scrollOffset = 0
        return true
    }

    /**
     * Refreshes both labels; the context button stays inactive while there are no contexts,
     * regardless of the layout check made during initialization.
     */
    private fun updateButtonStates() {
        this.contextButton?.method_25355(this.buildContextLabel())
        this.contextButton?.field_22763 = this.contexts.isNotEmpty()
        this.typeButton?.method_25355(this.buildTypeLabel())
    }

    private fun buildContextLabel(): class_2561 {
        val name = this.currentContext()?.name ?: class_2561.method_43471("screen.custom_chat.logs.no_contexts").getString()
        return class_2561.method_43471("screen.custom_chat.logs.context").method_27693(": ").method_27693(name)
    }

    private fun buildTypeLabel(): class_2561 {
        return class_2561.method_43471("screen.custom_chat.logs.type")
            .method_27693(": ")
            .method_10852(class_2561.method_43471(this.selectedLogType.getTranslationKey()))
    }

    /**
     * Null when the list is empty or the index is out of range.
     */
    private fun currentContext(): ReadableLogs.LogContext? {
        return this.contexts.getOrNull(this.selectedContextIndex)
    }

    /**
     * Zero when the content area is shorter than one font line; otherwise content height / 11, and
     * at least 1. For example, 120 pixels gives 10 rows.
     */
    private fun visibleLineCount(): Int {
        val contentHeight = computeLayout().getRegion("logs_content").height
        if (contentHeight < this.field_22793.field_2000) {
            return 0
        }
        return maxOf(1, contentHeight / LINE_STEP)
    }

    /**
     * Rows that can sit below the view. For example, 50 rows with 10 visible gives 40, and fewer
     * rows than fit gives 0.
     */
    private fun maxScrollOffset(): Int {
        return maxOf(0, this.wrappedLines.size - this.visibleLineCount())
    }

    private fun isOverLogPanel(mouseX: Double, mouseY: Double): Boolean {
        return computeLayout().getRegion("logs_panel").containsPoint(mouseX, mouseY)
    }

    /**
     * Stretches the texture over the rectangle from left/top to right/bottom, tinted with color,
     * using the shared texture painter.
     */
    private fun drawTexturedPanel(graphics: class_332, texture: class_2960, left: Int, top: Int, right: Int, bottom: Int, color: Int, textureWidth: Int, textureHeight: Int) {
        val painter: TextureRenderer = this.uiRuntime.texturePainter
        painter.draw(
            graphics,
            this.field_22787?.method_1478(),
            UiRect.of(left, top, right - left, bottom - top),
            UiTextureSpec(texture, textureWidth, textureHeight, TextureMode.STRETCH, null, null, color, false, false)
        )
    }

    private fun logsPanelTop(): Int = computeLayout().getRegion("logs_panel").top

    private fun logsPanelBottom(): Int = computeLayout().getRegion("logs_panel").bottom

    private fun headerTop(): Int {
        return computeLayout().getMetric("logs_header_top")
    }

    /**
     * Recomputes regions only when width, height or font line height differ from the cached key;
     * each rebuild increments the debug layoutRebuildCount.
     */
    private fun computeLayout(): ScreenLayout {
        val key = Triple(this.field_22789, this.field_22790, this.field_22793.field_2000)
        val cached = this.cachedLayout
        if (this.layoutCacheKey == key && cached != null) {
            return cached
        }
        val layout = this.layoutEngine.calculateLogsLayout(ChatLayoutCalculator.LogsRequest(
            this.field_22789, this.field_22790, SIDE_MARGIN, BOTTOM_MARGIN, BUTTON_HEIGHT,
            TOP_BUTTON_Y, BUTTON_GAP, SEARCH_FIELD_HEIGHT, SEARCH_TO_HEADER_GAP,
            HEADER_TO_PANEL_GAP, PANEL_PADDING, this.field_22793.field_2000, MAX_PANEL_WIDTH
        ))
        this.layoutCacheKey = key
        this.cachedLayout = layout
        this.uiRuntime.debugStats.layoutRebuildCount++
        return layout
    }

    companion object {
        private const val TITLE_Y = 12
        private const val TOP_BUTTON_Y = 32
        private const val SIDE_MARGIN = 18
        private const val BOTTOM_MARGIN = 10
        private const val BUTTON_GAP = 8
        private const val BUTTON_HEIGHT = 20
        private const val SEARCH_FIELD_TOP_GAP = 8
        private const val SEARCH_FIELD_HEIGHT = 18
        private const val SEARCH_TO_HEADER_GAP = 8
        private const val HEADER_TO_PANEL_GAP = 14
        private const val PANEL_PADDING = 8
        private const val MAX_PANEL_WIDTH = 760
        /**
         * Vertical pixels per drawn row, and also the divisor used by visibleLineCount.
         */
        private const val LINE_STEP = 11
        private const val MOUSE_SCROLL_LINES = 3
        /**
         * Limits passed to TextWrapper.wrapText for the number of rows per log line and for input
         * characters.
         */
        private const val MAX_WRAPPED_LINES_PER_LOG_LINE = 8
        private const val MAX_LOG_LAYOUT_INPUT_CHARS = 4096
        private const val MAX_READABLE_LINE_IDENTITY_CHARS = 4096
        /**
         * Upper bound on WrappedLineCache entries before the least recently used one is dropped.
         */
        private const val MAX_WRAPPED_LINE_CACHE_ENTRIES = 4096
        private const val SCREEN_BACKGROUND_COLOR = -1072689136
        private const val PANEL_BACKGROUND_COLOR = -871689696
        private const val PANEL_BORDER_COLOR = -2007078233
        private const val SEARCH_FIELD_BACKGROUND_COLOR = -872085749

        private val LOG_PANEL_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/3/f27874236050995.png")
        private const val PANEL_TEXTURE_SIZE = 32

        private val SEARCH_FIELD_TEXTURE: class_2960 = class_2960.method_60655("custom-chat", "textures/r/0/928b05154ec777b.png")
        private const val SEARCH_FIELD_TEXTURE_WIDTH = 128
        private const val SEARCH_FIELD_TEXTURE_HEIGHT = 18
    }
}
