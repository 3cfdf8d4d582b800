package ru.renvovio.customchat.layout

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_357
import net.minecraft.class_437
import net.minecraft.class_5250
import ru.renvovio.customchat.client.config.ChatInputStyle
import ru.renvovio.customchat.client.config.ChatSettings

public class ChatSettingsScreen(
    config: ChatSettings
) : class_437(class_2561.method_43471("screen.custom_chat.settings")) {
    private var workingConfig: ChatSettings = config
    private var selectedCategory: SettingsCategory = SettingsCategory.GENERAL
    private var rows: List<SettingRow> = emptyList()
    private var scrollOffset: Int = 0
    private var statusText: class_2561 = class_2561.method_43473()
    private var searchQuery: String = ""
    private val uiRuntime: LayoutRuntime = LayoutRuntime()

    private val layoutEngine: ChatLayoutCalculator = ChatLayoutCalculator()

    private var layoutCacheKey: Pair<Int, Int>? = null

    private var cachedLayout: ScreenLayout? = null

    // isNotTwitchConnection accepts all categories except TWITCH_CONNECTION.
    private fun isNotTwitchConnection(): Boolean = selectedCategory != SettingsCategory.TWITCH_CONNECTION

    // updateRowLayout positions every row for the current scroll offset, clears focus from rows outside the list viewport, and passes each row its visibility.
    private fun updateRowLayout() {
        // Rows are stacked with a 6-pixel gap. The same gap is used when drawing rows and when
        // computing contentHeight, so all three places must change together or hit areas and
        // scroll limits drift from what is drawn.
        var y: Int = this.listTop() - this.scrollOffset
        val x: Int = this.listLeft()
        val width: Int = this.listWidth()
        val top: Int = this.listTop()
        val bottom: Int = this.listBottom()
        rows.forEach { row: SettingRow ->
            val visible: Boolean = this.isRowVisible(y, top, bottom)
            // A row that scrolls out of the viewport gives up screen focus before it is laid out
            // as hidden. A widget that can no longer be seen is then never left focused.
            if (!visible && row.hasFocusedWidget()) {
                this.method_25395(null)
            }

            row.updateLayout(x, y, width, visible)
            y += row.height + 6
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
                // The message is centred between the list top and bottom. For example, with top
                // 40, bottom 200 and a font height of 9, it is drawn at (40 + 200 - 9) / 2 = 115.
                graphics.method_27534(this.field_22793, class_2561.method_43471("customchat.settings.search.no_results"), x + width / 2, (y + bottom - this.field_22793.field_2000) / 2, -3418655)
            }

            return
        } else {
            val listRegion: LayoutRegion = this.layout().getRegion("settings_list")
            val hovered: Boolean = listRegion.contains(mouseX, mouseY)
            // When the pointer is outside the list region, Int.MIN_VALUE is passed instead. That
            // point lies above and to the left of every row, so no row part poking past the region
            // edge can react to hover.
            val hoverX: Int = if (hovered) mouseX else Int.Companion.MIN_VALUE
            val hoverY: Int = if (hovered) mouseY else Int.Companion.MIN_VALUE
            var rowY: Int = y - this.scrollOffset
            rows.forEach { row: SettingRow ->
                if (rowY + row.height > y && rowY < bottom) {
                    row.render(graphics, x, rowY, width, hoverX, hoverY)
                }

                rowY += row.height + 6
            }

            this.renderScrollbar(graphics)
            return
        }
    }

    // scrollBy moves the list by the requested amount, clamps it to the scrollable range, and refreshes row layout.
    private fun scrollBy(amount: Int) {
        // maxScrollOffset never returns less than 0, so the range passed to coerceIn always has
        // min <= max.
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
            // There are n - 1 gaps for n rows. For example, three rows of height 40 give 120 + 6 *
            // 2 = 132.
            return total + 6 * (rows.size - 1)
        }
    }

    // listHeight returns the visible list height, clamped to zero.
    private fun listHeight(): Int = (this.listBottom() - this.listTop()).coerceAtLeast(0)

    // isMouseOverList reports whether the pointer is currently over the layout list region.
    private fun isMouseOverList(mouseX: Double, mouseY: Double): Boolean {
        val listRegion: LayoutRegion = this.layout().getRegion("settings_list")
        return listRegion.containsPoint(mouseX, mouseY)
    }

    // renderBackground fills the screen with the settings background color.
    private fun renderBackground(graphics: class_332) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, -16184560)
    }

    // renderSidebarAndPanels draws the sidebar texture and border plus the content panel texture, header/footer strips, and border.
    private fun renderSidebarAndPanels(graphics: class_332) {
        val sidebar: LayoutRegion = this.layout().getRegion("settings_sidebar")
        val sx1: Int = sidebar.left
        val sy1: Int = sidebar.top
        val sx2: Int = sidebar.right
        val sy2: Int = sidebar.bottom
        this.drawTexture(graphics, SETTINGS_SIDEBAR_BG, sx1, sy1, sx2, sy2, -1441720281, 32, 32, true)
        this.drawBorder(graphics, sx1, sy1, sx2, sy2, -13945789)
        val panel: LayoutRegion = this.layout().getRegion("settings_content_panel")
        val px1: Int = panel.left
        val py1: Int = panel.top
        val px2: Int = panel.right
        val py2: Int = panel.bottom
        this.drawTexture(graphics, SETTINGS_PANEL_BG, px1, py1, px2, py2, -1441720281, 32, 32, true)
        // The header and footer strips are inset 1 pixel so they sit inside the border. The border
        // is drawn last so it stays on top of all three textures.
        this.drawTexture(graphics, SETTINGS_HEADER_STRIP, px1 + 1, py1 + 1, px2 - 1, py1 + 9, 0, 128, 8, true)
        this.drawTexture(graphics, SETTINGS_FOOTER_STRIP, px1 + 1, py2 - 9, px2 - 1, py2 - 1, 0, 128, 8, true)
        this.drawBorder(graphics, px1, py1, px2, py2, -13945789)
    }

    // renderHeaderIcon draws the screen title with the settings icon unless the categories are laid out horizontally.
    private fun renderHeaderIcon(graphics: class_332) {
        val layout: ScreenLayout = this.layout()
        if (layout.getMetric("settings_categories_horizontal") == 0) {
            // This is the screen centre minus half the title width, which is the title's left
            // edge. Stepping back 22 pixels places the 16-pixel icon with a 6-pixel gap before the
            // text.
            val iconX: Int = this.field_22789 / 2 - this.field_22793.method_27525(this.field_22785) / 2 - 22
            this.drawTexture(graphics, ICON_SETTINGS, iconX, 10, iconX + 16, 26, 0, 16, 16, false)
            graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 14, -1710101)
        }
    }

    // renderCategoryTitle draws the selected category title only when the layout has enough vertical space above the search field.
    private fun renderCategoryTitle(graphics: class_332) {
        val layout: ScreenLayout = this.layout()
        val titleY: Int = layout.getMetric("settings_category_title_y")
        // The title needs its font height plus a 3-pixel gap above the search field. On shorter
        // layouts it is skipped rather than overlapped.
        if (layout.getRegion("settings_search").top >= titleY + this.field_22793.field_2000 + 3) {
            val contentPanel: LayoutRegion = layout.getRegion("settings_content_panel")
            // This keeps an 8-pixel margin from the panel's right edge. Zero or less means there
            // is no room, and nothing is drawn.
            val availableWidth: Int = (contentPanel.right - this.listLeft() - 8).coerceAtLeast(0)
            if (availableWidth > 0) {
                val title: String = this.currentTitle().string
                val trimmed: String = this.field_22793.method_27523(title, availableWidth)
                graphics.method_25303(this.field_22793, trimmed, this.listLeft(), titleY, -1710101)
            }
        }
    }

    // renderScrollbar draws the list scrollbar track and thumb when content overflows, the thumb sized by the visible-content ratio and positioned by scroll offset.
    private fun renderScrollbar(graphics: class_332) {
        val maxScroll: Int = this.maxScrollOffset()
        if (maxScroll > 0) {
            val scrollbarX: Int = this.listLeft() + this.listWidth() - 8
            val top: Int = this.listTop()
            val bottom: Int = this.listBottom()
            val trackHeight: Int = bottom - top
            // The thumb is proportional to the visible share of the content, with a floor of 18
            // pixels. For example, a 200-pixel track over 500 pixels of content gives 200 * 200 /
            // 500 = 80.
            val thumbHeight: Int = max(18, trackHeight * this.listHeight() / this.contentHeight().coerceAtLeast(1))
            // maxScroll is above 0 here, so the division is defined. Continuing the example,
            // offset 150 of 300 puts the thumb at top + 0.5 * (200 - 80) = top + 60.
            val thumbY: Int = top + ((trackHeight - thumbHeight).toDouble() * (this.scrollOffset.toDouble() / maxScroll.toDouble())).roundToInt()
            this.drawTexture(graphics, SCROLL_TRACK_VERTICAL, scrollbarX, top, scrollbarX + 8, bottom, 1428894787, 8, 32, true)
            this.drawTexture(graphics, SCROLL_THUMB_VERTICAL, scrollbarX, thumbY, scrollbarX + 8, thumbY + thumbHeight, -10193781, 8, 24, false)
        }
    }

    // renderFooterStatus draws the status text just above the footer region when it is not blank.
    private fun renderFooterStatus(graphics: class_332) {
        val text: String = statusText.string
        if (text.isNotBlank()) {
            val y: Int = (layout().getRegion("settings_footer").top - 12).coerceAtLeast(0)
            graphics.method_27534(this.field_22793, this.statusText, this.field_22789 / 2, y, -3418655)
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
        // The cache key is only the screen width and height, because every other SettingsInput
        // value is a constant. A new layout is built only when the size changes or nothing has
        // been cached yet.
        val dimensionKey: Pair<Int, Int> = this.field_22789 to this.field_22790
        val cached: Pair<Int, Int>? = layoutCacheKey
        if (cached == dimensionKey) {
            val cachedValue: ScreenLayout? = cachedLayout
            if (cachedValue != null) {
                return cachedValue
            }
        }

        val newLayout: ScreenLayout = layoutEngine.calculateSettingsLayout(
            ChatLayoutCalculator.SettingsInput(
                this.field_22789,
                this.field_22790,
                18,
                12,
                20,
                46,
                46,
                20,
                6,
                8
            )
        )
        layoutCacheKey = dimensionKey
        cachedLayout = newLayout
        // This counter grows only on a real rebuild; cache hits return early above.
        uiRuntime.getDebugStats().layoutRebuildCount++
        return newLayout
    }

    // computeButtonX returns the right-aligned x for a row's primary widget, subtracting the computed column width from the row's right edge.
    private fun computeButtonX(x: Int, rowWidth: Int): Int = x + rowWidth - this.computeColumnWidth(rowWidth) - 8 - 8

    // computeColumnWidth returns the widget column width a row can reserve, capped at 170 and kept at least min(64, available width).
    private fun computeColumnWidth(rowWidth: Int): Int {
        // 24 pixels of padding are reserved first. The 46% share is raised to at least min(64,
        // available) and never exceeds available or 170. For example, width 300 gives 138, width
        // 500 is capped at 170, and width 80 gives 56.
        val availableColumn: Int = (rowWidth - 16 - 8).coerceAtLeast(1)
        return min(170, min(availableColumn, (rowWidth.toDouble() * 0.46).toInt().coerceAtLeast(min(64, availableColumn))))
    }

    // computeTextWidth returns the width left for a row's text after reserving the widget column and padding.
    private fun computeTextWidth(rowWidth: Int): Int = (rowWidth - this.computeColumnWidth(rowWidth) - 24 - 8).coerceAtLeast(1)

    // isRowVisible reports whether a row's widget band (16 below y, 20 high) intersects the list viewport between top and bottom.
    private fun isRowVisible(y: Int, top: Int, bottom: Int): Boolean = y + 16 < bottom && y + 16 + 20 > top

    // isPointInRect tests point inclusion against a rect shrunk by 8 pixels on the right edge.
    private fun isPointInRect(x: Int, y: Int, width: Int, height: Int, mouseX: Int, mouseY: Int): Boolean = mouseX >= x && mouseX < x + width - 8 && mouseY >= y && mouseY < y + height

    // drawBorder strokes a 1-pixel rectangular border around the given bounds with the supplied color.
    private fun drawBorder(graphics: class_332, x: Int, y: Int, right: Int, bottom: Int, color: Int) {
        // Bounds with zero or negative size draw nothing. Otherwise the four 1-pixel fills overlap
        // at the corners.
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
        val painter: TexturePainter = this.uiRuntime.getTexturePainter()
        // The texture manager is nullable and is handed to the painter as is.
        val textureManager = this.field_22787?.method_1478()
        val bounds: LayoutRegion = LayoutRegion.of(x1, y1, x2 - x1, y2 - y1)
        // The flag after the color is set only for a nonzero color. This is why the strip and icon
        // draws pass 0.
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
            // The two Twitch categories share one icon.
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
            val canShowIcon: Boolean = icon != null && width >= 16 && height >= 14
            // The icon fits beside the text only when text width + 16 (icon) + 15 (margins) fits
            // the width. This matches the text starting at x + 25 (7 left margin, 16 icon, 2 gap)
            // with 5 pixels of right padding.
            val iconFits: Boolean = hasText && this.field_22793.method_1727(labelText) + 16 + 15 <= width
            val showIcon: Boolean = canShowIcon && (!hasText || iconFits)
            val hideJunctionIcon: Boolean = canShowIcon && hasText && !iconFits
            if (icon != null && canShowIcon) {
                // When shown next to text, the icon sits 7 pixels from the left. When it is shown
                // alone, it is centred.
                val iconX: Int = if (hasText && !hideJunctionIcon) x + 7 else x + (width - 16) / 2
                this.drawTexture(graphics, icon, iconX, y + (height - 16) / 2, iconX + 16, y + (height - 16) / 2 + 16, 0, 16, 16, false)
            }

            if (hasText && !hideJunctionIcon) {
                // Padding is capped at half the width, so very narrow labels still leave a text
                // span of zero or more.
                val textPadding: Int = kotlin.math.min(5, width / 2)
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
                    // The ellipsis width is reserved before trimming, so the trimmed text plus "…"
                    // fits textWidth. If textWidth is smaller than the ellipsis, only "…" remains.
                    val trimmedWidth: Int = (textWidth - ellipsisWidth).coerceAtLeast(0)
                    displayText = this.field_22793.method_27523(labelText, trimmedWidth) + ellipsis
                }

                val displayWidth: Int = this.field_22793.method_1727(displayText)
                // Text, whether trimmed or not, is centred within its span rather than
                // left-aligned.
                val centeredX: Int = textX + (textWidth - displayWidth) / 2
                val textColor: Int = if (active) -1710101 else -7035976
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
        // While disconnected with the HUD enabled, connectFromConfig is called every time this
        // text is built. A null result leaves DISCONNECTED showing.
        val effectiveStatus: ConnectionStatus = if (status == ConnectionStatus.DISCONNECTED && this.workingConfig.twitchHud.enabled) TwitchChatManager.connectFromConfig() ?: status else status
        val channel: String = this.workingConfig.twitchHud.channelLogin
        // A blank channel and a blank error are both shown as "-".
        val displayChannel: String = if (channel.isBlank()) "-" else channel
        val error: String = TwitchChatManager.lastError
        val displayError: String = if (error.isBlank()) "-" else error
        val text: class_5250 = class_2561.method_43469(
            "screen.custom_chat.settings.twitch_status.value",
            *arrayOf<Any>(class_2561.method_43471(effectiveStatus.translationKey), displayChannel, displayError)
        )
        return text
    }

    // sevenTvStatusText formats the EmoteCache2 status (global/channel emote counts, image cache count, last error) into a localized status component.
    private fun sevenTvStatusText(): class_2561 {
        val status: EmoteCacheStatus = EmoteCache2.getStatus()
        val error: String = status.lastError
        val text: class_5250 = class_2561.method_43469(
            "screen.custom_chat.settings.seven_tv_status.value",
            *arrayOf<Any>(status.globalCount, status.channelCount, status.imageCacheCount, if (error.isBlank()) "-" else error)
        )
        return text
    }

    // setStatusText stores the status component and refreshes the screen state.
    private fun setStatusText(text: class_2561) {
        this.statusText = text
        refreshStatus()
    }

    // renderChatInput draws the multi-layer chat input frame with the given input style at (x, y) with the given width, plus the message placeholder.
    private fun renderChatInput(graphics: class_332, x: Int, y: Int, width: Int, inputStyle: ChatInputStyle) {
        // The three layers are drawn in order: panel, input field, then frame. The frame is last
        // so its edges cover the others. The field is inset 9 pixels left and 34 right and spans
        // 16..32 of the 43-pixel height.
        this.drawInputTexture(graphics, inputStyle, CHAT_PANEL_TEXTURE, x, y, x + width, y + 43, -1156573921, 32, 32)
        this.drawInputTexture(graphics, inputStyle, INPUT_FIELD_TEXTURE, x + 9, y + 16, x + width - 34, y + 32, -872085749, 210, 16)
        this.drawInputTexture(graphics, inputStyle, CHAT_FRAME_TEXTURE, x, y, x + width, y + 43, 0, 32, 32)
        // The placeholder at (14, 20) falls just inside the field, whose top-left corner is at (9,
        // 16).
        graphics.method_27535(this.field_22793, class_2561.method_43471("screen.custom_chat.placeholder.message"), x + 14, y + 20, -7035976)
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
        val painter: TexturePainter = this.uiRuntime.getTexturePainter()
        val textureManager = this.field_22787?.method_1478()
        val bounds: LayoutRegion = LayoutRegion.of(x1, y1, x2 - x1, y2 - y1)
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
        val y: Int = slider.method_46427() + slider.method_25364() / 2
        val x1: Int = slider.method_46426() + 8
        val x2: Int = slider.method_46426() + slider.method_25368() - 8
        this.drawTexture(graphics, SLIDER_TRACK, x1, y - 4, x2, y + 4, -15656921, 128, 8, false)
        // The thumb's 10-pixel width is taken out of the travel so it never passes the track end.
        // For example, a 200-pixel track at value 0.5 puts the thumb at x1 + 95. Values outside
        // 0..1 are clamped.
        val thumbX: Int = x1 + ((x2 - x1 - 10).toDouble() * value.coerceIn(0.0, 1.0)).roundToInt()
        this.drawTexture(graphics, SLIDER_THUMB, thumbX, y - 9, thumbX + 10, y + 9, -1710101, 10, 18, false)
        // The label is trimmed to the slider width minus 18 pixels, leaving a 9-pixel margin on
        // each side of the centred text.
        val text: String = this.field_22793.method_27523(label.string, slider.method_25368() - 18)
        graphics.method_25300(this.field_22793, text, slider.method_46426() + slider.method_25368() / 2, slider.method_46427() + (slider.method_25364() - this.field_22793.field_2000) / 2, -1710101)
    }

    public companion object {
        private val CHAT_PANEL_TEXTURE: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/chat_panel.png")

        private val CHAT_FRAME_TEXTURE: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/chat_frame.png")

        private val INPUT_FIELD_TEXTURE: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/input_field.png")

        private val SETTINGS_PANEL_BG: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/settings_panel_bg.png")

        private val SETTINGS_SIDEBAR_BG: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/settings_sidebar_bg.png")

        private val SCROLL_THUMB_VERTICAL: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/scroll_thumb_vertical.png")

        private val SCROLL_TRACK_VERTICAL: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/scroll_track_vertical.png")

        private val SETTINGS_FOOTER_STRIP: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/settings_footer_strip.png")

        private val SETTINGS_HEADER_STRIP: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/settings_header_strip.png")

        private val SLIDER_THUMB: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/slider_thumb.png")

        private val SLIDER_TRACK: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/layout/slider_track.png")

        private val ICON_SEVEN_TV: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/seven_tv.png")

        private val ICON_BUG: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/bug.png")

        private val ICON_CHAT: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/chat.png")

        private val ICON_HISTORY: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/history.png")

        private val ICON_RANK: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/rank.png")

        private val ICON_SETTINGS: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/settings.png")

        private val ICON_THEME: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/theme.png")

        private val ICON_TRANSLATION: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/translation.png")

        private val ICON_TWITCH: class_2960 = class_2960.method_60655("custom_chat", "textures/gui/icons/twitch.png")
    }
}
