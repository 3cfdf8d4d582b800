/*
 * Edits chat settings through a working copy of ConfigHolder.config plus four rank tooltip flags
 * kept on the screen, and writes them back only in saveSettings, which Apply, Done and several
 * action buttons call. The selected category, or every category filtered by the search tokens,
 * becomes a list of SettingRow objects. rebuildWidgets hands each row's widgets to method_37063,
 * and updateRowLayout places them for the current scroll offset. Toggles, sliders and cycle
 * buttons write to the copy at once, but text fields only write in apply, so category switches,
 * typed searches, resets and saves call applyRows before rebuilding. Layout is cached per screen
 * size, and rows are drawn clipped to settings_list.
 */
package ru.renvovio.customchat.layout

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_12225
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_342
import net.minecraft.class_357
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5250
import net.minecraft.class_7919
import org.lwjgl.glfw.GLFW
import ru.renvovio.customchat.client.config.ChatInputStyle
import ru.renvovio.customchat.client.config.ChatSettings
import ru.renvovio.customchat.client.config.ConfigHolder
import ru.renvovio.customchat.client.config.RankTooltipsConfigManager


/**
 * The screen passed as parent is used only by method_25419, which hands it to
 * field_22787.method_1507 when closing; it may be null.
 */
class ChatSettingsScreen(
    private val parent: class_437?,
) : class_437(class_2561.method_43471("config.custom_chat.title")) {

    /**
     * Working copy that the row lambdas read and write; ConfigHolder.config only changes when
     * saveSettings copies this object into it field by field. saveSettings then replaces it with a
     * fresh copy and rebuilds the rows, because old rows still point at the previous object.
     */
    private var workingConfig: ChatSettings = ConfigHolder.config.copy()
    /**
     * Pending rank tooltip values, seeded from RankTooltipsConfigManager.config when the screen is
     * created and written back only by saveSettings; the RANK_TOOLTIPS and DEBUG_ABOUT rows reach
     * them through the screen instead of through workingConfig.
     */
    private var rankTooltipsEnabled: Boolean = RankTooltipsConfigManager.config.rankTooltipsEnabled
    private var rankTooltipsOnGlyphs: Boolean = RankTooltipsConfigManager.config.rankTooltipsOnGlyphs
    private var rankTooltipsOnPlayerNames: Boolean = RankTooltipsConfigManager.config.rankTooltipsOnPlayerNames
    private var rankTooltipsDebug: Boolean = RankTooltipsConfigManager.config.rankTooltipsDebug

    /**
     * Chooses the rows shown while the search is blank, the fields resetCategory resets, whether
     * the reset button is active and which sidebar button uses CATEGORY_SELECTED; every new screen
     * starts at GENERAL.
     */
    private var selectedCategory: SettingsCategory = SettingsCategory.GENERAL
    /**
     * Rows built by the last rebuildWidgets; they are discarded and recreated on every rebuild,
     * and their order here is also the drawing and layout order.
     */
    private var rows: List<SettingRow> = emptyList()

    /**
     * Pixels scrolled down from the top of the row stack, kept in 0..maxScrollOffset() by scrollBy
     * and rebuildWidgets; the first row is placed at listTop() - scrollOffset.
     */
    private var scrollOffset: Int = 0
    /**
     * Line drawn above the footer by renderFooterStatus, where blank text draws nothing. It starts
     * empty, is cleared on a category change and is set by saves, resets and actions.
     */
    private var statusText: class_2561 = class_2561.method_43473()
    /**
     * Keeps the Reset button created in addFooterButtons; it is replaced on every rebuild.
     */
    private var resetButton: class_4185? = null

    /**
     * The current search box, or null from the start of rebuildWidgets until addSearchField runs;
     * focusSearchField does nothing while it is null.
     */
    private var searchField: SearchField? = null
    /**
     * Raw search text. Blank shows selectedCategory; anything else is split into tokens that
     * filter rows from all categories.
     */
    private var searchQuery: String = ""

    /**
     * Cleared at the start of each draw and set by SettingRow.render when the pointer is over a
     * row but not over one of its visible widgets; it is drawn after everything else.
     */
    private var hoveredTooltip: List<class_2561> = emptyList()
    /**
     * Row widgets as returned by method_37063. method_25394 skips them in its general pass so
     * renderSettingsList can draw them clipped to the list, and method_25402 hides them for clicks
     * outside the list.
     */
    private var rowWidgets: Set<class_339> = emptySet()

    /**
     * Holds the per-frame layout snapshot, the scissor stack, the texture painter and the debug
     * stats; method_25394 calls end on it in a finally block.
     */
    private val uiRuntime = LayoutRenderer()
    private val layoutEngine = ChatLayoutCalculator()
    /**
     * Width and height the cached layout was built for; layout() builds a new one whenever the
     * pair differs.
     */
    private var layoutCacheKey: Pair<Int, Int>? = null
    private var cachedLayout: ScreenLayout? = null

    override fun method_25420(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is painted in method_25394 instead.
    }

    /**
     * Builds the search field, the category buttons, the rows and the footer.
     */
    override fun method_25426() {
        // Calls rebuildWidgets without focusing the search field; the current category, query and
        // scroll offset carry over, and the offset is clamped to the rebuilt rows.
        rebuildWidgets()
    }

    /**
     * Draws back to front: background fill, sidebar and panel textures, header icon and title,
     * category title, every non-row widget, then the rows and row widgets clipped to
     * settings_list, the status line, and last any row tooltip, so the tooltip covers everything
     * below it.
     */
    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The layout is computed once here and stored on uiRuntime before any drawing; later
        // layout() calls in the same frame return the same cached object unless the size changed.
        val screenLayout = layout()
        uiRuntime.layoutSnapshot = screenLayout
        hoveredTooltip = emptyList()
        // The finally makes uiRuntime.end run even when a draw step throws.
        try {
            renderBackground(graphics)
            renderSidebarAndPanels(graphics)
            renderHeaderIcon(graphics)
            renderCategoryTitle(graphics)
            // Footer, sidebar and search widgets are drawn here without clipping; row widgets are
            // left out so they are drawn only inside the list scissor.
            method_25396()
                .filterIsInstance<class_339>()
                .filter { it !in rowWidgets }
                .forEach { it.method_25394(graphics, mouseX, mouseY, partialTick) }
            // Anything drawn in the lambda is cut to the settings_list region, so a row scrolled
            // half out of view shows only its visible part. The lambda passes this screen because
            // renderSettingsList takes the screen as a parameter.
            uiRuntime.scissorStack.withScissor(
                graphics,
                screenLayout.getRegion("settings_list"),
            ) { renderSettingsList(this, graphics, mouseX, mouseY, screenLayout, partialTick) }
            renderFooterStatus(graphics)
            // The tooltip comes last so it sits over the list and the footer; it holds at most one
            // entry, the description key of the hovered row.
            if (hoveredTooltip.isNotEmpty()) {
                graphics.method_51434(field_22793, hoveredTooltip, mouseX, mouseY)
            }
        } finally {
            uiRuntime.end(graphics)
        }
    }

    /**
     * Checks keys in priority order: the method_74188 plus F chord focuses the search, Escape
     * clears a focused non-empty search, then Escape closes and Page Up, Page Down, Home and End
     * scroll; every other key goes to super.
     */
    override fun method_25404(event: class_11908): Boolean {
        if (field_22787.method_74188() && event.method_74228() == GLFW.GLFW_KEY_F) {
            focusSearchField()
            return true
        }
        // Escape only clears the query when the search box has focus and the query is not blank;
        // in every other case it falls through to the branch below and closes the screen.
        if (event.method_74228() == GLFW.GLFW_KEY_ESCAPE && searchField?.method_25370() == true && searchQuery.isNotBlank()) {
            setSearchQuery("")
            return true
        }
        return when (event.method_74228()) {
            GLFW.GLFW_KEY_ESCAPE -> {
                method_25419()
                true
            }
            GLFW.GLFW_KEY_PAGE_UP -> {
                // Moves up by one list height minus ROW_GAP, so 6 px of the previous view stays on
                // screen; with a 200 px list this scrolls 194 px. scrollBy clamps the result at 0.
                scrollBy(-listHeight() + ROW_GAP)
                true
            }
            GLFW.GLFW_KEY_PAGE_DOWN -> {
                scrollBy(listHeight() - ROW_GAP)
                true
            }
            GLFW.GLFW_KEY_HOME -> {
                // Home and End set the offset directly, so they call updateRowLayout themselves;
                // without it the widgets would keep their old positions while the rows are drawn
                // at the new ones.
                scrollOffset = 0
                updateRowLayout()
                true
            }
            GLFW.GLFW_KEY_END -> {
                scrollOffset = maxScrollOffset()
                updateRowLayout()
                true
            }
            else -> super.method_25404(event)
        }
    }

    /**
     * Each wheel event with any nonzero vertical amount moves a fixed SCROLL_STEP of 24 px,
     * whatever its size; positive amounts scroll up. Outside the list the event goes to super.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (verticalAmount != 0.0 && isMouseOverList(mouseX, mouseY)) {
            scrollBy(if (verticalAmount > 0.0) -SCROLL_STEP else SCROLL_STEP)
            return true
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    /**
     * Text box that paints its own background texture before the base drawing; it serves both as
     * the top search box and as the input of TextOption rows.
     */
    private inner class SearchField(
        font: class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561,
    ) : class_342(font, x, y, width, height, message) {

        /**
         * The background goes down before super so the text lands on top; TEXT_FIELD_FOCUSED_BG is
         * used while method_25370 is true and SEARCH_FIELD_BG otherwise, both stretched from a
         * 128x18 texture.
         */
        override fun method_48579(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
            drawTexture(
                graphics,
                if (method_25370()) TEXT_FIELD_FOCUSED_BG else SEARCH_FIELD_BG,
                method_46426(),
                method_46427(),
                method_46426() + this.field_22758,
                method_46427() + this.field_22759,
                PREVIEW_FIELD_BACKGROUND,
                128,
                18,
            )
            super.method_48579(graphics, mouseX, mouseY, delta)
        }
    }


    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        // Inside the list the click reaches the row widgets as they are.
        if (layout().getRegion("settings_list").containsPoint(event.comp_4798(), event.comp_4799())) {
            val handled = super.method_25402(event, doubleClick)
            // A click can run an action that calls rebuildWidgets, such as the advanced
            // translation toggle or a clear button, so focus may point at a widget that is no
            // longer among method_25396(); clearStaleFocus drops it.
            clearStaleFocus()
            return handled
        }
        // Hide the visible row widgets so a click outside the list cannot reach them; updateRowLayout() restores them.
        val rowsToHide = rowWidgets.filter { it.field_22764 }
        rowsToHide.forEach {
            it.field_22764 = false
            it.field_22763 = false
        }
        val handled = super.method_25402(event, doubleClick)
        // Runs after super so the hidden row widgets get their flags back from their scroll
        // position, even when the click rebuilt the rows.
        updateRowLayout()
        clearStaleFocus()
        return handled
    }

    /**
     * Clears focus only when the focused element is missing from method_25396(); the check is by
     * identity, so a rebuilt widget never counts as the old one.
     */
    private fun clearStaleFocus() {
        val focused = method_25399() ?: return
        if (method_25396().none { it === focused }) {
            method_25395(null)
        }
    }

    /**
     * Does not save; Done calls saveSettings before this, Back does not.
     */
    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    /**
     * Builds every widget again: method_37067 first, then rows from workingConfig and the query,
     * sidebar buttons, the search field, row widgets and the footer, in that order. Text typed
     * into TextOption fields is not read here, so callers that must keep it call applyRows first.
     */
    private fun rebuildWidgets(focusSearch: Boolean = false) {
        method_37067()
        // Cleared before the new box exists, so nothing reaches the discarded one during the
        // rebuild.
        searchField = null
        rows = buildVisibleRows()
        addCategoryButtons()
        addSearchField(focusSearch)
        val allWidgets = mutableListOf<class_339>()
        for (row in rows) {
            allWidgets += row.createWidgets()
        }
        // Each widget is created by its row and handed to method_37063, and the results are kept
        // as a set that the draw and click code check against.
        rowWidgets = allWidgets.map(::method_37063).toSet()
        addFooterButtons()
        // Clamped after the rows change because a narrower search or the hidden advanced
        // translation rows can shrink the content; e.g. an offset of 300 when only 120 px can now
        // scroll becomes 120.
        scrollOffset = scrollOffset.coerceIn(0, maxScrollOffset())
        // Rows create their widgets at 0,0, so nothing is placed until this runs.
        updateRowLayout()
    }

    /**
     * The box takes the settings_search region; width and height are raised to at least 1 for the
     * constructor, but an empty region still leaves the box hidden and inactive.
     */
    private fun addSearchField(focusSearch: Boolean = false) {
        val bounds = layout().getRegion("settings_search")
        val searchBox = SearchField(
            field_22793,
            bounds.left,
            bounds.top,
            bounds.width.coerceAtLeast(1),
            bounds.height.coerceAtLeast(1),
            class_2561.method_43471("customchat.settings.search.placeholder"),
        )
        // Same call TextOption makes with its maxLength, here with 128.
        searchBox.method_1880(128)
        // The box is new on every rebuild, so its text is put back from searchQuery.
        searchBox.method_1852(searchQuery)
        searchBox.method_47404(class_2561.method_43471("customchat.settings.search.placeholder"))
        searchBox.method_1858(false)
        searchBox.method_71503(true)
        searchBox.field_22764 = !bounds.isEmpty
        searchBox.field_22763 = !bounds.isEmpty
        // The listener is attached after the text is set, so filling in searchQuery does not reach
        // onSearchChanged; later edits do.
        searchBox.method_1863 { onSearchChanged(this, it) }
        val registeredField = method_37063(searchBox)
        searchField = registeredField
        // setSearchQuery asks for this so typing continues in the new box; the three calls match
        // focusSearchField.
        if (focusSearch) {
            method_48265(registeredField)
            registeredField.method_25365(true)
            registeredField.method_1872(false)
        }
    }

    /**
     * Places one button per SettingsCategory entry inside the sidebar shrunk by
     * SIDEBAR_INNER_PADDING, in one row when the layout metric settings_categories_horizontal is
     * nonzero and in one column otherwise; a row uses 2 px gaps, a column 4 px.
     */
    private fun addCategoryButtons() {
        val region = layout().getRegion("settings_sidebar")
        val categoryCount = SettingsCategory.entries.size
        val columns = layout().getMetric("settings_categories_horizontal") != 0
        val gap = if (columns) 2 else 4
        // Each inner edge is clamped against the opposite edge, so a sidebar thinner than twice
        // the padding gives a zero-sized area instead of a negative one.
        val categoryLeft = (region.left + SIDEBAR_INNER_PADDING).coerceAtMost(region.right)
        val categoryRight = (region.right - SIDEBAR_INNER_PADDING).coerceAtLeast(categoryLeft)
        val categoryTop = (region.top + SIDEBAR_INNER_PADDING).coerceAtMost(region.bottom)
        val categoryBottom = (region.bottom - SIDEBAR_INNER_PADDING).coerceAtLeast(categoryTop)
        val categoryWidth = (categoryRight - categoryLeft).coerceAtLeast(0)
        val categoryHeight = (categoryBottom - categoryTop).coerceAtLeast(0)
        // Row mode gives each button an equal share after the gaps; e.g. 10 categories in 300 px
        // with 2 px gaps get (300 - 18) / 10 = 28 px each.
        val itemWidth = if (categoryCount == 0) 0 else ((categoryWidth - gap * (categoryCount - 1)).coerceAtLeast(0)) / categoryCount
        // Column mode uses the equal share capped at 20; e.g. 10 categories with 4 px gaps get 20
        // px in a 250 px column, since (250 - 36) / 10 = 21, and 11 px in a 150 px column.
        val itemHeight = if (categoryCount == 0) 0 else minOf(20, ((categoryHeight - gap * (categoryCount - 1)).coerceAtLeast(0)) / categoryCount)
        var x = categoryLeft
        var y = categoryTop
        for ((index, category) in SettingsCategory.entries.withIndex()) {
            val width = if (columns) {
                // The last button in row mode stretches to the right edge, taking the pixels lost
                // to integer division.
                if (index == categoryCount - 1) (categoryRight - x).coerceAtLeast(0) else itemWidth
            } else {
                categoryWidth
            }
            // In row mode every button spans the full inner height; in column mode every button
            // spans the full inner width.
            val height = if (columns) categoryHeight else itemHeight
            val optionButton = method_37063(
                StyledButton(
                    x,
                    y,
                    width,
                    height,
                    class_2561.method_43471(category.titleKey),
                    if (category == selectedCategory) ButtonStyle.CATEGORY_SELECTED else ButtonStyle.CATEGORY,
                    iconFor(category),
                ) { selectCategory(category) },
            )
            optionButton.method_47400(class_7919.method_47407(class_2561.method_43471(category.titleKey)))
            // A button smaller than 8 px in either direction is hidden and made inactive instead
            // of drawn as a sliver.
            optionButton.field_22764 = width >= MIN_VISIBLE_BUTTON_SIZE && height >= MIN_VISIBLE_BUTTON_SIZE
            optionButton.field_22763 = optionButton.field_22764
            if (columns) {
                x += width + gap
            } else {
                y += height + gap
            }
        }
    }

    /**
     * Adds Back, Reset, Apply and Done from left to right across the footer region, each with a
     * tooltip repeating its own label.
     */
    private fun addFooterButtons() {
        val region = layout().getRegion("settings_footer")
        val texts = listOf(
            class_2561.method_43471("screen.custom_chat.settings.back"),
            class_2561.method_43471("screen.custom_chat.settings.reset_category"),
            class_2561.method_43471("screen.custom_chat.settings.apply"),
            class_2561.method_43471("screen.custom_chat.settings.done"),
        )
        // Preferred widths are the text width plus 31 px for icon and padding, at least 48; e.g. a
        // 40 px label asks for 71.
        val widths = texts.map { maxOf(MIN_FOOTER_BUTTON_PREFERRED_WIDTH, field_22793.method_27525(it) + FOOTER_ICON_AND_PADDING_WIDTH) }
        // The four buttons below index columns[0] to columns[3], so splitColumns must return a
        // rect for each of the four widths.
        val columns = layoutEngine.splitColumns(region, widths, gap = BUTTON_GAP)
        val backBtn = method_37063(StyledButton(columns[0].left, columns[0].top, columns[0].width, columns[0].height, texts[0], ButtonStyle.SECONDARY, ARROW_LEFT) { onBackClicked(this, it) })
        backBtn.method_47400(class_7919.method_47407(backBtn.method_25369()))
        backBtn.field_22764 = columns[0].width >= MIN_VISIBLE_BUTTON_SIZE && columns[0].height >= MIN_VISIBLE_BUTTON_SIZE
        backBtn.field_22763 = backBtn.field_22764
        resetButton = method_37063(StyledButton(columns[1].left, columns[1].top, columns[1].width, columns[1].height, texts[1], ButtonStyle.DANGER, ICON_RESET) { onResetClicked(this, it) })
        resetButton?.method_47400(class_7919.method_47407(resetButton!!.method_25369()))
        resetButton?.field_22764 = columns[1].width >= MIN_VISIBLE_BUTTON_SIZE && columns[1].height >= MIN_VISIBLE_BUTTON_SIZE
        // Reset is inactive on TWITCH_CONNECTION, matching resetCategory, which returns without
        // changes for that category.
        resetButton?.field_22763 = resetButton?.field_22764 == true && isNotTwitchConnection()
        val applyBtn = method_37063(StyledButton(columns[2].left, columns[2].top, columns[2].width, columns[2].height, texts[2], ButtonStyle.SECONDARY, ICON_SAVE) { onApplyClicked(this, it) })
        applyBtn.method_47400(class_7919.method_47407(applyBtn.method_25369()))
        applyBtn.field_22764 = columns[2].width >= MIN_VISIBLE_BUTTON_SIZE && columns[2].height >= MIN_VISIBLE_BUTTON_SIZE
        applyBtn.field_22763 = applyBtn.field_22764
        val doneBtn = method_37063(StyledButton(columns[3].left, columns[3].top, columns[3].width, columns[3].height, texts[3], ButtonStyle.PRIMARY, ICON_SUCCESS) { onDoneClicked(this, it) })
        doneBtn.method_47400(class_7919.method_47407(doneBtn.method_25369()))
        doneBtn.field_22764 = columns[3].width >= MIN_VISIBLE_BUTTON_SIZE && columns[3].height >= MIN_VISIBLE_BUTTON_SIZE
        doneBtn.field_22763 = doneBtn.field_22764
    }

    /**
     * Reselecting the current category does nothing. Otherwise rows are applied first, so text
     * typed in the old category reaches workingConfig before its rows are thrown away, and scroll
     * and status start fresh.
     */
    private fun selectCategory(category: SettingsCategory) {
        if (category == selectedCategory) return
        applyRows()
        selectedCategory = category
        scrollOffset = 0
        statusText = class_2561.method_43473()
        rebuildWidgets()
    }

    /**
     * A blank query gives the selected category's rows. Otherwise rows for every category are
     * built and filtered, so results keep the order of SettingsCategory.entries and, inside each,
     * the order of buildCategoryOptions.
     */
    private fun buildVisibleRows(): List<SettingRow> {
        val terms = searchTokens()
        if (terms.isEmpty()) {
            return buildCategoryOptions(selectedCategory)
        }
        val filteredRows = mutableListOf<SettingRow>()
        for (category in SettingsCategory.entries) {
            for (row in buildCategoryOptions(category)) {
                if (rowMatches(row, terms, category)) {
                    filteredRows += row
                }
            }
        }
        return filteredRows
    }


    /**
     * Each row lambda captures config and twitchHud as read here, so rows write into the
     * workingConfig object that existed when they were built. Row constructors read their starting
     * values immediately, so building rows also takes a snapshot of the current values.
     */
    private fun buildCategoryOptions(category: SettingsCategory): List<SettingRow> {
        val config = workingConfig
        val twitchHud = config.twitchHud

        return when (category) {
            SettingsCategory.GENERAL -> listOf(
                BooleanOption(
                    title = "config.custom_chat.show_help_text",
                    description = "config.custom_chat.show_help_text.desc",
                    getValue = { getShowHelpText(config) },
                    setValue = { setShowHelpText(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.show_timestamps",
                    description = "config.custom_chat.show_timestamps.desc",
                    getValue = { getShowTimestamps(config) },
                    setValue = { setShowTimestamps(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.compact_mode",
                    description = "config.custom_chat.compact_mode.desc",
                    getValue = { getCompactMode(config) },
                    setValue = { setCompactMode(config, it) }
                )
            )

            // ThemeSelector reads and writes workingConfig.uiTheme itself instead of taking
            // lambdas. The opacity slider covers 0.15..0.90 in 0.05 steps.
            SettingsCategory.APPEARANCE -> listOf(
                ThemeSelector(),
                DoubleSettingRow(
                    title = "config.custom_chat.background_opacity",
                    description = "config.custom_chat.background_opacity.desc",
                    getValue = { getBackgroundOpacity(config) },
                    setValue = { setBackgroundOpacity(config, it) },
                    min = 0.15,
                    max = 0.90,
                    step = 0.05
                )
            )

            // The template placeholder is literal text shown only while the field is empty.
            SettingsCategory.CHAT_INTERACTION -> listOf(
                BooleanOption(
                    title = "config.custom_chat.local_highlighting",
                    description = "config.custom_chat.local_highlighting.desc",
                    getValue = { getLocalHighlighting(config) },
                    setValue = { setLocalHighlighting(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.enable_nickname_whisper_suggestions",
                    description = "config.custom_chat.enable_nickname_whisper_suggestions.desc",
                    getValue = { getEnableNicknameWhisperSuggestions(config) },
                    setValue = { setEnableNicknameWhisperSuggestions(config, it) }
                ),
                TextOption(
                    title = "config.custom_chat.whisper_command_template",
                    description = "config.custom_chat.whisper_command_template.desc",
                    getValue = { getWhisperCommandTemplate(config) },
                    setValue = { setWhisperCommandTemplate(config, it) },
                    maxLength = 128,
                    placeholder = class_2561.method_43470("/msg %player% ")
                ),
                BooleanOption(
                    title = "config.custom_chat.debug_history_click_styles",
                    description = "config.custom_chat.debug_history_click_styles.desc",
                    getValue = { getDebugHistoryClickStyles(config) },
                    setValue = { setDebugHistoryClickStyles(config, it) }
                )
            )

            // The last two rows are actions that save before they run; see openSubSettingsScreen
            // and openLogDirectory.
            SettingsCategory.HISTORY_LOGS -> listOf(
                IntSettingRow(
                    title = "config.custom_chat.history_limit",
                    description = "config.custom_chat.history_limit.desc",
                    getValue = { getHistoryLimit(config) },
                    setValue = { setHistoryLimit(config, it) },
                    min = 1,
                    max = 10000,
                    step = 250
                ),
                BooleanOption(
                    title = "config.custom_chat.save_chat_logs",
                    description = "config.custom_chat.save_chat_logs.desc",
                    getValue = { getSaveChatLogs(config) },
                    setValue = { setSaveChatLogs(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.load_history_from_logs",
                    description = "config.custom_chat.load_history_from_logs.desc",
                    getValue = { getLoadHistoryFromLogs(config) },
                    setValue = { setLoadHistoryFromLogs(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.separate_chat_logs",
                    description = "config.custom_chat.separate_chat_logs.desc",
                    getValue = { getSeparateChatLogs(config) },
                    setValue = { setSeparateChatLogs(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.show_history_in_custom_chat",
                    description = "config.custom_chat.show_history_in_custom_chat.desc",
                    getValue = { getShowHistoryInCustomChat(config) },
                    setValue = { setShowHistoryInCustomChat(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.binary_logs_enabled",
                    description = "config.custom_chat.binary_logs_enabled.desc",
                    getValue = { getBinaryLogsEnabled(config) },
                    setValue = { setBinaryLogsEnabled(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.binary_logs_primary_in_logs_viewer",
                    description = "config.custom_chat.binary_logs_primary_in_logs_viewer.desc",
                    getValue = { getBinaryLogsPrimaryInLogsViewer(config) },
                    setValue = { setBinaryLogsPrimaryInLogsViewer(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.binary_logs_write_legacy_jsonl_copy",
                    description = "config.custom_chat.binary_logs_write_legacy_jsonl_copy.desc",
                    getValue = { getBinaryLogsWriteLegacyJsonlCopy(config) },
                    setValue = { setBinaryLogsWriteLegacyJsonlCopy(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.binary_logs_write_readable_copy",
                    description = "config.custom_chat.binary_logs_write_readable_copy.desc",
                    getValue = { getBinaryLogsWriteReadableCopy(config) },
                    setValue = { setBinaryLogsWriteReadableCopy(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.binary_logs_flush_on_append",
                    description = "config.custom_chat.binary_logs_flush_on_append.desc",
                    getValue = { getBinaryLogsFlushOnAppend(config) },
                    setValue = { setBinaryLogsFlushOnAppend(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.binary_logs_verify_on_open",
                    description = "config.custom_chat.binary_logs_verify_on_open.desc",
                    getValue = { getBinaryLogsVerifyOnOpen(config) },
                    setValue = { setBinaryLogsVerifyOnOpen(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.binary_logs_repair_index_on_open",
                    description = "config.custom_chat.binary_logs_repair_index_on_open.desc",
                    getValue = { getBinaryLogsRepairIndexOnOpen(config) },
                    setValue = { setBinaryLogsRepairIndexOnOpen(config, it) }
                ),
                ActionButton(
                    title = "screen.custom_chat.logs.title",
                    description = "screen.custom_chat.logs.open.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.logs.open"),
                    style = ButtonStyle.SECONDARY,
                    icon = ICON_LOGS,
                    action = { openSubSettingsScreen(this) }
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.open_logs_folder",
                    description = "screen.custom_chat.settings.action.open_logs_folder.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.open"),
                    style = ButtonStyle.SECONDARY,
                    icon = ICON_FOLDER,
                    action = { openLogDirectory(this) }
                )
            )

            // Kept in buildRows because part of the list depends on
            // config.translationAdvancedSettings at build time.
            SettingsCategory.TRANSLATION -> buildRows(config)

            // Unlike the other categories, these accessors take this instead of config. DEBUG_ABOUT
            // shows a row with the same title key, bound to the same getRankTooltipsDebug and
            // setRankTooltipsDebug. The message row gets a ".desc" key as its only text.
            SettingsCategory.RANK_TOOLTIPS -> listOf(
                BooleanOption(
                    title = "config.custom_chat.rank_tooltips.enabled",
                    description = "config.custom_chat.rank_tooltips.enabled.desc",
                    getValue = { getRankTooltipsEnabled(this) },
                    setValue = { setRankTooltipsEnabled(this, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.rank_tooltips.show_on_glyphs",
                    description = "config.custom_chat.rank_tooltips.show_on_glyphs.desc",
                    getValue = { getRankTooltipsOnGlyphs(this) },
                    setValue = { setRankTooltipsOnGlyphs(this, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.rank_tooltips.show_on_player_names",
                    description = "config.custom_chat.rank_tooltips.show_on_player_names.desc",
                    getValue = { getRankTooltipsOnPlayerNames(this) },
                    setValue = { setRankTooltipsOnPlayerNames(this, it) }
                ),
                MessageSettingRow(
                    "config.custom_chat.rank_tooltips.do_not_override_server_hover.desc"
                ),
                BooleanOption(
                    title = "config.custom_chat.rank_tooltips.debug",
                    description = "config.custom_chat.rank_tooltips.debug.desc",
                    getValue = { getRankTooltipsDebug(this) },
                    setValue = { setRankTooltipsDebug(this, it) }
                ),
                ActionButton(
                    title = "config.custom_chat.rank_tooltips.open_config",
                    description = "config.custom_chat.rank_tooltips.open_config.desc",
                    buttonText = class_2561.method_43471("config.custom_chat.rank_tooltips.open_config.button"),
                    style = ButtonStyle.SECONDARY,
                    icon = ICON_FOLDER,
                    action = { openConfigPath(this) }
                )
            )

            // The position row cycles through HudPosition.entries and stores only the chosen id in
            // twitchHud.position.
            SettingsCategory.TWITCH_HUD -> listOf(
                BooleanOption(
                    title = "customchat.config.twitchHud.enabled",
                    description = "customchat.config.twitchHud.enabled.desc",
                    getValue = { getEnabled(twitchHud) },
                    setValue = { setEnabled(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.showConnectionStatus",
                    description = "customchat.config.twitchHud.showConnectionStatus.desc",
                    getValue = { getShowConnectionStatus(twitchHud) },
                    setValue = { setShowConnectionStatus(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.showWhileChatOpen",
                    description = "customchat.config.twitchHud.showWhileChatOpen.desc",
                    getValue = { getShowWhileChatOpen(twitchHud) },
                    setValue = { setShowWhileChatOpen(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.showEmptyTwitchHudPanel",
                    description = "customchat.config.twitchHud.showEmptyTwitchHudPanel.desc",
                    getValue = { getShowEmptyTwitchHudPanel(twitchHud) },
                    setValue = { setShowEmptyTwitchHudPanel(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.mockMode",
                    description = "customchat.config.twitchHud.mockMode.desc",
                    getValue = { getMockMode(twitchHud) },
                    setValue = { setMockMode(twitchHud, it) }
                ),
                CycleOptionRow(
                    title = "customchat.config.twitchHud.position",
                    description = "customchat.config.twitchHud.position.desc",
                    values = HudPosition.entries.toList(),
                    getValue = { getPosition(twitchHud) },
                    setValue = { setPosition(twitchHud, it) },
                    label = { getPositionLabel(it) }
                ),
                IntSettingRow(
                    title = "customchat.config.twitchHud.maxVisibleMessages",
                    description = "customchat.config.twitchHud.maxVisibleMessages.desc",
                    getValue = { getMaxVisibleMessages(twitchHud) },
                    setValue = { setMaxVisibleMessages(twitchHud, it) },
                    min = 1,
                    max = 20,
                    step = 1
                ),
                IntSettingRow(
                    title = "customchat.config.twitchHud.messageLifetimeSeconds",
                    description = "customchat.config.twitchHud.messageLifetimeSeconds.desc",
                    getValue = { getMessageLifetimeSeconds(twitchHud) },
                    setValue = { setMessageLifetimeSeconds(twitchHud, it) },
                    min = 1,
                    max = 300,
                    step = 1
                ),
                IntSettingRow(
                    title = "customchat.config.twitchHud.width",
                    description = "customchat.config.twitchHud.width.desc",
                    getValue = { getWidth(twitchHud) },
                    setValue = { setWidth(twitchHud, it) },
                    min = 160,
                    max = 520,
                    step = 10
                ),
                DoubleSettingRow(
                    title = "customchat.config.twitchHud.backgroundOpacity",
                    description = "customchat.config.twitchHud.backgroundOpacity.desc",
                    getValue = { getTwitchBackgroundOpacity(twitchHud) },
                    setValue = { setTwitchBackgroundOpacity(twitchHud, it) },
                    min = 0.0,
                    max = 1.0,
                    step = 0.05
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.showTimestamps",
                    description = "customchat.config.twitchHud.showTimestamps.desc",
                    getValue = { getTwitchShowTimestamps(twitchHud) },
                    setValue = { setTwitchShowTimestamps(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.showTitle",
                    description = "customchat.config.twitchHud.showTitle.desc",
                    getValue = { getShowTitle(twitchHud) },
                    setValue = { setShowTitle(twitchHud, it) }
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.add_test_messages",
                    description = "screen.custom_chat.settings.action.add_test_messages.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.run"),
                    style = ButtonStyle.PRIMARY,
                    icon = ICON_SEND,
                    action = { runTwitchHudTestCommand(this) }
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.clear_twitch_messages",
                    description = "screen.custom_chat.settings.action.clear_twitch_messages.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.clear"),
                    style = ButtonStyle.DANGER,
                    icon = ICON_TRASH,
                    action = { runClearCommand(this) }
                )
            )

            // The status row calls its value lambda on every draw, so it shows the current
            // connection state without a rebuild. Of the actions at the end, connect and reconnect
            // save first, disconnect does not.
            SettingsCategory.TWITCH_CONNECTION -> listOf(
                BadgeSettingRow(
                    title = "screen.custom_chat.settings.twitch_status",
                    value = { getTwitchStatusText(this) }
                ),
                TextOption(
                    title = "customchat.config.twitchHud.channelLogin",
                    description = "customchat.config.twitchHud.channelLogin.desc",
                    getValue = { getChannelLogin(twitchHud) },
                    setValue = { setChannelLogin(twitchHud, it) },
                    maxLength = 25,
                    placeholder = class_2561.method_43470("channel")
                ),
                TextOption(
                    title = "customchat.config.twitchHud.usernameLogin",
                    description = "customchat.config.twitchHud.usernameLogin.desc",
                    getValue = { getUsernameLogin(twitchHud) },
                    setValue = { setUsernameLogin(twitchHud, it) },
                    maxLength = 25,
                    placeholder = class_2561.method_43470("username")
                ),
                // The stored token is never shown; the field starts empty and only a mask hints that one is set
                TextOption(
                    title = "customchat.config.twitchHud.oauthToken",
                    description = "customchat.config.twitchHud.oauthToken.desc",
                    getValue = { emptyText() },
                    setValue = { setOauthToken(twitchHud, it) },
                    maxLength = 512,
                    placeholder = if (twitchHud.oauthToken.isBlank()) class_2561.method_43470("oauth:") else class_2561.method_43470("********")
                ),
                ActionButton(
                    title = "customchat.config.twitchHud.clearToken",
                    description = "customchat.config.twitchHud.clearToken.desc",
                    buttonText = class_2561.method_43471("customchat.config.twitchHud.clearToken.button"),
                    style = ButtonStyle.DANGER,
                    icon = ICON_LOCK,
                    action = { clearOauthToken(twitchHud, this) }
                ),
                MessageSettingRow("customchat.config.twitchHud.tokenPrivacyWarning"),
                MessageSettingRow("customchat.config.twitchHud.oauthScopeWarning"),
                BooleanOption(
                    title = "customchat.config.twitchHud.allowSendingToTwitch",
                    description = "customchat.config.twitchHud.allowSendingToTwitch.desc",
                    getValue = { getAllowSendingToTwitch(twitchHud) },
                    setValue = { setAllowSendingToTwitch(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.enableCustomTwitchCommand",
                    description = "customchat.config.twitchHud.enableCustomTwitchCommand.desc",
                    getValue = { getEnableCustomTwitchCommand(twitchHud) },
                    setValue = { setEnableCustomTwitchCommand(twitchHud, it) }
                ),
                TextOption(
                    title = "customchat.config.twitchHud.customTwitchCommand",
                    description = "customchat.config.twitchHud.customTwitchCommand.desc",
                    getValue = { getCustomTwitchCommand(twitchHud) },
                    setValue = { setCustomTwitchCommand(twitchHud, it) },
                    maxLength = 32,
                    placeholder = class_2561.method_43470("/t")
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.autoConnect",
                    description = "customchat.config.twitchHud.autoConnect.desc",
                    getValue = { getAutoConnect(twitchHud) },
                    setValue = { setAutoConnect(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.reconnectEnabled",
                    description = "customchat.config.twitchHud.reconnectEnabled.desc",
                    getValue = { getReconnectEnabled(twitchHud) },
                    setValue = { setReconnectEnabled(twitchHud, it) }
                ),
                IntSettingRow(
                    title = "customchat.config.twitchHud.reconnectDelaySeconds",
                    description = "customchat.config.twitchHud.reconnectDelaySeconds.desc",
                    getValue = { getReconnectDelaySeconds(twitchHud) },
                    setValue = { setReconnectDelaySeconds(twitchHud, it) },
                    min = 1,
                    max = 300,
                    step = 1
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.connect_twitch",
                    description = "screen.custom_chat.settings.action.connect_twitch.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.connect"),
                    style = ButtonStyle.PRIMARY,
                    icon = ICON_CONNECT,
                    action = { showIrcStatus(this) }
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.disconnect_twitch",
                    description = "screen.custom_chat.settings.action.disconnect_twitch.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.disconnect"),
                    style = ButtonStyle.DANGER,
                    icon = ICON_DISCONNECT,
                    action = { runDisconnectCommand(this) }
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.reconnect_twitch",
                    description = "screen.custom_chat.settings.action.reconnect_twitch.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.reconnect"),
                    style = ButtonStyle.SECONDARY,
                    icon = ICON_RELOAD,
                    action = { runReconnectCommand(this) }
                )
            )

            // The status row reads SevenTvEmoteCache on every draw; reload saves first and reports
            // back later, clear runs at once without saving.
            SettingsCategory.SEVEN_TV -> listOf(
                BadgeSettingRow(
                    title = "screen.custom_chat.settings.seven_tv_status",
                    value = { getSevenTvStatusText(this) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.7tv.enabled",
                    description = "customchat.config.twitchHud.7tv.enabled.desc",
                    getValue = { getSevenTvEmotesEnabled(twitchHud) },
                    setValue = { setSevenTvEmotesEnabled(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.7tv.global",
                    description = "customchat.config.twitchHud.7tv.global.desc",
                    getValue = { getSevenTvGlobalEnabled(twitchHud) },
                    setValue = { setSevenTvGlobalEnabled(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.7tv.channel",
                    description = "customchat.config.twitchHud.7tv.channel.desc",
                    getValue = { getSevenTvChannelEnabled(twitchHud) },
                    setValue = { setSevenTvChannelEnabled(twitchHud, it) }
                ),
                DoubleSettingRow(
                    title = "customchat.config.twitchHud.7tv.scale",
                    description = "customchat.config.twitchHud.7tv.scale.desc",
                    getValue = { getSevenTvEmoteScale(twitchHud) },
                    setValue = { setSevenTvEmoteScale(twitchHud, it) },
                    min = 0.75,
                    max = 2.0,
                    step = 0.05
                ),
                IntSettingRow(
                    title = "customchat.config.twitchHud.7tv.cacheTtl",
                    description = "customchat.config.twitchHud.7tv.cacheTtl.desc",
                    getValue = { getSevenTvCacheTtlMinutes(twitchHud) },
                    setValue = { setSevenTvCacheTtlMinutes(twitchHud, it) },
                    min = 5,
                    max = 1440,
                    step = 5
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.7tv.fallback",
                    description = "customchat.config.twitchHud.7tv.fallback.desc",
                    getValue = { getSevenTvFallbackText(twitchHud) },
                    setValue = { setSevenTvFallbackText(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.7tv.animated",
                    description = "customchat.config.twitchHud.7tv.animated.desc",
                    getValue = { getSevenTvAnimatedEmotes(twitchHud) },
                    setValue = { setSevenTvAnimatedEmotes(twitchHud, it) }
                ),
                BooleanOption(
                    title = "customchat.config.twitchHud.7tv.debug",
                    description = "customchat.config.twitchHud.7tv.debug.desc",
                    getValue = { getSevenTvDebug(twitchHud) },
                    setValue = { setSevenTvDebug(twitchHud, it) }
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.reload_7tv",
                    description = "screen.custom_chat.settings.action.reload_7tv.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.reload"),
                    style = ButtonStyle.SECONDARY,
                    icon = ICON_RELOAD,
                    action = { runSevenTvReload(this) }
                ),
                ActionButton(
                    title = "screen.custom_chat.settings.action.clear_7tv_cache",
                    description = "screen.custom_chat.settings.action.clear_7tv_cache.desc",
                    buttonText = class_2561.method_43471("screen.custom_chat.settings.clear"),
                    style = ButtonStyle.DANGER,
                    icon = ICON_TRASH,
                    action = { runSevenTvClearCache(this) }
                )
            )

            // Holds debug toggles that also appear in other categories: the translation debug row
            // edits the same debugTranslation as the TRANSLATION category, so a search can show
            // both.
            SettingsCategory.DEBUG_ABOUT -> listOf(
                MessageSettingRow("screen.custom_chat.settings.about.built_in"),
                MessageSettingRow("screen.custom_chat.settings.about.modmenu_optional"),
                BooleanOption(
                    title = "customchat.config.twitchHud.debug",
                    description = "customchat.config.twitchHud.debug.desc",
                    getValue = { getDebug(twitchHud) },
                    setValue = { setDebug(twitchHud, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.translation.debug",
                    description = "config.custom_chat.translation.debug.desc",
                    getValue = { getDebugTranslation(config) },
                    setValue = { setDebugTranslation(config, it) }
                ),
                BooleanOption(
                    title = "config.custom_chat.rank_tooltips.debug",
                    description = "config.custom_chat.rank_tooltips.debug.desc",
                    getValue = { getRankTooltipsDebug(this) },
                    setValue = { setRankTooltipsDebug(this, it) }
                ),
                MessageSettingRow("screen.custom_chat.settings.about.version")
            )
        }
    }

    /**
     * Builds the TRANSLATION rows: three rows always present, nine advanced rows only while
     * config.translationAdvancedSettings is true, and the privacy message last.
     */
    private fun buildRows(config: ChatSettings): MutableList<SettingRow> {
        val list = mutableListOf<SettingRow>()
        list.add(
            BooleanOption(
                title = "config.custom_chat.translation.enabled",
                description = "config.custom_chat.translation.enabled.desc",
                getValue = { getTranslationEnabled(config) },
                setValue = { setTranslationEnabled(config, it) }
            )
        )
        list.add(
            TextOption(
                title = "config.custom_chat.translation.target_language",
                description = "config.custom_chat.translation.target_language.desc",
                getValue = { getTranslationTargetLanguage(config) },
                setValue = { setTranslationTargetLanguage(config, it) },
                maxLength = 16,
                placeholder = class_2561.method_43470("ru")
            )
        )
        // Its onChanged rebuilds the screen so the advanced rows appear or disappear right after
        // the click; switching it off also resets the translation settings in
        // setTranslationAdvancedSettings.
        list.add(
            BooleanOption(
                title = "config.custom_chat.translation.advanced_settings",
                description = "config.custom_chat.translation.advanced_settings.desc",
                getValue = { getTranslationAdvancedSettings(config) },
                setValue = { setTranslationAdvancedSettings(config, it) },
                onChanged = { refreshScreen(this) }
            )
        )
        // Read once when the rows are built; a change to the flag only affects the list at the
        // next rebuild.
        if (config.translationAdvancedSettings) {
            list.add(
                CycleOptionRow(
                    title = "config.custom_chat.translation.provider",
                    description = "config.custom_chat.translation.provider.desc",
                    values = listOf(
                        "disabled",
                        "mymemory",
                        "libretranslate_compatible"
                    ),
                    getValue = { getTranslationProvider(config) },
                    setValue = { setTranslationProvider(config, it) },
                    label = { toComponent(this, it) }
                )
            )
            list.add(
                TextOption(
                    title = "config.custom_chat.translation.libretranslate_endpoint",
                    description = "config.custom_chat.translation.libretranslate_endpoint.desc",
                    getValue = { getTranslationLibreTranslateEndpoint(config) },
                    setValue = { setTranslationLibreTranslateEndpoint(config, it) },
                    maxLength = 512,
                    placeholder = class_2561.method_43470("https://")
                )
            )
            // Like the OAuth token row, the field starts empty and the placeholder only hints
            // whether a key is stored. setTranslationLibreTranslateApiKey ignores blank input, so
            // applying an untouched field keeps the stored key and only the clear button removes
            // it.
            list.add(
                TextOption(
                    title = "config.custom_chat.translation.libretranslate_api_key",
                    description = "config.custom_chat.translation.libretranslate_api_key.desc",
                    getValue = ::emptyApiKey,
                    setValue = { setTranslationLibreTranslateApiKey(config, it) },
                    maxLength = 512,
                    placeholder = if (config.translationLibreTranslateApiKey.isBlank()) {
                        class_2561.method_43470("")
                    } else {
                        class_2561.method_43470("********")
                    }
                )
            )
            list.add(
                ActionButton(
                    title = "config.custom_chat.translation.libretranslate_api_key.clear",
                    description = "config.custom_chat.translation.libretranslate_api_key.clear.desc",
                    buttonText = class_2561.method_43471("config.custom_chat.translation.libretranslate_api_key.clear.button"),
                    style = ButtonStyle.DANGER,
                    icon = ICON_LOCK,
                    action = { clearLibreTranslateApiKey(config, this) }
                )
            )
            list.add(
                TextOption(
                    title = "config.custom_chat.translation.source_language",
                    description = "config.custom_chat.translation.source_language.desc",
                    getValue = { getTranslationSourceLanguage(config) },
                    setValue = { setTranslationSourceLanguage(config, it) },
                    maxLength = 16,
                    placeholder = class_2561.method_43470("auto")
                )
            )
            list.add(
                IntSettingRow(
                    title = "config.custom_chat.translation.timeout",
                    description = "config.custom_chat.translation.timeout.desc",
                    getValue = { getTranslationTimeoutSeconds(config) },
                    setValue = { setTranslationTimeoutSeconds(config, it) },
                    min = 1,
                    max = 60,
                    step = 1
                )
            )
            list.add(
                BooleanOption(
                    title = "config.custom_chat.translation.cache",
                    description = "config.custom_chat.translation.cache.desc",
                    getValue = { getTranslationCache(config) },
                    setValue = { setTranslationCache(config, it) }
                )
            )
            list.add(
                IntSettingRow(
                    title = "config.custom_chat.translation.cache_size",
                    description = "config.custom_chat.translation.cache_size.desc",
                    getValue = { getTranslationCacheSize(config) },
                    setValue = { setTranslationCacheSize(config, it) },
                    min = 1,
                    max = 1000,
                    step = 10
                )
            )
            list.add(
                BooleanOption(
                    title = "config.custom_chat.translation.debug",
                    description = "config.custom_chat.translation.debug.desc",
                    getValue = { getDebugTranslationValue(config) },
                    setValue = { setDebugTranslationValue(config, it) }
                )
            )
        }
        // Appended outside the if, so it shows whether or not the advanced rows do.
        list.add(MessageSettingRow("config.custom_chat.translation.privacy_warning"))
        return list
    }

    /**
     * The heading switches to the search results title whenever the query is not blank.
     */
    private fun currentTitle(): class_2561 {
        return if (searchQuery.isBlank()) {
            class_2561.method_43471(selectedCategory.titleKey)
        } else {
            class_2561.method_43471("customchat.settings.search.results")
        }
    }

    /**
     * Trims, lowercases and splits on runs of whitespace, dropping empty parts; e.g. "  Twitch
     * TOKEN " gives [twitch, token], and a query of only spaces gives an empty list, which
     * buildVisibleRows treats as no search.
     */
    private fun searchTokens(): List<String> {
        return searchQuery.trim().lowercase()
            .split(SEARCH_TOKEN_SEPARATOR)
            .filter { it.isNotBlank() }
    }

    /**
     * Every token must occur as a substring somewhere in one lowercase text made of the category
     * name, its title key and text, each row key with its text, the row's extra text and
     * extraKeywords. E.g. [twitch, opacity] matches the HUD backgroundOpacity row: "twitch" comes
     * from the category keywords and "opacity" from the lowercased key.
     */
    private fun rowMatches(row: SettingRow, tokens: List<String>, category: SettingsCategory): Boolean {
        val keys = row.searchableKeys()
        // Raw keys are part of the text, so a token that occurs in every key, such as "custom",
        // matches every row.
        val haystack = buildString {
            append(category.name)
            append(' ')
            append(category.titleKey)
            append(' ')
            append(class_2561.method_43471(category.titleKey).string)
            append(' ')
            for (key in keys) {
                append(key)
                append(' ')
                append(class_2561.method_43471(key).string)
                append(' ')
            }
            for (extra in row.searchableExtraText()) {
                append(extra)
                append(' ')
            }
            for (extra in extraKeywords(category, keys)) {
                append(extra)
                append(' ')
            }
        }.lowercase()
        // all() joins the tokens with AND; an empty token list would match everything, but
        // buildVisibleRows only calls this with at least one token.
        return tokens.all { haystack.contains(it) }
    }

    /**
     * Adds a fixed keyword line per category plus lines chosen from substrings of the row's keys.
     * The key checks run before lowercasing and are case-sensitive, so "twitchHud" and "Opacity"
     * only match camelCase keys such as customchat.config.twitchHud.backgroundOpacity.
     */
    private fun extraKeywords(category: SettingsCategory, keys: List<String>): List<String> {
        val list = mutableListOf<String>()
        when (category) {
            SettingsCategory.GENERAL -> list.add("general help timestamps compact")
            SettingsCategory.APPEARANCE -> list.add("appearance visual theme opacity transparency alpha background")
            SettingsCategory.CHAT_INTERACTION -> {
                list.add("chat interaction click whisper nickname command suggestion")
            }
            SettingsCategory.HISTORY_LOGS -> list.add("history log logs viewer readable jsonl binary local file files")
            SettingsCategory.TRANSLATION -> {
                list.add("translation translate translated translating translator provider mymemory libretranslate google")
            }
            SettingsCategory.RANK_TOOLTIPS -> list.add("rank ranks tooltip tooltips hover glyph nickname")
            SettingsCategory.TWITCH_HUD -> list.add("twitch stream hud overlay irc chat message messages opacity")
            SettingsCategory.TWITCH_CONNECTION -> {
                list.add("twitch connection irc oauth token channel username reconnect send")
            }
            SettingsCategory.SEVEN_TV -> list.add("7tv seven tv seventv emote emotes twitch cache animated")
            SettingsCategory.DEBUG_ABOUT -> {
                list.add("debug about diagnostics version")
            }
        }
        // All keys of one row joined, so one check covers the title, the description and a message
        // key.
        val blob = keys.joinToString(" ")
        if (blob.contains("translation")) list.add("translate")
        if (blob.contains("rank_tooltips")) list.add("rank tooltip")
        if (blob.contains("logs") || blob.contains("history") || blob.contains("binary_logs")) {
            list.add("logs log jsonl readable binary viewer")
        }
        if (blob.contains("twitchHud") || blob.contains("twitch")) list.add("twitch stream irc")
        if (blob.contains("background_opacity") || blob.contains("Opacity")) list.add("opacity transparency alpha")
        return list
    }

    /**
     * Pushes each row's pending value through its setter, then calls sanitize on workingConfig.
     * Rows that already write on change send the same value again; TextOption rows only write
     * here.
     */
    private fun applyRows() {
        for (row in rows) row.apply()
        workingConfig.sanitize()
    }

    /**
     * Same three calls addSearchField makes when asked to focus.
     */
    private fun focusSearchField() {
        val field = searchField ?: return
        method_48265(field)
        field.method_25365(true)
        field.method_1872(false)
    }

    /**
     * Writing into the old box before the rebuild has no lasting effect, since rebuildWidgets
     * makes a new box from searchQuery. Scroll goes back to the top because the result list
     * changes.
     */
    private fun setSearchQuery(query: String) {
        searchQuery = query
        searchField?.method_1852(query)
        scrollOffset = 0
        // The search field is built again, so it keeps the focus for further typing.
        rebuildWidgets(focusSearch = true)
    }

    /**
     * Applies rows, copies workingConfig into the existing ConfigHolder.config object, writes the
     * rank tooltip flags, saves both stores, then reloads the screen's copies from what was stored
     * and rebuilds so new rows bind to the new copy.
     */
    private fun saveSettings() {
        applyRows()
        workingConfig.sanitize()
        // The rank tooltip flags are not part of ChatSettings, so they go to RankTooltipsConfigManager.config
        // separately and need their own save.
        copyConfig(workingConfig, ConfigHolder.config)
        RankTooltipsConfigManager.config.rankTooltipsEnabled = rankTooltipsEnabled
        RankTooltipsConfigManager.config.rankTooltipsOnGlyphs = rankTooltipsOnGlyphs
        RankTooltipsConfigManager.config.rankTooltipsOnPlayerNames = rankTooltipsOnPlayerNames
        RankTooltipsConfigManager.config.rankTooltipsDebug = rankTooltipsDebug
        // Both stores are saved only after all values are in place, ConfigHolder first.
        ConfigHolder.save()
        RankTooltipsConfigManager.save()
        // A fresh copy after the save means the rows built below edit a separate object again, not
        // the one just copied into ConfigHolder.config.
        workingConfig = ConfigHolder.config.copy()
        rankTooltipsEnabled = RankTooltipsConfigManager.config.rankTooltipsEnabled
        rankTooltipsOnGlyphs = RankTooltipsConfigManager.config.rankTooltipsOnGlyphs
        rankTooltipsOnPlayerNames = RankTooltipsConfigManager.config.rankTooltipsOnPlayerNames
        rankTooltipsDebug = RankTooltipsConfigManager.config.rankTooltipsDebug
        // Set before the rebuild; rebuildWidgets leaves statusText alone.
        statusText = class_2561.method_43471("screen.custom_chat.settings.saved")
        rebuildWidgets()
    }

    /**
     * Resets only the fields the selected category shows, to the values of a new ChatSettings().
     * Pending row values are applied first because the rebuild at the end discards the rows. Other
     * categories keep their unsaved edits, and nothing is saved until Apply or Done.
     */
    private fun resetCategory() {
        applyRows()
        // A new ChatSettings supplies the defaults; its twitchHud supplies the HUD and 7TV
        // defaults.
        val defaults = ChatSettings()
        when (selectedCategory) {
            SettingsCategory.GENERAL -> {
                workingConfig.showHelpText = defaults.showHelpText
                workingConfig.showTimestamps = defaults.showTimestamps
                workingConfig.compactMode = defaults.compactMode
            }
            SettingsCategory.APPEARANCE -> {
                workingConfig.uiTheme = defaults.uiTheme
                workingConfig.backgroundOpacity = defaults.backgroundOpacity
            }
            SettingsCategory.CHAT_INTERACTION -> {
                workingConfig.localHighlighting = defaults.localHighlighting
                workingConfig.enableNicknameWhisperSuggestions = defaults.enableNicknameWhisperSuggestions
                workingConfig.whisperCommandTemplate = defaults.whisperCommandTemplate
                workingConfig.debugHistoryClickStyles = defaults.debugHistoryClickStyles
            }
            SettingsCategory.HISTORY_LOGS -> {
                workingConfig.historyLimit = defaults.historyLimit
                workingConfig.saveChatLogs = defaults.saveChatLogs
                workingConfig.loadHistoryFromLogs = defaults.loadHistoryFromLogs
                workingConfig.separateChatLogs = defaults.separateChatLogs
                workingConfig.showHistoryInCustomChat = defaults.showHistoryInCustomChat
                workingConfig.binaryLogsEnabled = defaults.binaryLogsEnabled
                workingConfig.binaryLogsPrimaryInLogsViewer = defaults.binaryLogsPrimaryInLogsViewer
                workingConfig.binaryLogsWriteLegacyJsonlCopy = defaults.binaryLogsWriteLegacyJsonlCopy
                workingConfig.binaryLogsWriteReadableCopy = defaults.binaryLogsWriteReadableCopy
                workingConfig.binaryLogsFlushOnAppend = defaults.binaryLogsFlushOnAppend
                workingConfig.binaryLogsVerifyOnOpen = defaults.binaryLogsVerifyOnOpen
                workingConfig.binaryLogsRepairIndexOnOpen = defaults.binaryLogsRepairIndexOnOpen
            }
            SettingsCategory.TRANSLATION -> {
                workingConfig.translationEnabled = defaults.translationEnabled
                workingConfig.translationAdvancedSettings = defaults.translationAdvancedSettings
                workingConfig.translationProvider = defaults.translationProvider
                workingConfig.translationLibreTranslateEndpoint = defaults.translationLibreTranslateEndpoint
                workingConfig.translationLibreTranslateApiKey = defaults.translationLibreTranslateApiKey
                workingConfig.translationSourceLanguage = defaults.translationSourceLanguage
                workingConfig.translationTargetLanguage = defaults.translationTargetLanguage
                workingConfig.translationTimeoutSeconds = defaults.translationTimeoutSeconds
                workingConfig.translationCache = defaults.translationCache
                workingConfig.translationCacheSize = defaults.translationCacheSize
                workingConfig.debugTranslation = defaults.debugTranslation
            }
            SettingsCategory.RANK_TOOLTIPS -> {
                // Rank tooltip settings are kept outside workingConfig, so their defaults are set directly.
                rankTooltipsEnabled = false
                rankTooltipsOnGlyphs = true
                rankTooltipsOnPlayerNames = false
                rankTooltipsDebug = false
            }
            SettingsCategory.TWITCH_HUD -> {
                workingConfig.twitchHud.enabled = defaults.twitchHud.enabled
                workingConfig.twitchHud.showConnectionStatus = defaults.twitchHud.showConnectionStatus
                workingConfig.twitchHud.showWhileChatOpen = defaults.twitchHud.showWhileChatOpen
                workingConfig.twitchHud.showEmptyTwitchHudPanel = defaults.twitchHud.showEmptyTwitchHudPanel
                workingConfig.twitchHud.mockMode = defaults.twitchHud.mockMode
                workingConfig.twitchHud.position = defaults.twitchHud.position
                workingConfig.twitchHud.maxVisibleMessages = defaults.twitchHud.maxVisibleMessages
                workingConfig.twitchHud.messageLifetimeSeconds = defaults.twitchHud.messageLifetimeSeconds
                workingConfig.twitchHud.width = defaults.twitchHud.width
                workingConfig.twitchHud.backgroundOpacity = defaults.twitchHud.backgroundOpacity
                workingConfig.twitchHud.showTimestamps = defaults.twitchHud.showTimestamps
                workingConfig.twitchHud.showTitle = defaults.twitchHud.showTitle
            }
            SettingsCategory.TWITCH_CONNECTION -> {
                // Connection settings are not reset from this screen.
                return
            }
            SettingsCategory.SEVEN_TV -> {
                workingConfig.twitchHud.sevenTvEmotesEnabled = defaults.twitchHud.sevenTvEmotesEnabled
                workingConfig.twitchHud.sevenTvGlobalEnabled = defaults.twitchHud.sevenTvGlobalEnabled
                workingConfig.twitchHud.sevenTvChannelEnabled = defaults.twitchHud.sevenTvChannelEnabled
                workingConfig.twitchHud.sevenTvEmoteScale = defaults.twitchHud.sevenTvEmoteScale
                workingConfig.twitchHud.sevenTvCacheTtlMinutes = defaults.twitchHud.sevenTvCacheTtlMinutes
                workingConfig.twitchHud.sevenTvFallbackText = defaults.twitchHud.sevenTvFallbackText
                workingConfig.twitchHud.sevenTvAnimatedEmotes = defaults.twitchHud.sevenTvAnimatedEmotes
                workingConfig.twitchHud.sevenTvDebug = defaults.twitchHud.sevenTvDebug
            }
            // Resets the three debug flags this category shows, one of which lives on the screen
            // rather than in workingConfig.
            SettingsCategory.DEBUG_ABOUT -> {
                workingConfig.twitchHud.debug = defaults.twitchHud.debug
                workingConfig.debugTranslation = defaults.debugTranslation
                rankTooltipsDebug = false
            }
        }
        // Scroll returns to the top since defaults can change which rows exist, e.g. when
        // translationAdvancedSettings goes back to its default.
        statusText = class_2561.method_43471("screen.custom_chat.settings.reset_done")
        scrollOffset = 0
        rebuildWidgets()
    }


    // isNotTwitchConnection accepts all categories except TWITCH_CONNECTION.
    private fun isNotTwitchConnection(): Boolean = selectedCategory != SettingsCategory.TWITCH_CONNECTION

    // updateRowLayout positions every row for the current scroll offset, clears focus from rows outside the list viewport, and passes each row its visibility.
    private fun updateRowLayout() {
        // The first row starts above the list top by the scroll offset; e.g. listTop 60 and
        // scrollOffset 100 put it at -40, and each later row starts 6 px below the previous row's
        // bottom.
        var y: Int = this.listTop() - this.scrollOffset
        val x: Int = this.listLeft()
        val width: Int = this.listWidth()
        val top: Int = this.listTop()
        val bottom: Int = this.listBottom()
        rows.forEach { row: SettingRow ->
            val visible: Boolean = this.isRowVisible(y, top, bottom)
            // Focus is also cleared at screen level, so a widget scrolled out of view is not left
            // as the screen's focused element.
            if (!visible && row.hasFocusedWidget()) {
                this.method_25395(null)
            }

            // A row counts as visible when its 20 px widget band at y + 16 overlaps the list, not
            // when any part of it does; a row scrolled up until only its bottom 12 px show is
            // still drawn, but its widgets are hidden.
            row.updateLayout(x, y, width, visible)
            // The same height-plus-ROW_GAP step is used by renderRows and contentHeight, so
            // drawing, widget positions and the scroll limit agree.
            y += row.height + ROW_GAP
        }
    }

    // renderRows draws the visible rows inside the list viewport, shows a no-results message for an empty filtered list, hit-tests row widgets only while the pointer is over the list, then renders the scrollbar.
    private fun renderRows(graphics: class_332, mouseX: Int, mouseY: Int) {
        val x: Int = this.listLeft()
        val width: Int = this.listWidth()
        val y: Int = this.listTop()
        val bottom: Int = this.listBottom()
        if (rows.isEmpty()) {
            if (!searchQuery.isBlank()) {
                // (listTop + listBottom - line height) / 2 centers one text line vertically in the
                // list.
                graphics.method_27534(this.field_22793, class_2561.method_43471("customchat.settings.search.no_results"), x + width / 2, (y + bottom - this.field_22793.field_2000) / 2, TEXT_SECONDARY)
            }

            return
        } else {
            val listRegion: UiRect = this.layout().getRegion("settings_list")
            val hovered: Boolean = listRegion.contains(mouseX, mouseY)
            // Outside the list the pointer is replaced with Int.MIN_VALUE, so rows show no hover
            // background and set no tooltip while the mouse is elsewhere.
            val hoverX: Int = if (hovered) mouseX else Int.Companion.MIN_VALUE
            val hoverY: Int = if (hovered) mouseY else Int.Companion.MIN_VALUE
            var rowY: Int = y - this.scrollOffset
            rows.forEach { row: SettingRow ->
                if (rowY + row.height > y && rowY < bottom) {
                    row.render(graphics, x, rowY, width, hoverX, hoverY)
                }

                rowY += row.height + ROW_GAP
            }

            // The scrollbar is drawn after the rows, so it sits over their right edge.
            this.renderScrollbar(graphics)
            return
        }
    }

    // scrollBy moves the list by the requested amount, clamps it to the scrollable range, and refreshes row layout.
    private fun scrollBy(amount: Int) {
        // E.g. from 10, scrollBy(-24) stops at 0; at maxScrollOffset() any positive amount leaves
        // the offset where it is.
        this.scrollOffset = (this.scrollOffset + amount).coerceIn(
            0,
            this.maxScrollOffset()
        )
        this.updateRowLayout()
    }

    // maxScrollOffset returns the maximum list offset, or zero when the content fits inside the viewport.
    private fun maxScrollOffset(): Int = max(0, this.contentHeight() - this.listHeight())

    // contentHeight returns the full row-stack height including inter-row spacing, or zero for an empty list.
    private fun contentHeight(): Int {
        if (rows.isEmpty()) {
            return 0
        } else {
            val total: Int = rows.sumOf { row: SettingRow -> row.height }
            // Gaps only sit between rows, hence size - 1; three 52 px rows give 156 + 12 = 168.
            return total + ROW_GAP * (rows.size - 1)
        }
    }

    // listHeight returns the visible list height, clamped to zero.
    private fun listHeight(): Int = (this.listBottom() - this.listTop()).coerceAtLeast(0)

    // isMouseOverList reports whether the pointer is currently over the layout list region.
    private fun isMouseOverList(mouseX: Double, mouseY: Double): Boolean {
        val listRegion: UiRect = this.layout().getRegion("settings_list")
        return listRegion.containsPoint(mouseX, mouseY)
    }

    // renderBackground fills the screen with the settings background color.
    private fun renderBackground(graphics: class_332) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, SCREEN_BACKGROUND)
    }

    // renderSidebarAndPanels draws the sidebar texture and border plus the content panel texture, header/footer strips, and border.
    private fun renderSidebarAndPanels(graphics: class_332) {
        val sidebar: UiRect = this.layout().getRegion("settings_sidebar")
        val sx1: Int = sidebar.left
        val sy1: Int = sidebar.top
        val sx2: Int = sidebar.right
        val sy2: Int = sidebar.bottom
        // Sidebar and content panel tile a 32x32 texture tinted with PANEL_BACKGROUND; each border
        // is drawn after its fill so it stays visible.
        this.drawTexture(graphics, SETTINGS_SIDEBAR_BG, sx1, sy1, sx2, sy2, PANEL_BACKGROUND, 32, 32, true)
        this.drawBorder(graphics, sx1, sy1, sx2, sy2, PANEL_BORDER)
        val panel: UiRect = this.layout().getRegion("settings_content_panel")
        val px1: Int = panel.left
        val py1: Int = panel.top
        val px2: Int = panel.right
        val py2: Int = panel.bottom
        this.drawTexture(graphics, SETTINGS_PANEL_BG, px1, py1, px2, py2, PANEL_BACKGROUND, 32, 32, true)
        // Header and footer strips are 8 px bands inset 1 px inside the panel, drawn with color 0,
        // so they sit just within the border drawn next.
        this.drawTexture(graphics, SETTINGS_HEADER_STRIP, px1 + 1, py1 + 1, px2 - 1, py1 + 9, 0, 128, 8, true)
        this.drawTexture(graphics, SETTINGS_FOOTER_STRIP, px1 + 1, py2 - 9, px2 - 1, py2 - 1, 0, 128, 8, true)
        this.drawBorder(graphics, px1, py1, px2, py2, PANEL_BORDER)
    }

    // renderHeaderIcon draws the screen title with the settings icon unless the categories are laid out horizontally.
    private fun renderHeaderIcon(graphics: class_332) {
        val layout: ScreenLayout = this.layout()
        // The title and icon are drawn only when the metric is 0, the column layout.
        if (layout.getMetric("settings_categories_horizontal") == 0) {
            // Puts the 16 px icon 22 px left of the centered title, leaving a 6 px gap; e.g. width
            // 400 and a 100 px title give iconX = 200 - 50 - 22 = 128, so the icon ends at 144 and
            // the text starts at 150.
            val iconX: Int = this.field_22789 / 2 - this.field_22793.method_27525(this.field_22785) / 2 - 22
            this.drawTexture(graphics, ICON_SETTINGS, iconX, 10, iconX + 16, 26, 0, 16, 16, false)
            graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, TITLE_Y, TEXT_PRIMARY)
        }
    }

    // renderCategoryTitle draws the selected category title only when the layout has enough vertical space above the search field.
    private fun renderCategoryTitle(graphics: class_332) {
        val layout: ScreenLayout = this.layout()
        val titleY: Int = layout.getMetric("settings_category_title_y")
        // Draws only if the search box starts at least one line height plus 3 px below titleY;
        // e.g. titleY 30 and a line height of 9 need the search top at 42 or further down.
        if (layout.getRegion("settings_search").top >= titleY + this.field_22793.field_2000 + CATEGORY_SEARCH_GAP) {
            val contentPanel: UiRect = layout.getRegion("settings_content_panel")
            // The title may run from the list's left edge to 8 px short of the content panel's
            // right edge.
            val availableWidth: Int = (contentPanel.right - this.listLeft() - 8).coerceAtLeast(0)
            if (availableWidth > 0) {
                val title: String = this.currentTitle().string
                // Longer titles are cut with method_27523 to that width.
                val trimmed: String = this.field_22793.method_27523(title, availableWidth)
                graphics.method_25303(this.field_22793, trimmed, this.listLeft(), titleY, TEXT_PRIMARY)
            }
        }
    }

    // renderScrollbar draws the list scrollbar track and thumb when content overflows, the thumb sized by the visible-content ratio and positioned by scroll offset.
    private fun renderScrollbar(graphics: class_332) {
        val maxScroll: Int = this.maxScrollOffset()
        if (maxScroll > 0) {
            val scrollbarX: Int = this.listLeft() + this.listWidth() - SCROLLBAR_WIDTH
            val top: Int = this.listTop()
            val bottom: Int = this.listBottom()
            val trackHeight: Int = bottom - top
            // Track height and listHeight are the same span, so the thumb is track squared over
            // content; e.g. a 200 px track over 500 px of content gives 80, and 5000 px of content
            // gives 8, raised to 18.
            val thumbHeight: Int = max(18, trackHeight * this.listHeight() / this.contentHeight().coerceAtLeast(1))
            // The thumb moves across track minus thumb in proportion to the offset; e.g. offset
            // 150 of 300 with a 200 px track and an 80 px thumb puts it 60 px below the top.
            val thumbY: Int = top + ((trackHeight - thumbHeight).toDouble() * (this.scrollOffset.toDouble() / maxScroll.toDouble())).roundToInt()
            this.drawTexture(graphics, SCROLL_TRACK_VERTICAL, scrollbarX, top, scrollbarX + SCROLLBAR_WIDTH, bottom, SCROLLBAR_TRACK, 8, 32, true)
            this.drawTexture(graphics, SCROLL_THUMB_VERTICAL, scrollbarX, thumbY, scrollbarX + SCROLLBAR_WIDTH, thumbY + thumbHeight, SCROLLBAR_THUMB, 8, 24, false)
        }
    }

    // renderFooterStatus draws the status text just above the footer region when it is not blank.
    private fun renderFooterStatus(graphics: class_332) {
        val text: String = statusText.string
        if (text.isNotBlank()) {
            // 12 px above the footer, but never above the top of the screen.
            val y: Int = (layout().getRegion("settings_footer").top - 12).coerceAtLeast(0)
            graphics.method_27534(this.field_22793, this.statusText, this.field_22789 / 2, y, TEXT_SECONDARY)
        }
    }

    // listLeft returns the left x of the settings rows list.
    private fun listLeft(): Int = layout().getRegion("settings_list").left

    // listTop returns the top y of the settings rows list.
    private fun listTop(): Int = layout().getRegion("settings_list").top

    // listBottom returns the bottom y of the settings rows list.
    private fun listBottom(): Int = layout().getRegion("settings_list").bottom

    // listWidth returns the width of the settings rows list.
    private fun listWidth(): Int = layout().getRegion("settings_list").width

    // layout returns the cached ScreenLayout for the current screen size, rebuilding it in the layoutEngine when the dimensions change and counting the rebuild in uiRuntime's debug stats.
    private fun layout(): ScreenLayout {
        val dimensionKey: Pair<Int, Int> = this.field_22789 to this.field_22790
        val cached: Pair<Int, Int>? = layoutCacheKey
        // The cache is keyed only on width and height; every other SettingsRequest value is a
        // companion constant.
        if (cached == dimensionKey) {
            val cachedValue: ScreenLayout? = cachedLayout
            if (cachedValue != null) {
                return cachedValue
            }
        }

        // Rebuilt only on a size change; listLeft, listTop and the other helpers call layout()
        // many times per frame and otherwise get the cached object.
        val newLayout: ScreenLayout = layoutEngine.calculateSettingsLayout(
            ChatLayoutCalculator.SettingsRequest(
                this.field_22789,
                this.field_22790,
                SIDE_MARGIN,
                BOTTOM_MARGIN,
                BUTTON_HEIGHT,
                CONTENT_TOP,
                SEARCH_FIELD_Y,
                TEXT_FIELD_HEIGHT,
                SEARCH_FIELD_LIST_GAP,
                SCROLLBAR_WIDTH
            )
        )
        layoutCacheKey = dimensionKey
        cachedLayout = newLayout
        // Counts rebuilds in uiRuntime's debug stats.
        uiRuntime.debugStats.layoutRebuildCount++
        return newLayout
    }

    // computeButtonX returns the right-aligned x for a row's primary widget, subtracting the computed column width from the row's right edge.
    private fun computeButtonX(x: Int, rowWidth: Int): Int = x + rowWidth - this.computeColumnWidth(rowWidth) - 8 - 8

    // computeColumnWidth returns the widget column width a row can reserve, capped at 170 and kept at least min(64, available width).
    private fun computeColumnWidth(rowWidth: Int): Int {
        // Takes about 46% of the row for the widget column, at least min(64, space left after 24
        // px padding) and at most 170. E.g. row 400 gives 170, row 200 gives 92, row 100 gives 64,
        // and row 20 gives 1 because the space left is clamped to 1. computeButtonX right-aligns
        // the column 16 px from the row edge, so row 400 at x 0 puts it at 214.
        val availableColumn: Int = (rowWidth - 16 - 8).coerceAtLeast(1)
        return min(CONTROL_WIDTH, min(availableColumn, (rowWidth.toDouble() * 0.46).toInt().coerceAtLeast(min(64, availableColumn))))
    }

    // computeTextWidth returns the width left for a row's text after reserving the widget column and padding.
    private fun computeTextWidth(rowWidth: Int): Int = (rowWidth - this.computeColumnWidth(rowWidth) - 24 - 8).coerceAtLeast(1)

    // isRowVisible reports whether a row's widget band (16 below y, 20 high) intersects the list viewport between top and bottom.
    private fun isRowVisible(y: Int, top: Int, bottom: Int): Boolean = y + CONTROL_Y_OFFSET < bottom && y + CONTROL_Y_OFFSET + BUTTON_HEIGHT > top

    // isPointInRect tests point inclusion against a rect shrunk by 8 pixels on the right edge.
    private fun isPointInRect(x: Int, y: Int, width: Int, height: Int, mouseX: Int, mouseY: Int): Boolean = mouseX >= x && mouseX < x + width - 8 && mouseY >= y && mouseY < y + height

    // drawBorder strokes a 1-pixel rectangular border around the given bounds with the supplied color.
    private fun drawBorder(graphics: class_332, x: Int, y: Int, right: Int, bottom: Int, color: Int) {
        // Bounds are exclusive on the right and bottom, so all four strips fall inside [x, right)
        // by [y, bottom); empty or inverted bounds draw nothing.
        if (right > x && bottom > y) {
            graphics.method_25294(x, y, right, y + 1, color)
            graphics.method_25294(x, bottom - 1, right, bottom, color)
            graphics.method_25294(x, y, x + 1, bottom, color)
            graphics.method_25294(right - 1, y, right, bottom, color)
        }
    }

    // drawTexture draws a textured sprite into the given bounds, stretching or tiling it per the tiled flag.
    private fun drawTexture(
        graphics: class_332,
        texture: class_2960,
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        color: Int,
        textureWidth: Int,
        textureHeight: Int,
        tiled: Boolean = false
    ) {
        val painter: TextureRenderer = this.uiRuntime.texturePainter
        // field_22787 can be null here, and the painter then gets a null texture manager.
        val textureManager = this.field_22787?.method_1478()
        val bounds: UiRect = UiRect.of(x1, y1, x2 - x1, y2 - y1)
        // The flag after the color is true only for a nonzero color, and the two nulls leave those
        // slots unset; drawInputTexture differs by passing an input style in the second slot.
        val spec: UiTextureSpec = UiTextureSpec(
            texture,
            textureWidth,
            textureHeight,
            if (tiled) TextureMode.TILE else TextureMode.STRETCH,
            null,
            null,
            color,
            color != 0,
            false
        )
        painter.draw(graphics, textureManager, bounds, spec)
    }

    // iconFor maps a SettingsCategory to its sidebar icon texture, funneling TWITCH_CONNECTION under the shared twitch icon.
    private fun iconFor(category: SettingsCategory): class_2960 {
        return when (category) {
            SettingsCategory.GENERAL -> ICON_SETTINGS
            SettingsCategory.APPEARANCE -> ICON_THEME
            SettingsCategory.CHAT_INTERACTION -> ICON_CHAT
            SettingsCategory.HISTORY_LOGS -> ICON_HISTORY
            SettingsCategory.TRANSLATION -> ICON_TRANSLATION
            SettingsCategory.RANK_TOOLTIPS -> ICON_RANK
            SettingsCategory.TWITCH_HUD, SettingsCategory.TWITCH_CONNECTION -> ICON_TWITCH
            SettingsCategory.SEVEN_TV -> ICON_SEVEN_TV
            SettingsCategory.DEBUG_ABOUT -> ICON_BUG
        }
    }

    // drawLabelWithIcon draws a label with its icon, showing only a centered icon when the text does not fit beside it and trimming the text with an ellipsis when needed.
    private fun drawLabelWithIcon(
        graphics: class_332,
        label: class_2561,
        icon: class_2960?,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        active: Boolean
    ) {
        if (width > 0 && height > 0) {
            val labelText: String = label.string
            val hasText: Boolean = labelText.isNotBlank()
            // The icon needs at least 16x14 px of button.
            val canShowIcon: Boolean = icon != null && width >= 16 && height >= 14
            // Icon and text fit together when the text plus 31 px (16 icon, 15 padding) fits; e.g.
            // a 60 px label needs a 91 px button.
            val iconFits: Boolean = hasText && this.field_22793.method_1727(labelText) + 16 + 15 <= width
            val showIcon: Boolean = canShowIcon && (!hasText || iconFits)
            // Text that will not fit beside an icon is dropped instead of squeezed, and the icon
            // is centered; without an icon the same text would be trimmed with an ellipsis.
            val hideJunctionIcon: Boolean = canShowIcon && hasText && !iconFits
            if (icon != null && canShowIcon) {
                // With text the icon sits 7 px in from the left; alone it is centered
                // horizontally. Both cases center it vertically.
                val iconX: Int = if (hasText && !hideJunctionIcon) x + 7 else x + (width - 16) / 2
                this.drawTexture(graphics, icon, iconX, y + (height - 16) / 2, iconX + 16, y + (height - 16) / 2 + 16, 0, 16, 16, false)
            }

            if (hasText && !hideJunctionIcon) {
                // Padding is 5 px, or half the width on buttons narrower than 10 px.
                val textPadding: Int = kotlin.math.min(5, width / 2)
                // Text starts 25 px in when the icon shows, 2 px after the icon's right edge.
                val textX: Int = if (showIcon) x + 25 else x + textPadding
                val textWidth: Int = (x + width - textPadding - textX).coerceAtLeast(0)
                if (textWidth == 0) {
                    return
                }

                val fullTextWidth: Int = this.field_22793.method_1727(labelText)
                val displayText: String
                if (fullTextWidth <= textWidth) {
                    displayText = labelText
                } else {
                    val ellipsis = "…"
                    val ellipsisWidth: Int = this.field_22793.method_1727(ellipsis)
                    // E.g. a 100 px label in 60 px of space with a 6 px ellipsis is cut to 54 px
                    // and the ellipsis appended.
                    val trimmedWidth: Int = (textWidth - ellipsisWidth).coerceAtLeast(0)
                    displayText = this.field_22793.method_27523(labelText, trimmedWidth) + ellipsis
                }

                val displayWidth: Int = this.field_22793.method_1727(displayText)
                // The possibly trimmed text is centered within the space after the icon, not
                // within the whole button.
                val centeredX: Int = textX + (textWidth - displayWidth) / 2
                val textColor: Int = if (active) TEXT_PRIMARY else TEXT_MUTED
                graphics.method_25303(this.field_22793, displayText, centeredX, y + (height - this.field_22793.field_2000) / 2, textColor)
                return
            }

            return
        } else {
            return
        }
    }

    // booleanText returns the localized "enabled" or "disabled" component for a boolean value.
    private fun booleanText(value: Boolean): class_2561 {
        val text: class_5250 = class_2561.method_43471(
            if (value) "screen.custom_chat.settings.boolean.enabled" else "screen.custom_chat.settings.boolean.disabled"
        )
        return text
    }

    // translationProviderText returns a localized translation component for a provider id (mymemory, disabled, libretranslate).
    private fun translationProviderText(provider: String): class_2561 {
        // Any id outside the three known ones shows the MyMemory label.
        val text: class_5250 = class_2561.method_43471(
            when (provider) {
                "disabled" -> "config.custom_chat.translation.provider.disabled"
                "libretranslate_compatible" -> "config.custom_chat.translation.libretranslate"
                "mymemory" -> "config.custom_chat.translation.mymemory"
                else -> "config.custom_chat.translation.mymemory"
            }
        )
        return text
    }

    // twitchStatusText formats the Twitch status, channel name, and last error into a localized status component, asking TwitchChatManager for a status from config when disconnected while the HUD is enabled.
    private fun twitchStatusText(): class_2561 {
        val status: ConnectionStatus = TwitchChatManager.status
        // When the client reports DISCONNECTED and the HUD is enabled in workingConfig, not
        // necessarily in the saved config, connectFromConfig is asked for a status; a null answer
        // keeps DISCONNECTED.
        val effectiveStatus: ConnectionStatus = if (status == ConnectionStatus.DISCONNECTED && this.workingConfig.twitchHud.enabled) TwitchChatManager.connectFromConfig() ?: status else status
        val channel: String = this.workingConfig.twitchHud.channelLogin
        // Blank channel and error are shown as "-" so the formatted line never has empty slots.
        val displayChannel: String = if (channel.isBlank()) "-" else channel
        val error: String = TwitchChatManager.lastError
        val displayError: String = if (error.isBlank()) "-" else error
        val text: class_5250 = class_2561.method_43469(
            "screen.custom_chat.settings.twitch_status.value",
            *arrayOf<Any>(class_2561.method_43471(effectiveStatus.translationKey), displayChannel, displayError)
        )
        return text
    }

    // sevenTvStatusText formats the SevenTvEmoteCache status (global/channel emote counts, image cache count, last error) into a localized status component.
    private fun sevenTvStatusText(): class_2561 {
        val status: CacheStats = SevenTvEmoteCache.getStatus()
        val error: String = status.lastError
        val text: class_5250 = class_2561.method_43469(
            "screen.custom_chat.settings.seven_tv_status.value",
            *arrayOf<Any>(status.globalCount, status.channelCount, status.imageCacheCount, if (error.isBlank()) "-" else error)
        )
        return text
    }

    // setStatusText stores the status component; the footer draws it on the next frame.
    private fun setStatusText(text: class_2561) {
        this.statusText = text
    }

    // renderChatInput draws the multi-layer chat input frame with the given input style at (x, y) with the given width, plus the message placeholder.
    private fun renderChatInput(graphics: class_332, x: Int, y: Int, width: Int, inputStyle: ChatInputStyle) {
        // Draws three layers: the 43 px tall panel, the input field inset 9 px left, 16 px down
        // and 34 px from the right with a height of 16, then the frame over both with color 0.
        this.drawInputTexture(graphics, inputStyle, CHAT_PANEL_TEXTURE, x, y, x + width, y + 43, PREVIEW_PANEL_BACKGROUND, 32, 32)
        this.drawInputTexture(graphics, inputStyle, INPUT_FIELD_TEXTURE, x + 9, y + 16, x + width - 34, y + 32, PREVIEW_FIELD_BACKGROUND, 210, 16)
        this.drawInputTexture(graphics, inputStyle, CHAT_FRAME_TEXTURE, x, y, x + width, y + 43, 0, 32, 32)
        // Placeholder text starts 5 px inside the input field.
        graphics.method_27535(this.field_22793, class_2561.method_43471("screen.custom_chat.placeholder.message"), x + 14, y + 20, TEXT_MUTED)
    }

    // drawInputTexture draws a stretched textured sprite using the given chat input style.
    private fun drawInputTexture(
        graphics: class_332,
        inputStyle: ChatInputStyle,
        texture: class_2960,
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        color: Int,
        textureWidth: Int,
        textureHeight: Int
    ) {
        val painter: TextureRenderer = this.uiRuntime.texturePainter
        val textureManager = this.field_22787?.method_1478()
        val bounds: UiRect = UiRect.of(x1, y1, x2 - x1, y2 - y1)
        val spec: UiTextureSpec = UiTextureSpec(
            texture,
            textureWidth,
            textureHeight,
            TextureMode.STRETCH,
            null,
            inputStyle,
            color,
            color != 0,
            false
        )
        painter.draw(graphics, textureManager, bounds, spec)
    }

    // renderSlider draws a horizontal slider with a track, a thumb positioned by the 0-1 value, and a label.
    private fun renderSlider(slider: class_357, graphics: class_332, label: class_2561, value: Double) {
        // Centers the track vertically on the slider, insets it 8 px on both sides and gives it 8
        // px of height.
        val y: Int = slider.method_46427() + slider.method_25364() / 2
        val x1: Int = slider.method_46426() + 8
        val x2: Int = slider.method_46426() + slider.method_25368() - 8
        this.drawTexture(graphics, SLIDER_TRACK, x1, y - 4, x2, y + 4, SLIDER_TRACK_BACKGROUND, 128, 8, false)
        // The 10 px thumb travels over the track length minus 10, so at 1.0 its right edge meets
        // the track end; e.g. a 170 px slider has a 154 px track and 0.5 puts the thumb 72 px in.
        val thumbX: Int = x1 + ((x2 - x1 - 10).toDouble() * value.coerceIn(0.0, 1.0)).roundToInt()
        this.drawTexture(graphics, SLIDER_THUMB, thumbX, y - 9, thumbX + 10, y + 9, SLIDER_THUMB_BACKGROUND, 10, 18, false)
        // The label keeps 9 px clear on each side.
        val text: String = this.field_22793.method_27523(label.string, slider.method_25368() - 18)
        graphics.method_25300(this.field_22793, text, slider.method_46426() + slider.method_25368() / 2, slider.method_46427() + (slider.method_25364() - this.field_22793.field_2000) / 2, TEXT_PRIMARY)
    }


    /**
     * Builds a new TwitchSettings and copies the listed fields, so the object copyConfig assigns
     * is never the one the screen's rows edit. Any TwitchSettings field not listed keeps the value
     * a new TwitchSettings() starts with.
     */
    private fun copyTwitchHud(source: TwitchSettings): TwitchSettings {
        val copy = TwitchSettings()
        copy.enabled = source.enabled
        copy.channelLogin = source.channelLogin
        copy.usernameLogin = source.usernameLogin
        copy.oauthToken = source.oauthToken
        copy.allowSendingToTwitch = source.allowSendingToTwitch
        copy.enableCustomTwitchCommand = source.enableCustomTwitchCommand
        copy.customTwitchCommand = source.customTwitchCommand
        copy.autoConnect = source.autoConnect
        copy.reconnectEnabled = source.reconnectEnabled
        copy.reconnectDelaySeconds = source.reconnectDelaySeconds
        copy.showConnectionStatus = source.showConnectionStatus
        copy.showWhileChatOpen = source.showWhileChatOpen
        copy.showEmptyTwitchHudPanel = source.showEmptyTwitchHudPanel
        copy.mockMode = source.mockMode
        copy.position = source.position
        copy.maxVisibleMessages = source.maxVisibleMessages
        copy.messageLifetimeSeconds = source.messageLifetimeSeconds
        copy.width = source.width
        copy.backgroundOpacity = source.backgroundOpacity
        copy.showTimestamps = source.showTimestamps
        copy.showTitle = source.showTitle
        copy.sevenTvEmotesEnabled = source.sevenTvEmotesEnabled
        copy.sevenTvGlobalEnabled = source.sevenTvGlobalEnabled
        copy.sevenTvChannelEnabled = source.sevenTvChannelEnabled
        copy.sevenTvEmoteScale = source.sevenTvEmoteScale
        copy.sevenTvCacheTtlMinutes = source.sevenTvCacheTtlMinutes
        copy.sevenTvFallbackText = source.sevenTvFallbackText
        copy.sevenTvAnimatedEmotes = source.sevenTvAnimatedEmotes
        copy.sevenTvDebug = source.sevenTvDebug
        copy.debug = source.debug
        return copy
    }

    /**
     * Writes into target in place, so every holder of ConfigHolder.config sees the new values; a
     * ChatSettings field not assigned here keeps target's old value, and twitchHud is replaced by
     * a fresh copy.
     */
    private fun copyConfig(source: ChatSettings, target: ChatSettings) {
        target.showTimestamps = source.showTimestamps
        target.showHelpText = source.showHelpText
        target.backgroundOpacity = source.backgroundOpacity
        target.uiTheme = source.uiTheme
        target.compactMode = source.compactMode
        target.localHighlighting = source.localHighlighting
        target.historyLimit = source.historyLimit
        target.saveChatLogs = source.saveChatLogs
        target.loadHistoryFromLogs = source.loadHistoryFromLogs
        target.separateChatLogs = source.separateChatLogs
        target.showHistoryInCustomChat = source.showHistoryInCustomChat
        target.binaryLogsEnabled = source.binaryLogsEnabled
        target.binaryLogsPrimaryInLogsViewer = source.binaryLogsPrimaryInLogsViewer
        target.binaryLogsWriteLegacyJsonlCopy = source.binaryLogsWriteLegacyJsonlCopy
        target.binaryLogsWriteReadableCopy = source.binaryLogsWriteReadableCopy
        target.binaryLogsFlushOnAppend = source.binaryLogsFlushOnAppend
        target.binaryLogsVerifyOnOpen = source.binaryLogsVerifyOnOpen
        target.binaryLogsRepairIndexOnOpen = source.binaryLogsRepairIndexOnOpen
        target.debugHistoryClickStyles = source.debugHistoryClickStyles
        target.enableNicknameWhisperSuggestions = source.enableNicknameWhisperSuggestions
        target.whisperCommandTemplate = source.whisperCommandTemplate
        target.translationEnabled = source.translationEnabled
        target.translationAdvancedSettings = source.translationAdvancedSettings
        target.translationProvider = source.translationProvider
        target.translationLibreTranslateEndpoint = source.translationLibreTranslateEndpoint
        target.translationLibreTranslateApiKey = source.translationLibreTranslateApiKey
        target.translationSourceLanguage = source.translationSourceLanguage
        target.translationTargetLanguage = source.translationTargetLanguage
        target.translationTimeoutSeconds = source.translationTimeoutSeconds
        target.translationCache = source.translationCache
        target.translationCacheSize = source.translationCacheSize
        target.debugTranslation = source.debugTranslation
        target.twitchHud = copyTwitchHud(source.twitchHud)
    }

    /**
     * Draws row backgrounds and text first, then the row widgets on top, both inside the scissor
     * set up by method_25394.
     */
    private fun renderSettingsList(
        screen: ChatSettingsScreen,
        guiGraphics: class_332,
        mouseX: Int,
        mouseY: Int,
        layout: ScreenLayout,
        partialTick: Float,
    ) {
        screen.renderRows(guiGraphics, mouseX, mouseY)
        val listRegion = layout.getRegion("settings_list")
        // Widgets get Int.MIN_VALUE coordinates while the pointer is outside the list, so a widget
        // cut off by the scissor is not drawn as hovered.
        val listRenderMouseX = if (listRegion.contains(mouseX, mouseY)) mouseX else Int.MIN_VALUE
        val listRenderMouseY = if (listRegion.contains(mouseX, mouseY)) mouseY else Int.MIN_VALUE
        for (widget in screen.rowWidgets) {
            widget.method_25394(guiGraphics, listRenderMouseX, listRenderMouseY, partialTick)
        }
    }

    /**
     * An unchanged value is ignored so nothing is rebuilt. Otherwise pending row values go into
     * workingConfig first, because setSearchQuery rebuilds every row and would drop text typed in
     * TextOption fields.
     */
    private fun onSearchChanged(screen: ChatSettingsScreen, value: String) {
        if (value == screen.searchQuery) return

        screen.applyRows()
        screen.setSearchQuery(value)
    }

    /**
     * Back closes without calling saveSettings, so edits still in workingConfig do not reach
     * ConfigHolder.config this way.
     */
    private fun onBackClicked(screen: ChatSettingsScreen, button: class_4185) {
        screen.method_25419()
    }

    private fun onResetClicked(screen: ChatSettingsScreen, button: class_4185) {
        screen.resetCategory()
    }

    /**
     * Apply saves and keeps the screen open; saveSettings rebuilds it and sets the saved status.
     */
    private fun onApplyClicked(screen: ChatSettingsScreen, button: class_4185) {
        screen.saveSettings()
    }

    /**
     * Done saves, then closes through method_25419.
     */
    private fun onDoneClicked(screen: ChatSettingsScreen, button: class_4185) {
        screen.saveSettings()
        screen.method_25419()
    }

    private fun applyReloadResult(
        screen: ChatSettingsScreen,
        error: Throwable?,
        result: SevenTvEmoteCache.LoadOutcome,
    ) {
        // Returns early unless field_22787.field_1755 is this screen, so a result that arrives
        // after the screen was left changes nothing.
        if (screen.field_22787?.field_1755 != screen) return

        // A thrown error reports only the exception's simple class name; a finished load that
        // failed reports result.message with the same key.
        screen.statusText = when {
            error != null -> class_2561.method_43469(
                "customchat.twitchHud.command.7tv.reload.failed",
                error.javaClass.simpleName,
            )
            result.success -> class_2561.method_43471("customchat.twitchHud.command.7tv.reload.success")
            else -> class_2561.method_43469(
                "customchat.twitchHud.command.7tv.reload.failed",
                result.message,
            )
        }
        screen.addSearchField()
    }

    private fun reportReloadResult(
        screen: ChatSettingsScreen,
        result: SevenTvEmoteCache.LoadOutcome,
        error: Throwable?,
    ) {
        // The update is handed to field_22787.execute instead of running in the completion
        // callback itself; with a null field_22787 nothing happens.
        screen.field_22787?.execute {
            applyReloadResult(screen, error, result)
        }
    }

    private fun getShowHelpText(settings: ChatSettings): Boolean {
        return settings.showHelpText
    }

    private fun setShowHelpText(settings: ChatSettings, value: Boolean) {
        settings.showHelpText = value
    }

    private fun getShowTimestamps(settings: ChatSettings): Boolean {
        return settings.showTimestamps
    }

    private fun setShowTimestamps(settings: ChatSettings, value: Boolean) {
        settings.showTimestamps = value
    }

    private fun getCompactMode(settings: ChatSettings): Boolean {
        return settings.compactMode
    }

    private fun setCompactMode(settings: ChatSettings, value: Boolean) {
        settings.compactMode = value
    }

    private fun getBackgroundOpacity(settings: ChatSettings): Double {
        return settings.backgroundOpacity
    }

    private fun setBackgroundOpacity(settings: ChatSettings, value: Double) {
        // Clamped through ChatSettings even though the slider already limits the range, so any
        // caller stores a clamped value.
        settings.backgroundOpacity = ChatSettings.clampBackgroundOpacity(value)
    }

    private fun getLocalHighlighting(settings: ChatSettings): Boolean {
        return settings.localHighlighting
    }

    private fun setLocalHighlighting(settings: ChatSettings, value: Boolean) {
        settings.localHighlighting = value
    }

    private fun getEnableNicknameWhisperSuggestions(settings: ChatSettings): Boolean {
        return settings.enableNicknameWhisperSuggestions
    }

    private fun setEnableNicknameWhisperSuggestions(settings: ChatSettings, value: Boolean) {
        settings.enableNicknameWhisperSuggestions = value
    }

    private fun getWhisperCommandTemplate(settings: ChatSettings): String {
        return settings.whisperCommandTemplate
    }

    private fun setWhisperCommandTemplate(settings: ChatSettings, value: String) {
        // The template passes through ChatSettings.sanitizeWhisperTemplate before it is stored.
        settings.whisperCommandTemplate = ChatSettings.sanitizeWhisperTemplate(value)
    }

    private fun getDebugHistoryClickStyles(settings: ChatSettings): Boolean {
        return settings.debugHistoryClickStyles
    }

    private fun setDebugHistoryClickStyles(settings: ChatSettings, value: Boolean) {
        settings.debugHistoryClickStyles = value
    }

    private fun getHistoryLimit(settings: ChatSettings): Int {
        return settings.historyLimit
    }

    private fun setHistoryLimit(settings: ChatSettings, value: Int) {
        // Clamped by ChatSettings.clampHistoryLimit in addition to the slider's 1..10000 range.
        settings.historyLimit = ChatSettings.clampHistoryLimit(value)
    }

    private fun getSaveChatLogs(settings: ChatSettings): Boolean {
        return settings.saveChatLogs
    }

    private fun setSaveChatLogs(settings: ChatSettings, value: Boolean) {
        settings.saveChatLogs = value
    }

    private fun getLoadHistoryFromLogs(settings: ChatSettings): Boolean {
        return settings.loadHistoryFromLogs
    }

    private fun setLoadHistoryFromLogs(settings: ChatSettings, value: Boolean) {
        settings.loadHistoryFromLogs = value
    }

    private fun getSeparateChatLogs(settings: ChatSettings): Boolean {
        return settings.separateChatLogs
    }

    private fun setSeparateChatLogs(settings: ChatSettings, value: Boolean) {
        settings.separateChatLogs = value
    }

    private fun getShowHistoryInCustomChat(settings: ChatSettings): Boolean {
        return settings.showHistoryInCustomChat
    }

    private fun setShowHistoryInCustomChat(settings: ChatSettings, value: Boolean) {
        settings.showHistoryInCustomChat = value
    }

    private fun getBinaryLogsEnabled(settings: ChatSettings): Boolean {
        return settings.binaryLogsEnabled
    }

    private fun setBinaryLogsEnabled(settings: ChatSettings, value: Boolean) {
        settings.binaryLogsEnabled = value
    }

    private fun getBinaryLogsPrimaryInLogsViewer(settings: ChatSettings): Boolean {
        return settings.binaryLogsPrimaryInLogsViewer
    }

    private fun setBinaryLogsPrimaryInLogsViewer(settings: ChatSettings, value: Boolean) {
        settings.binaryLogsPrimaryInLogsViewer = value
    }

    private fun getBinaryLogsWriteLegacyJsonlCopy(settings: ChatSettings): Boolean {
        return settings.binaryLogsWriteLegacyJsonlCopy
    }

    private fun setBinaryLogsWriteLegacyJsonlCopy(settings: ChatSettings, value: Boolean) {
        settings.binaryLogsWriteLegacyJsonlCopy = value
    }

    private fun getBinaryLogsWriteReadableCopy(settings: ChatSettings): Boolean {
        return settings.binaryLogsWriteReadableCopy
    }

    private fun setBinaryLogsWriteReadableCopy(settings: ChatSettings, value: Boolean) {
        settings.binaryLogsWriteReadableCopy = value
    }

    private fun getBinaryLogsFlushOnAppend(settings: ChatSettings): Boolean {
        return settings.binaryLogsFlushOnAppend
    }

    private fun setBinaryLogsFlushOnAppend(settings: ChatSettings, value: Boolean) {
        settings.binaryLogsFlushOnAppend = value
    }

    private fun getBinaryLogsVerifyOnOpen(settings: ChatSettings): Boolean {
        return settings.binaryLogsVerifyOnOpen
    }

    private fun setBinaryLogsVerifyOnOpen(settings: ChatSettings, value: Boolean) {
        settings.binaryLogsVerifyOnOpen = value
    }

    private fun getBinaryLogsRepairIndexOnOpen(settings: ChatSettings): Boolean {
        return settings.binaryLogsRepairIndexOnOpen
    }

    private fun setBinaryLogsRepairIndexOnOpen(settings: ChatSettings, value: Boolean) {
        settings.binaryLogsRepairIndexOnOpen = value
    }

    /**
     * Saves before opening LogsScreen, which gets this screen as its argument, so pending edits
     * are stored before the screen is left.
     */
    private fun openSubSettingsScreen(screen: ChatSettingsScreen) {
        screen.saveSettings()
        screen.field_22787?.method_1507(LogsScreen(screen))
    }

    /**
     * Saves first, then opens ChatHistory.getActiveLogDirectory() through
     * class_156.method_668().method_60932.
     */
    private fun openLogDirectory(screen: ChatSettingsScreen) {
        screen.saveSettings()
        net.minecraft.class_156.method_668().method_60932(ChatHistory.getActiveLogDirectory())
    }

    private fun getRankTooltipsEnabled(screen: ChatSettingsScreen): Boolean {
        return screen.rankTooltipsEnabled
    }

    private fun setRankTooltipsEnabled(screen: ChatSettingsScreen, value: Boolean) {
        screen.rankTooltipsEnabled = value
    }

    private fun getRankTooltipsOnGlyphs(screen: ChatSettingsScreen): Boolean {
        return screen.rankTooltipsOnGlyphs
    }

    private fun setRankTooltipsOnGlyphs(screen: ChatSettingsScreen, value: Boolean) {
        screen.rankTooltipsOnGlyphs = value
    }

    private fun getRankTooltipsOnPlayerNames(screen: ChatSettingsScreen): Boolean {
        return screen.rankTooltipsOnPlayerNames
    }

    private fun setRankTooltipsOnPlayerNames(screen: ChatSettingsScreen, value: Boolean) {
        screen.rankTooltipsOnPlayerNames = value
    }

    /**
     * Saves first so the rank tooltip file holds the current flags when it is opened.
     */
    private fun openConfigPath(screen: ChatSettingsScreen) {
        screen.saveSettings()
        net.minecraft.class_156.method_668().method_60932(RankTooltipsConfigManager.configPath)
    }

    private fun getEnabled(settings: TwitchSettings): Boolean {
        return settings.enabled
    }

    private fun setEnabled(settings: TwitchSettings, value: Boolean) {
        settings.enabled = value
    }

    private fun getShowConnectionStatus(settings: TwitchSettings): Boolean {
        return settings.showConnectionStatus
    }

    private fun setShowConnectionStatus(settings: TwitchSettings, value: Boolean) {
        settings.showConnectionStatus = value
    }

    private fun getShowWhileChatOpen(settings: TwitchSettings): Boolean {
        return settings.showWhileChatOpen
    }

    private fun setShowWhileChatOpen(settings: TwitchSettings, value: Boolean) {
        settings.showWhileChatOpen = value
    }

    private fun getShowEmptyTwitchHudPanel(settings: TwitchSettings): Boolean {
        return settings.showEmptyTwitchHudPanel
    }

    private fun setShowEmptyTwitchHudPanel(settings: TwitchSettings, value: Boolean) {
        settings.showEmptyTwitchHudPanel = value
    }

    private fun getMockMode(settings: TwitchSettings): Boolean {
        return settings.mockMode
    }

    private fun setMockMode(settings: TwitchSettings, value: Boolean) {
        settings.mockMode = value
    }

    private fun getPosition(settings: TwitchSettings): HudPosition {
        // The stored id is turned back into a HudPosition with fromId, so CycleOptionRow can find
        // it in HudPosition.entries.
        return HudPosition.fromId(settings.position)
    }

    private fun setPosition(settings: TwitchSettings, value: HudPosition) {
        // Only the id is stored.
        settings.position = value.id
    }

    private fun getPositionLabel(value: HudPosition): class_2561 {
        return class_2561.method_43471(value.langKey)
    }

    private fun getMaxVisibleMessages(settings: TwitchSettings): Int {
        return settings.maxVisibleMessages
    }

    private fun setMaxVisibleMessages(settings: TwitchSettings, value: Int) {
        // The HUD setters clamp through TwitchSettings helpers, independent of the slider ranges.
        settings.maxVisibleMessages = TwitchSettings.clampMaxVisibleMessages(value)
    }

    private fun getMessageLifetimeSeconds(settings: TwitchSettings): Int {
        return settings.messageLifetimeSeconds
    }

    private fun setMessageLifetimeSeconds(settings: TwitchSettings, value: Int) {
        settings.messageLifetimeSeconds = TwitchSettings.clampMessageLifetime(value)
    }

    private fun getWidth(settings: TwitchSettings): Int {
        return settings.width
    }

    private fun setWidth(settings: TwitchSettings, value: Int) {
        settings.width = TwitchSettings.clampWidth(value)
    }

    private fun getTwitchBackgroundOpacity(settings: TwitchSettings): Double {
        return settings.backgroundOpacity
    }

    private fun setTwitchBackgroundOpacity(settings: TwitchSettings, value: Double) {
        settings.backgroundOpacity = TwitchSettings.clampBackgroundOpacity(value)
    }

    private fun getTwitchShowTimestamps(settings: TwitchSettings): Boolean {
        return settings.showTimestamps
    }

    private fun setTwitchShowTimestamps(settings: TwitchSettings, value: Boolean) {
        settings.showTimestamps = value
    }

    private fun getShowTitle(settings: TwitchSettings): Boolean {
        return settings.showTitle
    }



    private fun setShowTitle(config: TwitchSettings, value: Boolean) {
        config.showTitle = value
    }

    private fun runTwitchHudTestCommand(screen: ChatSettingsScreen) {
        screen.saveSettings()
        if (!ConfigHolder.config.twitchHud.enabled) {
            ConfigHolder.config.twitchHud.enabled = true
            ConfigHolder.save()
            // The screen's copy and rows follow, so a later Apply or Done does not switch the HUD
            // off again.
            screen.workingConfig.twitchHud.enabled = true
            screen.rebuildWidgets()
        }
        ChatMessageStore.addHudTestMessage()
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.test.success")
    }

    private fun runClearCommand(screen: ChatSettingsScreen) {
        ChatMessageStore.clearMessages()
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.clear.success")
    }

    private fun getTwitchStatusText(screen: ChatSettingsScreen): class_2561 = screen.twitchStatusText()

    private fun getChannelLogin(twitch: TwitchSettings): String = twitch.channelLogin

    private fun setChannelLogin(twitch: TwitchSettings, value: String) {
        // The channel login is normalized before it is stored.
        twitch.channelLogin = TwitchSettings.normalizeChannelLogin(value)
    }

    private fun getUsernameLogin(twitch: TwitchSettings): String = twitch.usernameLogin

    private fun setUsernameLogin(twitch: TwitchSettings, value: String) {
        // Usernames go through the same normalizeChannelLogin as channels.
        twitch.usernameLogin = TwitchSettings.normalizeChannelLogin(value)
    }

    /**
     * Getter for the OAuth field, which therefore always starts empty.
     */
    private fun emptyText() = ""

    private fun setOauthToken(twitch: TwitchSettings, value: String) {
        // Blank normalized input leaves the stored token as it is, so applying rows with the field
        // untouched keeps the token; only clearOauthToken sets it blank.
        val normalized = TwitchSettings.normalizeOauthToken(value)!!
        if (normalized.isNotBlank()) {
            twitch.oauthToken = normalized
        }
    }

    /**
     * Clears the token on the bound twitchHud, then rebuilds so the placeholder, fixed when rows
     * are built, switches from the mask to the empty-token hint. The change stays in the working
     * copy until a save.
     */
    private fun clearOauthToken(twitch: TwitchSettings, screen: ChatSettingsScreen) {
        twitch.oauthToken = ""
        screen.statusText = class_2561.method_43471("screen.custom_chat.settings.token_cleared")
        screen.rebuildWidgets()
    }

    private fun getAllowSendingToTwitch(twitch: TwitchSettings) = twitch.allowSendingToTwitch

    private fun setAllowSendingToTwitch(twitch: TwitchSettings, value: Boolean) {
        twitch.allowSendingToTwitch = value
    }

    private fun getEnableCustomTwitchCommand(twitch: TwitchSettings) = twitch.enableCustomTwitchCommand

    private fun setEnableCustomTwitchCommand(twitch: TwitchSettings, value: Boolean) {
        twitch.enableCustomTwitchCommand = value
    }

    private fun getCustomTwitchCommand(twitch: TwitchSettings): String = twitch.customTwitchCommand

    private fun setCustomTwitchCommand(twitch: TwitchSettings, value: String) {
        twitch.customTwitchCommand = TwitchSettings.normalizeCustomTwitchCommand(value)
    }

    private fun getAutoConnect(twitch: TwitchSettings) = twitch.autoConnect

    private fun setAutoConnect(twitch: TwitchSettings, value: Boolean) {
        twitch.autoConnect = value
    }

    private fun getReconnectEnabled(twitch: TwitchSettings) = twitch.reconnectEnabled

    private fun setReconnectEnabled(twitch: TwitchSettings, value: Boolean) {
        twitch.reconnectEnabled = value
    }

    private fun getReconnectDelaySeconds(twitch: TwitchSettings) = twitch.reconnectDelaySeconds

    private fun setReconnectDelaySeconds(twitch: TwitchSettings, value: Int) {
        twitch.reconnectDelaySeconds = TwitchSettings.clampReconnectDelay(value)
    }

    /**
     * Saves, asks TwitchChatManager.connect for a status, shows that status's translation key in
     * the status line and rebuilds.
     */
    private fun showIrcStatus(screen: ChatSettingsScreen) {
        screen.saveSettings()
        val status = TwitchChatManager.connect()
        screen.statusText = class_2561.method_43469("customchat.twitchHud.command.status.irc", class_2561.method_43471(status.translationKey))
        screen.rebuildWidgets()
    }

    /**
     * Disconnects without saving; unsaved edits stay in workingConfig.
     */
    private fun runDisconnectCommand(screen: ChatSettingsScreen) {
        TwitchChatManager.disconnect()
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.disconnect.success")
        screen.rebuildWidgets()
    }

    /**
     * Saves before reconnecting and reports the resulting status.
     */
    private fun runReconnectCommand(screen: ChatSettingsScreen) {
        screen.saveSettings()
        val status = TwitchChatManager.reconnect()
        screen.statusText = class_2561.method_43469("customchat.twitchHud.command.reconnect.success", class_2561.method_43471(status.translationKey))
        screen.rebuildWidgets()
    }

    private fun getSevenTvStatusText(screen: ChatSettingsScreen): class_2561 = screen.sevenTvStatusText()

    private fun getSevenTvEmotesEnabled(twitch: TwitchSettings) = twitch.sevenTvEmotesEnabled

    private fun setSevenTvEmotesEnabled(twitch: TwitchSettings, value: Boolean) {
        twitch.sevenTvEmotesEnabled = value
    }

    private fun getSevenTvGlobalEnabled(twitch: TwitchSettings) = twitch.sevenTvGlobalEnabled

    private fun setSevenTvGlobalEnabled(twitch: TwitchSettings, value: Boolean) {
        twitch.sevenTvGlobalEnabled = value
    }

    private fun getSevenTvChannelEnabled(twitch: TwitchSettings) = twitch.sevenTvChannelEnabled

    private fun setSevenTvChannelEnabled(twitch: TwitchSettings, value: Boolean) {
        twitch.sevenTvChannelEnabled = value
    }

    private fun getSevenTvEmoteScale(twitch: TwitchSettings) = twitch.sevenTvEmoteScale

    private fun setSevenTvEmoteScale(twitch: TwitchSettings, value: Double) {
        twitch.sevenTvEmoteScale = TwitchSettings.clampSevenTvEmoteScale(value)
    }

    private fun getSevenTvCacheTtlMinutes(twitch: TwitchSettings) = twitch.sevenTvCacheTtlMinutes

    private fun setSevenTvCacheTtlMinutes(twitch: TwitchSettings, value: Int) {
        twitch.sevenTvCacheTtlMinutes = TwitchSettings.clampSevenTvCacheTtl(value)
    }

    private fun getSevenTvFallbackText(twitch: TwitchSettings) = twitch.sevenTvFallbackText

    private fun setSevenTvFallbackText(twitch: TwitchSettings, value: Boolean) {
        twitch.sevenTvFallbackText = value
    }

    private fun getSevenTvAnimatedEmotes(twitch: TwitchSettings) = twitch.sevenTvAnimatedEmotes

    private fun setSevenTvAnimatedEmotes(twitch: TwitchSettings, value: Boolean) {
        twitch.sevenTvAnimatedEmotes = value
    }

    private fun getSevenTvDebug(twitch: TwitchSettings) = twitch.sevenTvDebug

    private fun setSevenTvDebug(twitch: TwitchSettings, value: Boolean) {
        twitch.sevenTvDebug = value
    }

    /**
     * The started message shows at once; applyReloadResult replaces it when the reload finishes,
     * if this screen is still open.
     */
    private fun runSevenTvReload(screen: ChatSettingsScreen) {
        screen.saveSettings()
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.7tv.reload.started")
        SevenTvEmoteCache.reload(true).whenComplete { result, error -> reportReloadResult(screen, result, error) }
    }

    /**
     * Clears the cache without saving, then sets the status and rebuilds.
     */
    private fun runSevenTvClearCache(screen: ChatSettingsScreen) {
        SevenTvEmoteCache.clear()
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.7tv.clearcache.success")
        screen.rebuildWidgets()
    }

    private fun getDebug(twitch: TwitchSettings) = twitch.debug

    private fun setDebug(twitch: TwitchSettings, value: Boolean) {
        twitch.debug = value
    }

    private fun getDebugTranslation(chat: ChatSettings) = chat.debugTranslation

    private fun setDebugTranslation(chat: ChatSettings, value: Boolean) {
        chat.debugTranslation = value
    }

    private fun getRankTooltipsDebug(screen: ChatSettingsScreen) = screen.rankTooltipsDebug

    private fun setRankTooltipsDebug(screen: ChatSettingsScreen, value: Boolean) {
        screen.rankTooltipsDebug = value
    }

    private fun getTranslationEnabled(chat: ChatSettings) = chat.translationEnabled

    private fun setTranslationEnabled(chat: ChatSettings, value: Boolean) {
        chat.translationEnabled = value
    }

    private fun getTranslationTargetLanguage(chat: ChatSettings): String = chat.translationTargetLanguage

    private fun setTranslationTargetLanguage(chat: ChatSettings, value: String) {
        // Languages are normalized by ChatSettings.normalizeLanguage; the source language setter
        // uses the same helper.
        chat.translationTargetLanguage = ChatSettings.normalizeLanguage(value)
    }

    private fun getTranslationAdvancedSettings(chat: ChatSettings) = chat.translationAdvancedSettings

    /**
     * Turning it off also calls resetTranslationSettings on the same object; the row's onChanged
     * then rebuilds so the advanced rows disappear.
     */
    private fun setTranslationAdvancedSettings(chat: ChatSettings, value: Boolean) {
        chat.translationAdvancedSettings = value
        if (!value) {
            chat.resetTranslationSettings()
        }
    }

    /**
     * Used as onChanged by the advanced translation toggle; it rebuilds without calling applyRows.
     */
    private fun refreshScreen(screen: ChatSettingsScreen) {
        screen.rebuildWidgets()
    }

    private fun getTranslationProvider(chat: ChatSettings) = chat.translationProvider

    private fun setTranslationProvider(chat: ChatSettings, value: String?) {
        // The provider id is normalized before it is stored.
        chat.translationProvider = ChatSettings.normalizeTranslationProvider(value)
    }

    private fun toComponent(screen: ChatSettingsScreen, value: String?) = screen.translationProviderText(value!!)

    private fun getTranslationLibreTranslateEndpoint(chat: ChatSettings): String = chat.translationLibreTranslateEndpoint

    private fun setTranslationLibreTranslateEndpoint(chat: ChatSettings, value: String) {
        // Removes every occurrence of the fixed two-character sequence and trims; an empty result
        // is stored, unlike in the API key setter.
        chat.translationLibreTranslateEndpoint = value.replace("\ufffd\ufffd", "").trim()
    }

    private fun emptyApiKey() = ""

    private fun setTranslationLibreTranslateApiKey(chat: ChatSettings, value: String) {
        // Same cleaning as the endpoint, but blank results are ignored so the stored key stays.
        val cleaned = value.replace("\ufffd\ufffd", "").trim()
        if (cleaned.isNotBlank()) {
            chat.translationLibreTranslateApiKey = cleaned
        }
    }

    /**
     * Clears the key in the working copy, then rebuilds so the placeholder stops showing the mask.
     */
    private fun clearLibreTranslateApiKey(chat: ChatSettings, screen: ChatSettingsScreen) {
        chat.translationLibreTranslateApiKey = ""
        screen.statusText = class_2561.method_43471("config.custom_chat.translation.libretranslate_api_key.clear.success")
        screen.rebuildWidgets()
    }

    private fun getTranslationSourceLanguage(chat: ChatSettings): String = chat.translationSourceLanguage

    private fun setTranslationSourceLanguage(chat: ChatSettings, value: String) {
        chat.translationSourceLanguage = ChatSettings.normalizeLanguage(value)
    }

    private fun getTranslationTimeoutSeconds(chat: ChatSettings) = chat.translationTimeoutSeconds

    private fun setTranslationTimeoutSeconds(chat: ChatSettings, value: Int) {
        chat.translationTimeoutSeconds = ChatSettings.clampTranslationTimeout(value)
    }

    private fun getTranslationCache(chat: ChatSettings) = chat.translationCache

    private fun setTranslationCache(chat: ChatSettings, value: Boolean) {
        chat.translationCache = value
    }

    private fun getTranslationCacheSize(chat: ChatSettings) = chat.translationCacheSize

    private fun setTranslationCacheSize(chat: ChatSettings, value: Int) {
        chat.translationCacheSize = ChatSettings.clampTranslationCacheSize(value)
    }

    private fun getDebugTranslationValue(chat: ChatSettings) = chat.debugTranslation

    private fun setDebugTranslationValue(chat: ChatSettings, value: Boolean) {
        chat.debugTranslation = value
    }

    /**
     * Row with one button that runs action when pressed; it stores no value, so apply stays empty,
     * and its button text is searchable.
     */
    private inner class ActionButton(
        title: String,
        description: String,
        private val buttonText: class_2561,
        private val style: ButtonStyle = ButtonStyle.SECONDARY,
        private val icon: class_2960? = null,
        private val action: () -> Unit
    ) : SettingRow(title, description) {
        private lateinit var button: StyledButton

        override fun createWidgets(): List<class_339> {
            button = StyledButton(0, 0, CONTROL_WIDTH, BUTTON_HEIGHT, buttonText, style, icon) { action() }
            // The button's tooltip is the row's description.
            button.method_47400(class_7919.method_47407(class_2561.method_43471(descriptionKey)))
            widgets = listOf(button)
            return widgets
        }

        override fun updateLayout(columnX: Int, y: Int, columnWidth: Int, visible: Boolean) {
            // The button fills the widget column computed for the row width.
            setWidgetBounds(button, computeButtonX(columnX, columnWidth), y + CONTROL_Y_OFFSET, computeColumnWidth(columnWidth), BUTTON_HEIGHT, visible)
        }

        override fun searchableExtraText(): List<String> = listOf(buttonText.string)
    }


    private enum class ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        CATEGORY,
        CATEGORY_SELECTED;

        /**
         * Hover textures are used only when both flags are true; CATEGORY_SELECTED always uses its
         * single texture.
         */
        fun texture(active: Boolean, hovered: Boolean): class_2960 {
            return when (this) {
                PRIMARY -> if (active && hovered) BUTTON_PRIMARY_HOVER else BUTTON_PRIMARY
                SECONDARY -> if (active && hovered) BUTTON_SECONDARY_HOVER else BUTTON_SECONDARY
                DANGER -> if (active && hovered) BUTTON_DANGER_HOVER else BUTTON_DANGER
                CATEGORY -> if (active && hovered) CATEGORY_TAB_HOVER else CATEGORY_TAB_NORMAL
                CATEGORY_SELECTED -> CATEGORY_TAB_SELECTED
            }
        }

        /**
         * Any inactive button gets BUTTON_DISABLED_BACKGROUND, whatever its style.
         */
        fun fallbackColor(active: Boolean): Int {
            if (!active) {
                return BUTTON_DISABLED_BACKGROUND
            }
            return when (this) {
                PRIMARY -> BUTTON_PRIMARY_BACKGROUND
                SECONDARY -> BUTTON_SECONDARY_BACKGROUND
                DANGER -> BUTTON_DANGER_BACKGROUND
                CATEGORY -> BUTTON_SECONDARY_BACKGROUND
                CATEGORY_SELECTED -> BUTTON_SELECTED_BACKGROUND
            }
        }

        val textureWidth: Int
            get() = when (this) {
                CATEGORY, CATEGORY_SELECTED -> 96
                else -> 96
            }

        val textureHeight: Int
            get() = 20
    }

    // Row whose button cycles through a fixed list of values on each press.
    private inner class CycleOptionRow<T>(
        title: String,
        description: String,
        private val values: List<T>,
        private val getValue: () -> T,
        private val setValue: (T) -> Unit,
        private val label: (T) -> class_2561
    ) : SettingRow(title, description) {
        /**
         * Starts from the setting's current value. The row keeps its own copy, so cycling never
         * re-reads the getValue.
         */
        private var value: T = getValue()
        private lateinit var button: StyledButton

        /**
         * The label is built from the row's own value, not from getValue.
         */
        override fun createWidgets(): List<class_339> {
            button = StyledButton(0, 0, CONTROL_WIDTH, BUTTON_HEIGHT, label(value), ButtonStyle.SECONDARY) { cycle() }
            widgets = listOf(button)
            return widgets
        }

        override fun updateLayout(x: Int, y: Int, width: Int, visible: Boolean) {
            setWidgetBounds(button, computeButtonX(x, width), y + CONTROL_Y_OFFSET, computeColumnWidth(width), BUTTON_HEIGHT, visible)
        }

        /**
         * Writes the row's value again; cycle already wrote it on each press.
         */
        override fun apply() {
            setValue(value)
        }

        /**
         * indexOf falls back to 0 when the value is missing from values, so the next press shows
         * the second entry; otherwise it wraps, e.g. with 3 values index 2 goes to 0. The new
         * value is written at once and the label updated.
         */
        private fun cycle() {
            val index = values.indexOf(value).takeIf { it >= 0 } ?: 0
            value = values[(index + 1) % values.size]
            setValue(value)
            button.method_25355(label(value))
        }
    }

    /**
     * Slider row for a Double setting within min..max, snapping to step.
     */
    private inner class DoubleSettingRow(
        title: String,
        description: String,
        private val getValue: () -> Double,
        private val setValue: (Double) -> Unit,
        min: Double,
        max: Double,
        private val step: Double
    ) : SettingRow(title, description) {
        private val minValue: Double = min
        private val maxValue: Double = max
        private lateinit var slider: DoubleSliderWidget
        /**
         * The stored value is clamped into the row's range before it seeds the slider. apply
         * writes this value back even if the slider never moved, so an out-of-range stored value
         * becomes the nearest bound on the next applyRows.
         */
        private var value = getValue().coerceIn(minValue, maxValue)

        override fun createWidgets(): List<class_339> {
            // The slider reports each snapped change; the row keeps it and writes it through at
            // once.
            slider = DoubleSliderWidget(0, 0, CONTROL_WIDTH, BUTTON_HEIGHT, value, minValue, maxValue, step) { next ->
                value = next
                setValue(next)
            }
            widgets = listOf(slider)
            return widgets
        }

        override fun updateLayout(column: Int, y: Int, width: Int, visible: Boolean) {
            setWidgetBounds(slider, computeButtonX(column, width), y + CONTROL_Y_OFFSET, computeColumnWidth(width), BUTTON_HEIGHT, visible)
        }

        override fun apply() {
            setValue(value)
        }
    }

    /**
     * Same as DoubleSettingRow for Int settings.
     */
    private inner class IntSettingRow(
        title: String,
        description: String,
        private val getValue: () -> Int,
        private val setValue: (Int) -> Unit,
        min: Int,
        max: Int,
        private val step: Int
    ) : SettingRow(title, description) {
        private val minValue: Int = min
        private val maxValue: Int = max
        private lateinit var slider: IntSliderWidget
        /**
         * Clamped like the Double row; apply writes it back even when unchanged.
         */
        private var value = getValue().coerceIn(minValue, maxValue)

        override fun createWidgets(): List<class_339> {
            slider = IntSliderWidget(0, 0, CONTROL_WIDTH, BUTTON_HEIGHT, value, minValue, maxValue, step) { next ->
                value = next
                setValue(next)
            }
            widgets = listOf(slider)
            return widgets
        }

        override fun updateLayout(column: Int, y: Int, width: Int, visible: Boolean) {
            setWidgetBounds(slider, computeButtonX(column, width), y + CONTROL_Y_OFFSET, computeColumnWidth(width), BUTTON_HEIGHT, visible)
        }

        override fun apply() {
            setValue(value)
        }
    }

    /**
     * Row without title, description or widgets that shows one message key; 42 px tall.
     */
    private inner class MessageSettingRow(private val messageKey: String) : SettingRow(null, null, height = LABEL_ROW_HEIGHT) {
        override fun render(context: class_332, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
            val right = x + width - 8
            drawTexture(context, SETTINGS_PREVIEW_PANEL_BG, x, y, right, y + height, LABEL_BACKGROUND, 32, 32)
            drawBorder(context, x, y, right, y + height, ROW_BORDER)
            // Wraps to the row width less 24 px.
            val lines = field_22793.method_1728(class_2561.method_43471(messageKey), width - 16 - 8)
            var lineY = y + 7
            // At most three lines are drawn; further text is not shown.
            lines.take(3).forEach { line ->
                context.method_35720(field_22793, line, x + 8, lineY, TEXT_MUTED)
                lineY += field_22793.field_2000 + 2
            }
        }

        override fun searchableKeys(): List<String> = listOf(messageKey)
    }

    /**
     * Base row: createWidgets runs once per rebuild before the first updateLayout, which the
     * lateinit widget fields in subclasses rely on. height feeds the row stacking in
     * updateRowLayout, renderRows and contentHeight.
     */
    private abstract inner class SettingRow(
        protected val titleKey: String?,
        protected val descriptionKey: String?,
        val height: Int = ROW_HEIGHT
    ) {
        /**
         * Subclasses set this in createWidgets so focus checks, hover checks and the base
         * updateLayout see their widgets.
         */
        protected var widgets: List<class_339> = emptyList()

        open fun createWidgets(): List<class_339> = emptyList()
        /**
         * The default only shows or hides widgets without moving them; rows with widgets override
         * it to place them.
         */
        open fun updateLayout(column: Int, y: Int, width: Int, visible: Boolean) {
            widgets.forEach { widget ->
                if (!visible && widget.method_25370()) widget.method_25365(false)
                widget.field_22764 = visible
                widget.field_22763 = visible
            }
        }

        fun hasInteractiveControls(): Boolean = widgets.isNotEmpty()
        fun hasFocusedWidget(): Boolean = widgets.any { widget -> widget.method_25370() }

        /**
         * The focused texture wins over the hover texture, so a row with a focused widget keeps
         * that look when the pointer leaves.
         */
        open fun render(context: class_332, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
            val right = x + width - 8
            // Hover excludes the rightmost 8 px, which the background does not cover and where the
            // scrollbar is drawn.
            val hovered = isPointInRect(x, y, width, height, mouseX, mouseY)
            val focused = widgets.any { widget -> widget.method_25370() }
            val texture = when {
                focused -> SETTINGS_ROW_FOCUSED
                hovered -> SETTINGS_ROW_HOVER
                else -> SETTINGS_ROW_BG
            }
            drawTexture(context, texture, x, y, right, y + height, ROW_BACKGROUND, 128, 18)
            drawBorder(context, x, y, right, y + height, ROW_BORDER)

            titleKey?.let { key ->
                val titleWidth = computeTextWidth(width)
                // The title is cut to the text width left of the widget column.
                val title = field_22793.method_27523(class_2561.method_43471(key).string, titleWidth)
                context.method_25303(field_22793, title, x + 8, y + 7, TEXT_PRIMARY)
            }

            descriptionKey?.let { key ->
                val description = class_2561.method_43471(key)
                val maxDescriptionWidth = computeTextWidth(width)
                val lines = field_22793.method_1728(description, maxDescriptionWidth)
                var lineY = y + 20
                // At most two description lines are drawn, starting at y + 20.
                lines.take(2).forEach { line ->
                    context.method_35720(field_22793, line, x + 8, lineY, TEXT_MUTED)
                    lineY += field_22793.field_2000 + 1
                }

                // True when the pointer is over one of this row's visible widgets; the row then
                // does not set its description tooltip, so it does not cover the widget.
                val controlFocused = widgets.any { widget ->
                    widget.field_22764 && widget.method_25405(mouseX.toDouble(), mouseY.toDouble())
                }
                if (hovered && !controlFocused) {
                    hoveredTooltip = listOf(class_2561.method_43471(key))
                }
            }
        }

        open fun apply() = Unit
        /**
         * Searched by title and description keys; subclasses add to or replace these.
         */
        open fun searchableKeys(): List<String> = listOfNotNull(titleKey, descriptionKey)
        open fun searchableExtraText(): List<String> = emptyList()

        /**
         * Moves and sizes the widget, then takes focus away before hiding so no hidden widget
         * stays focused.
         */
        protected fun setWidgetBounds(widget: class_339, x: Int, y: Int, width: Int, height: Int, visible: Boolean) {
            widget.method_55444(width, height, x, y)
            if (!visible && widget.method_25370()) {
                widget.method_25365(false)
            }
            widget.field_22764 = visible
            widget.field_22763 = visible
        }
    }

    /**
     * Slider whose position field_22753, from 0 to 1, is the source; currentValue is derived from
     * it, snapped to step and reported to onChanged. The constructor passes the normalized start
     * position.
     */
    private inner class DoubleSliderWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        value: Double,
        private val minValue: Double,
        private val maxValue: Double,
        private val step: Double,
        private val onChanged: (Double) -> Unit
    ) : class_357(x, y, width, height, class_2561.method_43470(formatDoubleSliderValue(value)), normalizeDoubleSliderValue(value, minValue, maxValue)) {
        /**
         * Snapped start value; init recomputes it from the position at once.
         */
        private var currentValue = coerceDoubleSliderValue(value, minValue, maxValue, step)

        init {
            // Runs once so currentValue and the label reflect the snapped value from the start.
            method_25346()
        }

        override fun method_25346() {
            // Position to value, then snapped; e.g. 0.15..0.90 at position 0.42 gives 0.465, which
            // snaps to 0.15 + 6 × 0.05 = 0.45 and is shown as "0.45".
            currentValue = coerceDoubleSliderValue(minValue + (maxValue - minValue) * this.field_22753, minValue, maxValue, step)
            this.field_22754 = class_2561.method_43470(formatDoubleSliderValue(currentValue))
        }

        /**
         * Recomputes before reporting, so onChanged always gets the snapped value.
         */
        override fun method_25344() {
            method_25346()
            onChanged(currentValue)
        }

        override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
            // Drawn with the raw position, so the thumb sits where it was dragged even if the
            // value snapped.
            renderSlider(this, context, this.field_22754, this.field_22753)
        }
    }

    private inner class IntSliderWidget(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        value: Int,
        private val minValue: Int,
        private val maxValue: Int,
        private val step: Int,
        private val onChanged: (Int) -> Unit
    ) : class_357(x, y, width, height, class_2561.method_43470(value.toString()), normalizeIntSliderValue(value, minValue, maxValue)) {
        private var currentValue = coerceIntSliderValue(value, minValue, maxValue, step)

        init {
            method_25346()
        }

        override fun method_25346() {
            // Position to value, rounded; e.g. 1..20 at position 0.5 gives 1 + round(9.5) = 11.
            // With min 1, max 10000 and step 250, position 0.5 gives 5001.
            currentValue = coerceIntSliderValue(minValue + ((maxValue - minValue) * this.field_22753).roundToInt(), minValue, maxValue, step)
            this.field_22754 = class_2561.method_43470(currentValue.toString())
        }

        override fun method_25344() {
            method_25346()
            onChanged(currentValue)
        }

        override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
            renderSlider(this, context, this.field_22754, this.field_22753)
        }
    }

    /**
     * Status row: a badge picked from the status text, the title beside it and up to two lines of
     * the value; 42 px tall, no description.
     */
    private inner class BadgeSettingRow(
        title: String,
        private val value: () -> class_2561
    ) : SettingRow(title, null, height = 42) {
        override fun render(context: class_332, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
            val right = x + width - 8
            drawTexture(context, SETTINGS_PREVIEW_PANEL_BG, x, y, right, y + height, LABEL_BACKGROUND, 32, 32)
            drawBorder(context, x, y, right, y + height, ROW_BORDER)
            val badge = getBadgeTexture()
            drawTexture(context, badge, x + 8, y + 6, x + 8 + 48, y + 6 + 16, 0, 48, 16)

            // The title width leaves 60 px for the badge and gap, but is never below 32 px.
            val title = field_22793.method_27523(class_2561.method_43471(titleKey).string, (right - (x + 8) - 60).coerceAtLeast(32))
            context.method_25303(field_22793, title, x + 8 + 48 + 8, y + 7, TEXT_PRIMARY)

            // value() is called again here, separately from the call in getBadgeTexture, so each
            // draw reads the status twice.
            val valueLines = field_22793.method_1728(value(), width - 16 - 8)
            var rowY = y + 21
            valueLines.take(2).forEach { row ->
                context.method_35720(field_22793, row, x + 8, rowY, TEXT_MUTED)
                rowY += field_22793.field_2000 + 2
            }
        }

        // Picks the badge texture from keywords found in the status text.
        private fun getBadgeTexture(): class_2960 {
            val text = value().string.lowercase(Locale.ROOT)
            // Checks run top to bottom and the first match wins, so order settles overlaps; e.g.
            // text with both "mock" and "error" gets BADGE_TEST.
            return when {
                "mock" in text || "test" in text -> BADGE_TEST
                "live" in text -> BADGE_LIVE
                "connected" in text || "подключ" in text -> BADGE_SUCCESS
                "error" in text || "ошиб" in text || "missing" in text -> BADGE_ERROR
                "connecting" in text || "reconnecting" in text -> BADGE_WARNING
                else -> BADGE_NEUTRAL
            }
        }
    }


    /**
     * Text row built on SearchField; typed text only reaches setValue in apply, so it survives a
     * rebuild only when applyRows ran first.
     */
    private inner class TextOption(
        title: String,
        description: String,
        private val getValue: () -> String,
        private val setValue: (String) -> Unit,
        private val maxLength: Int,
        private val placeholder: class_2561
    ) : SettingRow(title, description) {
        private lateinit var field: SearchField

        override fun createWidgets(): List<class_339> {
            field = SearchField(
                field_22793,
                0,
                0,
                CONTROL_WIDTH,
                TEXT_FIELD_HEIGHT,
                class_2561.method_43471(titleKey)
            ).apply {
                method_1880(maxLength)
                // Starts from getValue, which for the token and API key rows always returns empty
                // text.
                method_1852(getValue())
                method_47404(placeholder)
                method_1858(false)
            }
            widgets = listOf(field)
            return widgets
        }

        override fun updateLayout(rowLeft: Int, rowTop: Int, rowWidth: Int, active: Boolean) {
            setWidgetBounds(field, computeButtonX(rowLeft, rowWidth), rowTop + CONTROL_Y_OFFSET, computeColumnWidth(rowWidth), BUTTON_HEIGHT, active)
            // method_1862 gets the same flag as visibility.
            field.method_1862(active)
        }

        override fun apply() {
            // Reads the field text with method_1882 at apply time.
            setValue(field.method_1882())
        }
    }

    /**
     * Button drawn with style textures and a label with an optional icon instead of the default
     * look.
     */
    private inner class StyledButton(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561,
        private val style: ButtonStyle,
        private val icon: class_2960? = null,
        onPress: class_4185.class_4241
    ) : class_4185(x, y, width, height, message, onPress, class_4185.field_40754) {
        override fun method_75752(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
            // The label goes through drawLabelWithIcon, which may show only the icon on narrow
            // buttons.
            drawTexture(graphics, style.texture(method_49606(), field_22763), method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, style.fallbackColor(field_22763), style.textureWidth, style.textureHeight)
            drawLabelWithIcon(graphics, field_22754, icon, method_46426(), method_46427(), field_22758, field_22759, field_22763)
        }

        override fun method_75793(builder: class_12225) = Unit
    }


    /**
     * Button with a toggle graphic on the right that follows checked and a label on the left;
     * BooleanOption keeps checked in sync.
     */
    private inner class ToggleButton(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561,
        var checked: Boolean,
        onPress: class_4185.class_4241
    ) : class_4185(x, y, width, height, message, onPress, class_4185.field_40754) {
        override fun method_75752(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
            val style = ButtonStyle.SECONDARY
            drawTexture(graphics, style.texture(method_49606(), field_22763), method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, style.fallbackColor(field_22763), 96, 20)
            val toggleTexture = if (checked) TOGGLE_ON else TOGGLE_OFF
            // The 32x16 toggle graphic starts 40 px from the right edge, ending 8 px short of it,
            // and is centered vertically.
            val iconX = method_46426() + field_22758 - 40
            val iconY = method_46427() + (field_22759 - 16) / 2
            drawTexture(graphics, toggleTexture, iconX, iconY, iconX + 32, iconY + 16, 0, 32, 16)
            // The label keeps 52 px free for the toggle but gets at least 24 px of text width.
            val label = field_22793.method_27523(field_22754.string, (field_22758 - 52).coerceAtLeast(24))
            graphics.method_25303(
                field_22793,
                label,
                method_46426() + 9,
                method_46427() + (field_22759 - field_22793.field_2000) / 2,
                if (field_22763) TEXT_PRIMARY else TEXT_MUTED
            )
        }

        override fun method_75793(builder: class_12225) = Unit
    }

    /**
     * Theme row: previous arrow, current theme name and next arrow over a chat input preview drawn
     * in the chosen theme; 96 px tall. The name button also steps forward.
     */
    private inner class ThemeSelector : SettingRow("config.custom_chat.ui_theme", "config.custom_chat.ui_theme.desc", THEME_ROW_HEIGHT) {
        /**
         * Reads workingConfig when the row is built; fromId turns the stored id into a
         * ChatInputStyle.
         */
        private var theme: ChatInputStyle = ChatInputStyle.fromId(workingConfig.uiTheme)
        private lateinit var previous: StyledButton
        private lateinit var current: StyledButton
        private lateinit var next: StyledButton

        override fun createWidgets(): List<class_339> {
            previous = StyledButton(0, 0, ARROW_BUTTON_WIDTH, BUTTON_HEIGHT, class_2561.method_43473(), ButtonStyle.SECONDARY, ARROW_LEFT) { cycleTheme(-1) }
            previous.method_47400(class_7919.method_47407(class_2561.method_43471("screen.custom_chat.settings.theme.previous")))
            current = StyledButton(0, 0, CONTROL_WIDTH, BUTTON_HEIGHT, class_2561.method_43471(theme.langKey), ButtonStyle.SECONDARY, ICON_THEME) { cycleTheme(1) }
            next = StyledButton(0, 0, ARROW_BUTTON_WIDTH, BUTTON_HEIGHT, class_2561.method_43473(), ButtonStyle.SECONDARY, ARROW_RIGHT) { cycleTheme(1) }
            next.method_47400(class_7919.method_47407(class_2561.method_43471("screen.custom_chat.settings.theme.next")))
            widgets = listOf(previous, current, next)
            return widgets
        }

        override fun updateLayout(rowLeft: Int, rowTop: Int, rowWidth: Int, active: Boolean) {
            val left = computeButtonX(rowLeft, rowWidth)
            val width = computeColumnWidth(rowWidth)
            // Arrow buttons are 24 px or a third of the column, whichever is smaller, with 4 px
            // gaps; e.g. a 170 px column gives 24 px arrows at 0 and 146 and a 114 px middle
            // button at 28.
            val side = 24.coerceAtMost((width / 3).coerceAtLeast(1))
            val center = (width - side * 2 - 8).coerceAtLeast(1)
            setWidgetBounds(previous, left, rowTop + CONTROL_Y_OFFSET, side, BUTTON_HEIGHT, active)
            setWidgetBounds(current, left + side + 4, rowTop + CONTROL_Y_OFFSET, center, BUTTON_HEIGHT, active)
            setWidgetBounds(next, left + width - side, rowTop + CONTROL_Y_OFFSET, side, BUTTON_HEIGHT, active)
        }

        override fun render(graphics: class_332, left: Int, top: Int, rowWidth: Int, mouseX: Int, mouseY: Int) {
            // The base draws background, title, description and tooltip first; the preview goes
            // over it.
            super.render(graphics, left, top, rowWidth, mouseX, mouseY)
            val chatX = computeButtonX(left, rowWidth)
            val chatY = top + 39
            val chatWidth = computeColumnWidth(rowWidth)
            renderChatInput(graphics, chatX, chatY, chatWidth, theme)
            // 1-based position shown together with the number of themes.
            val index = ChatInputStyle.entries.indexOf(theme) + 1
            graphics.method_27534(
                field_22793,
                class_2561.method_43469("screen.custom_chat.settings.theme.count", index, ChatInputStyle.entries.size),
                chatX + chatWidth / 2,
                chatY + 47,
                TEXT_MUTED
            )
        }

        override fun apply() {
            workingConfig.uiTheme = theme.id
        }

        /**
         * Moves by direction and wraps both ways: adding values.size first keeps the index
         * non-negative, so -1 from 0 goes to the last theme. It writes workingConfig.uiTheme at
         * once and relabels the middle button.
         */
        private fun cycleTheme(direction: Int) {
            val values = ChatInputStyle.entries.toList()
            val index = values.indexOf(theme).takeIf { it >= 0 } ?: 0
            theme = values[(index + direction + values.size) % values.size]
            workingConfig.uiTheme = theme.id
            current.method_25355(class_2561.method_43471(theme.langKey))
        }
    }

    private inner class BooleanOption(
        title: String,
        description: String,
        private val getValue: () -> Boolean,
        private val setValue: (Boolean) -> Unit,
        private val onChanged: (() -> Unit)? = null
    ) : SettingRow(title, description) {
        /**
         * Read once when the row is built; each click flips it and writes it through.
         */
        private var value = getValue()
        private lateinit var toggle: ToggleButton

        override fun createWidgets(): List<class_339> {
            // Each click flips the value and passes it to setValue immediately. It then syncs the
            // widget's checked state and label before calling onChanged, so that callback sees the
            // updated value.
            toggle = ToggleButton(0, 0, CONTROL_WIDTH, BUTTON_HEIGHT, booleanText(value), value) {
                value = !value
                setValue(value)
                toggle.checked = value
                toggle.method_25355(booleanText(value))
                onChanged?.invoke()
            }
            toggle.method_47400(class_7919.method_47407(class_2561.method_43471("screen.custom_chat.settings.toggle.tooltip")))
            widgets = listOf(toggle)
            return widgets
        }

        override fun updateLayout(rowLeft: Int, rowTop: Int, rowWidth: Int, active: Boolean) {
            setWidgetBounds(toggle, computeButtonX(rowLeft, rowWidth), rowTop + CONTROL_Y_OFFSET, computeColumnWidth(rowWidth), BUTTON_HEIGHT, active)
        }

        /**
         * Sends the same value already written on each click.
         */
        override fun apply() {
            setValue(value)
        }
    }

    /**
     * Pixel sizes, colors and texture ids shared by the screen and its rows.
     */
    private companion object {
        private const val TITLE_Y = 14
        private const val CONTENT_TOP = 46
        private const val SEARCH_FIELD_Y = 46
        private const val SEARCH_FIELD_LIST_GAP = 6
        private const val SIDE_MARGIN = 18
        private const val BOTTOM_MARGIN = 12
        private const val BUTTON_HEIGHT = 20
        private const val TEXT_FIELD_HEIGHT = 20
        private const val BUTTON_GAP = 6
        /**
         * Row heights feed the row stacking; a standard row puts its 20 px widget band at
         * CONTROL_Y_OFFSET 16, leaving 16 px below it in a 52 px row.
         */
        private const val ROW_HEIGHT = 52
        private const val LABEL_ROW_HEIGHT = 42
        private const val THEME_ROW_HEIGHT = 96
        private const val ROW_GAP = 6
        private const val ROW_PADDING = 8
        /**
         * Initial widget width and the cap in computeColumnWidth.
         */
        private const val CONTROL_WIDTH = 170
        private const val ARROW_BUTTON_WIDTH = 24
        private const val CONTROL_Y_OFFSET = 16
        private const val SCROLLBAR_WIDTH = 8
        /**
         * Pixels moved per wheel event.
         */
        private const val SCROLL_STEP = 24
        private const val SIDEBAR_INNER_PADDING = 3
        private const val MIN_VISIBLE_BUTTON_SIZE = 8
        private const val MIN_FOOTER_BUTTON_PREFERRED_WIDTH = 48
        private const val FOOTER_ICON_AND_PADDING_WIDTH = 31
        private const val CATEGORY_SEARCH_GAP = 3
        /**
         * One or more whitespace characters between search tokens.
         */
        private val SEARCH_TOKEN_SEPARATOR = Regex("\\s+")

        private const val TEXT_PRIMARY = -1710101
        private const val TEXT_SECONDARY = -3418655
        private const val TEXT_MUTED = -7035976
        private const val SCREEN_BACKGROUND = -16184560
        private const val PANEL_BACKGROUND = -1441720281
        private const val PANEL_BORDER = -13945789
        private const val ROW_BACKGROUND = -1441720281
        private const val LABEL_BACKGROUND = -2011683026
        private const val ROW_BORDER = 1429947990
        private const val SCROLLBAR_TRACK = 1428894787
        private const val SCROLLBAR_THUMB = -10193781
        private const val PREVIEW_PANEL_BACKGROUND = -1156573921
        private const val PREVIEW_FIELD_BACKGROUND = -872085749
        private const val BUTTON_PRIMARY_BACKGROUND = -14856488
        private const val BUTTON_SECONDARY_BACKGROUND = -15261645
        private const val BUTTON_DANGER_BACKGROUND = -8446691
        private const val BUTTON_DISABLED_BACKGROUND = -15656921
        private const val BUTTON_SELECTED_BACKGROUND = -14208438
        private const val TEXT_FIELD_BACKGROUND = -872085749
        private const val SLIDER_TRACK_BACKGROUND = -15656921
        private const val SLIDER_THUMB_BACKGROUND = -1710101

        /**
         * Chat preview textures at fixed paths; the rest are built by textureFor.
         */
        private val CHAT_PANEL_TEXTURE = class_2960.method_60655("custom-chat", "textures/r/a/9e126982cf7307b.png")
        private val CHAT_FRAME_TEXTURE = class_2960.method_60655("custom-chat", "textures/r/c/438b0540cd0c729.png")
        private val INPUT_FIELD_TEXTURE = class_2960.method_60655("custom-chat", "textures/r/5/de4c8e543da9e54.png")
        private val SETTINGS_DIALOG_PANEL_BG = textureFor("panels/settings_dialog_panel_bg")
        private val SETTINGS_PANEL_BG = textureFor("panels/settings_panel_bg")
        private val SETTINGS_PREVIEW_PANEL_BG = textureFor("panels/settings_preview_panel_bg")
        private val SETTINGS_SIDEBAR_BG = textureFor("panels/settings_sidebar_bg")
        private val ARROW_LEFT = textureFor("controls/arrow_left")
        private val ARROW_RIGHT = textureFor("controls/arrow_right")
        private val BUTTON_DANGER = textureFor("controls/button_danger")
        private val BUTTON_DANGER_HOVER = textureFor("controls/button_danger_hover")
        private val BUTTON_PRIMARY = textureFor("controls/button_primary")
        private val BUTTON_PRIMARY_HOVER = textureFor("controls/button_primary_hover")
        private val BUTTON_SECONDARY = textureFor("controls/button_secondary")
        private val BUTTON_SECONDARY_HOVER = textureFor("controls/button_secondary_hover")
        private val CATEGORY_TAB_HOVER = textureFor("controls/category_tab_hover")
        private val CATEGORY_TAB_NORMAL = textureFor("controls/category_tab_normal")
        private val CATEGORY_TAB_SELECTED = textureFor("controls/category_tab_selected")
        private val CHECKBOX_OFF = textureFor("controls/checkbox_off")
        private val CHECKBOX_ON = textureFor("controls/checkbox_on")
        private val DIVIDER_ACCENT = textureFor("controls/divider_accent")
        private val SCROLL_THUMB_VERTICAL = textureFor("controls/scroll_thumb_vertical")
        private val SCROLL_TRACK_VERTICAL = textureFor("controls/scroll_track_vertical")
        private val SEARCH_FIELD_BG = textureFor("controls/search_field_bg")
        private val SETTINGS_FOOTER_STRIP = textureFor("controls/settings_footer_strip")
        private val SETTINGS_HEADER_STRIP = textureFor("controls/settings_header_strip")
        private val SETTINGS_ROW_BG = textureFor("controls/settings_row_bg")
        private val SETTINGS_ROW_FOCUSED = textureFor("controls/settings_row_focused")
        private val SETTINGS_ROW_HOVER = textureFor("controls/settings_row_hover")
        private val SLIDER_THUMB = textureFor("controls/slider_thumb")
        private val SLIDER_TRACK = textureFor("controls/slider_track")
        private val TEXT_FIELD_FOCUSED_BG = textureFor("controls/text_field_focused_bg")
        private val TOGGLE_OFF = textureFor("controls/toggle_off")
        private val TOGGLE_ON = textureFor("controls/toggle_on")
        private val BADGE_ERROR = textureFor("badges/badge_error")
        private val BADGE_LIVE = textureFor("badges/badge_live")
        private val BADGE_NEUTRAL = textureFor("badges/badge_neutral")
        private val BADGE_SUCCESS = textureFor("badges/badge_success")
        private val BADGE_TEST = textureFor("badges/badge_test")
        private val BADGE_WARNING = textureFor("badges/badge_warning")
        private val ICON_SEVEN_TV = textureFor("icons/icon_7tv")
        private val ICON_BUG = textureFor("icons/icon_bug")
        private val ICON_CHAT = textureFor("icons/icon_chat")
        private val ICON_CONNECT = textureFor("icons/icon_connect")
        private val ICON_COPY = textureFor("icons/icon_copy")
        private val ICON_DISCONNECT = textureFor("icons/icon_disconnect")
        private val ICON_ERROR = textureFor("icons/icon_error")
        private val ICON_EYE = textureFor("icons/icon_eye")
        private val ICON_EYE_HIDDEN = textureFor("icons/icon_eye_hidden")
        private val ICON_FOLDER = textureFor("icons/icon_folder")
        private val ICON_HISTORY = textureFor("icons/icon_history")
        private val ICON_INFO = textureFor("icons/icon_info")
        private val ICON_LOCK = textureFor("icons/icon_lock")
        private val ICON_LOGS = textureFor("icons/icon_logs")
        private val ICON_RANK = textureFor("icons/icon_rank")
        private val ICON_RELOAD = textureFor("icons/icon_reload")
        private val ICON_RESET = textureFor("icons/icon_reset")
        private val ICON_SAVE = textureFor("icons/icon_save")
        private val ICON_SEARCH = textureFor("icons/icon_search")
        private val ICON_SEND = textureFor("icons/icon_send")
        private val ICON_SETTINGS = textureFor("icons/icon_settings")
        private val ICON_SUCCESS = textureFor("icons/icon_success")
        private val ICON_THEME = textureFor("icons/icon_theme")
        private val ICON_TRANSLATION = textureFor("icons/icon_translation")
        private val ICON_TRASH = textureFor("icons/icon_trash")
        private val ICON_TWITCH = textureFor("icons/icon_twitch")
        private val ICON_WARNING = textureFor("icons/icon_warning")

        fun normalizeIntSliderValue(
            value: Int,
            minValue: Int,
            maxValue: Int
        ): Double {
            // Position from 0 to 1; an empty or inverted range returns 0 instead of dividing by
            // zero; e.g. 11 on 1..20 gives 10 / 19, about 0.53.
            if (maxValue <= minValue) return 0.0
            return (value.coerceIn(minValue, maxValue) - minValue).toDouble() / (maxValue - minValue).toDouble()
        }

        /**
         * Clamps, then snaps down to min plus a whole number of steps because integer division
         * truncates; e.g. 600 with min 1 and step 250 gives offset 599, snapped to 500, result
         * 501. Steps of 1 or less return the clamped value.
         */
        fun coerceIntSliderValue(value: Int, minValue: Int, maxValue: Int, step: Int): Int {
            val clamped = value.coerceIn(minValue, maxValue)
            if (step <= 1) return clamped
            val offset = clamped - minValue
            val snapped = (offset / step) * step
            return (minValue + snapped).coerceIn(minValue, maxValue)
        }

        /**
         * Snaps to the nearest step, unlike the Int version, which snaps down; e.g. 1.33 on
         * 0.75..2.0 with step 0.05 gives 0.58 / 0.05 = 11.6, rounded to 12, so about 1.35 after
         * floating-point arithmetic.
         */
        fun coerceDoubleSliderValue(value: Double, min: Double, max: Double, step: Double): Double {
            val bounded = value.coerceIn(min, max)
            // Non-positive or non-finite steps fall back to 0.05.
            val safeStep = if (step <= 0.0 || step.isNaN() || step.isInfinite()) 0.05 else step
            val steppedOffset = ((bounded - min) / safeStep).roundToInt() * safeStep
            return (min + steppedOffset).coerceIn(min, max)
        }

        /**
         * E.g. 0.5 on 0.15..0.90 gives 0.35 / 0.75, about 0.47.
         */
        fun normalizeDoubleSliderValue(value: Double, minValue: Double, maxValue: Double): Double {
            if (maxValue <= minValue) return 0.0
            return (value.coerceIn(minValue, maxValue) - minValue) / (maxValue - minValue)
        }

        /**
         * Locale.ROOT keeps a dot as the decimal mark regardless of the user's locale; e.g. 0.45
         * shows as "0.45".
         */
        fun formatDoubleSliderValue(value: Double): String = String.format(Locale.ROOT, "%.2f", value)

        /**
         * Every settings texture lives under textures/gui/settings in the custom-chat namespace.
         */
        private fun textureFor(name: String): class_2960 {
            return class_2960.method_60655("custom-chat", "textures/gui/settings/$name.png")
        }
    }
}
