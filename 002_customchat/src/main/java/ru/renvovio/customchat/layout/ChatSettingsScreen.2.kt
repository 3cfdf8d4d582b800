package ru.renvovio.customchat.layout

import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_7919

class ChatSettingsScreen(private val parent: class_437?) : class_437(class_2561.method_43473()) {
    private var selectedCategory = SettingsCategory.GENERAL
    private var rows: List<SettingRow> = emptyList()
    private var scrollOffset = 0
    private var statusText: class_2561 = class_2561.method_43473()
    private var resetButton: class_4185? = null
    private var searchField: SearchField? = null
    private var searchQuery = ""
    private var rowWidgets: Set<class_339> = mutableSetOf()
    private val layoutEngine = ChatLayoutCalculator()

    override fun method_25402(event: class_11909, doubleClick: Boolean): Boolean {
        if (layout().getRegion("settings_list").containsPoint(event.comp_4798(), event.comp_4799())) {
            val handled = super.method_25402(event, doubleClick)
            clearStaleFocus()
            return handled
        }
        // Hide the visible row widgets so a click outside the list cannot reach them; updateRowLayout() restores them.
        val rowsToHide = rowWidgets.filter { it.field_22764 }
        rowsToHide.forEach {
            it.field_22764 = false
            it.field_22763 = false
        }
        // The click is dispatched while the rows are hidden, and only then is updateRowLayout()
        // run; reversing these lines would let the click land on rows outside the list area.
        val handled = super.method_25402(event, doubleClick)
        updateRowLayout()
        clearStaleFocus()
        return handled
    }

    private fun clearStaleFocus() {
        val focused = method_25399() ?: return
        // Focus is compared by identity against the current children, because a click handler may
        // rebuild the widgets and leave focus on an instance that is no longer registered.
        if (method_25396().none { it === focused }) {
            method_25395(null)
        }
    }

    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    private fun rebuildWidgets(focusSearch: Boolean = false) {
        method_37067()
        searchField = null
        rows = buildVisibleRows()
        addCategoryButtons()
        addSearchField(focusSearch)
        val allWidgets = mutableListOf<class_339>()
        for (row in rows) {
            allWidgets += row.createWidgets()
        }
        // Stores the instances returned by registration, so the click handler hides exactly the
        // widgets on screen.
        rowWidgets = allWidgets.map(::method_37063).toSet()
        addFooterButtons()
        // coerceIn throws IllegalArgumentException when the upper bound is below 0, so
        // maxScrollOffset() must never be negative here. The clamp keeps the scroll valid after
        // the row count shrinks.
        scrollOffset = scrollOffset.coerceIn(0, maxScrollOffset())
        updateRowLayout()
    }

    private fun addSearchField(focusSearch: Boolean) {
        val bounds = layout().getRegion("settings_search")
        val searchBox = SearchField(
            field_22793,
            bounds.getLeft(),
            bounds.getTop(),
            bounds.getWidth().coerceAtLeast(1),
            bounds.getHeight().coerceAtLeast(1),
            class_2561.method_43471("customchat.settings.search.placeholder"),
        )
        searchBox.method_1880(128)
        searchBox.method_1852(searchQuery)
        searchBox.method_47404(class_2561.method_43471("customchat.settings.search.placeholder"))
        searchBox.method_1858(false)
        searchBox.method_71503(true)
        searchBox.field_22764 = !bounds.isEmpty
        searchBox.field_22763 = !bounds.isEmpty
        // The listener is attached after the saved query is restored, so restoring the text does
        // not call onSearchChanged.
        searchBox.method_1863(::onSearchChanged)
        val registeredField = method_37063(searchBox)
        searchField = registeredField
        if (focusSearch) {
            method_48265(registeredField)
            registeredField.method_25365(true)
            registeredField.method_1872(false)
        }
    }

    private inner class SearchField(
        font: class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561,
    ) : class_342(font, x, y, width, height, message) {
        override fun method_48579(graphics: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
            // The background follows the focus state and is drawn before super, so the text
            // appears on top.
            drawTexturedBox(graphics, if (method_25370()) TEXT_FIELD_FOCUSED_BG else SEARCH_FIELD_BG, method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xCC05070B.toInt(), 128, 18)
            super.method_48579(graphics, mouseX, mouseY, deltaTicks)
        }
    }

    private fun addCategoryButtons() {
        val region = layout().getRegion("settings_sidebar")
        val categoryCount = SettingsCategory.entries.size
        val columns = layout().getMetric("settings_categories_horizontal") != 0
        val gap = if (columns) 2 else 4
        // Each side is inset by 3 while keeping left <= right and top <= bottom, so a region
        // narrower than 6 gives zero size rather than a negative one.
        val categoryLeft = (region.getLeft() + 3).coerceAtMost(region.getRight())
        val categoryRight = (region.getRight() - 3).coerceAtLeast(categoryLeft)
        val categoryTop = (region.getTop() + 3).coerceAtMost(region.getBottom())
        val categoryBottom = (region.getBottom() - 3).coerceAtLeast(categoryTop)
        val categoryWidth = (categoryRight - categoryLeft).coerceAtLeast(0)
        val categoryHeight = (categoryBottom - categoryTop).coerceAtLeast(0)
        // For example, with a width of 201, a gap of 2 and 5 categories, each item is (201 - 8) /
        // 5 = 38 wide. The last column then takes the remaining 41.
        val itemWidth = if (categoryCount == 0) 0 else ((categoryWidth - gap * (categoryCount - 1)).coerceAtLeast(0)) / categoryCount
        // In the vertical layout each item is capped at 20 high.
        val itemHeight = if (categoryCount == 0) 0 else minOf(20, ((categoryHeight - gap * (categoryCount - 1)).coerceAtLeast(0)) / categoryCount)
        var x = categoryLeft
        var y = categoryTop
        for ((index, category) in SettingsCategory.entries.withIndex()) {
            val width = if (columns) {
                // The last column takes whatever width is left, which absorbs the rounding from
                // the integer division.
                if (index == categoryCount - 1) (categoryRight - x).coerceAtLeast(0) else itemWidth
            } else {
                categoryWidth
            }
            val height = if (columns) categoryHeight else itemHeight
            val optionButton = method_37063(
                IconButton(
                    x,
                    y,
                    width,
                    height,
                    class_2561.method_43471(category.titleKey),
                    if (category == selectedCategory) MessageType.CATEGORY_SELECTED else MessageType.CATEGORY,
                    iconFor(category),
                ) { selectCategory(category) },
            )
            optionButton.method_47400(class_7919.method_47407(class_2561.method_43471(category.titleKey)))
            // A category button smaller than 8 on either side is hidden and cannot be clicked.
            optionButton.field_22764 = width >= 8 && height >= 8
            optionButton.field_22763 = optionButton.field_22764
            if (columns) {
                x += width + gap
            } else {
                y += height + gap
            }
        }
    }

    private fun addFooterButtons() {
        val region = layout().getRegion("settings_footer")
        val texts = listOf(
            class_2561.method_43471("screen.custom_chat.settings.back"),
            class_2561.method_43471("screen.custom_chat.settings.reset_category"),
            class_2561.method_43471("screen.custom_chat.settings.apply"),
            class_2561.method_43471("screen.custom_chat.settings.done"),
        )
        // Each footer button is the text width plus 31, with a minimum of 48.
        val widths = texts.map { maxOf(48, field_22793.method_27525(it) + 31) }
        // Columns 0 to 3 are read directly, so splitColumns must return one entry per text.
        val columns = layoutEngine.splitColumns(region, widths, gap = 6)
        val backBtn = method_37063(IconButton(columns[0].getLeft(), columns[0].getTop(), columns[0].getWidth(), columns[0].getHeight(), texts[0], MessageType.SECONDARY, ARROW_LEFT) { onBackClicked(it) })
        backBtn.method_47400(class_7919.method_47407(backBtn.method_25369()))
        backBtn.field_22764 = columns[0].getWidth() >= 8 && columns[0].getHeight() >= 8
        backBtn.field_22763 = backBtn.field_22764
        resetButton = method_37063(IconButton(columns[1].getLeft(), columns[1].getTop(), columns[1].getWidth(), columns[1].getHeight(), texts[1], MessageType.DANGER, ICON_RESET) { onResetButton(it) })
        resetButton?.method_47400(class_7919.method_47407(resetButton!!.method_25369()))
        resetButton?.field_22764 = columns[1].getWidth() >= 8 && columns[1].getHeight() >= 8
        // The reset button is clickable only when it is visible and isNotTwitchConnection() holds.
        resetButton?.field_22763 = resetButton?.field_22764 == true && isNotTwitchConnection()
        val applyBtn = method_37063(IconButton(columns[2].getLeft(), columns[2].getTop(), columns[2].getWidth(), columns[2].getHeight(), texts[2], MessageType.SECONDARY, ICON_SAVE) { onRefreshButton(it) })
        applyBtn.method_47400(class_7919.method_47407(applyBtn.method_25369()))
        applyBtn.field_22764 = columns[2].getWidth() >= 8 && columns[2].getHeight() >= 8
        applyBtn.field_22763 = applyBtn.field_22764
        val doneBtn = method_37063(IconButton(columns[3].getLeft(), columns[3].getTop(), columns[3].getWidth(), columns[3].getHeight(), texts[3], MessageType.PRIMARY, ICON_SUCCESS) { onDoneClicked(it) })
        doneBtn.method_47400(class_7919.method_47407(doneBtn.method_25369()))
        doneBtn.field_22764 = columns[3].getWidth() >= 8 && columns[3].getHeight() >= 8
        doneBtn.field_22763 = doneBtn.field_22764
    }

    private fun selectCategory(category: SettingsCategory) {
        // Reselecting the open category keeps its rows and scroll position untouched.
        if (category == selectedCategory) return
        // Pending edits in the current rows are applied before the category changes, because the
        // rebuild discards these rows.
        applyRows()
        selectedCategory = category
        scrollOffset = 0
        statusText = class_2561.method_43473()
        rebuildWidgets()
    }

    private fun buildVisibleRows(): List<SettingRow> {
        // Without search terms only the selected category is listed; with terms, matching rows
        // come from every category.
        val terms = searchTokens()
        if (terms.isEmpty()) {
            return buildOptions(selectedCategory)
        }
        val filteredRows = mutableListOf<SettingRow>()
        for (category in SettingsCategory.entries) {
            for (row in buildOptions(category)) {
                if (rowMatches(row, terms, category)) {
                    filteredRows += row
                }
            }
        }
        return filteredRows
    }

}
