package ru.renvovio.customchat.layout

import net.minecraft.class_11908
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW
import ru.renvovio.customchat.client.config.ChatSettings
import ru.renvovio.customchat.client.config.ConfigHolder
import ru.renvovio.customchat.client.config.ConfigStorage

class ChatSettingsScreen(
    private val parent: class_437?,
) : class_437(class_2561.method_43471("config.custom_chat.title")) {

    /**
     * These values are read once, when the screen is constructed. Later changes made elsewhere are
     * not picked up while the screen is open.
     */
    private var workingConfig: ChatSettings = ConfigHolder.config.get()
    private var rankTooltipsEnabled: Boolean = ConfigStorage.config.rankTooltipsEnabled
    private var rankTooltipsOnGlyphs: Boolean = ConfigStorage.config.rankTooltipsOnGlyphs
    private var rankTooltipsOnPlayerNames: Boolean = ConfigStorage.config.rankTooltipsOnPlayerNames
    private var rankTooltipsDebug: Boolean = ConfigStorage.config.rankTooltipsDebug

    private var selectedCategory: SettingsCategory = SettingsCategory.GENERAL
    private var rows: List<SettingRow> = emptyList()

    private var scrollOffset: Int = 0
    private var statusText: class_2561 = class_2561.method_43473()
    private var resetButton: class_4185? = null

    private var searchField: SearchField? = null
    private var searchQuery: String = ""

    private var hoveredTooltip: List<class_2561> = emptyList()
    /**
     * Row widgets are drawn inside the clipped settings list. They are therefore skipped in the
     * general child pass, which would otherwise draw them a second time, unclipped.
     */
    private var rowWidgets: Set<class_339> = emptySet()

    private val uiRuntime = LayoutRenderer()
    private val layoutEngine = ChatLayoutCalculator()
    /**
     * The cached layout is stored together with the two-Int key it was built for.
     */
    private var layoutCacheKey: Pair<Int, Int>? = null
    private var cachedLayout: ScreenLayout? = null

    /**
     * This is left empty so that nothing is painted beneath the frame drawn by method_25394.
     */
    override fun method_25420(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The background is painted in method_25394 instead.
    }

    /**
     * Only the search field is added here.
     */
    override fun method_25426() {
        addSearchField()
    }

    override fun method_25394(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        val screenLayout = layout()
        // The runtime receives this frame's layout before any region is drawn.
        uiRuntime.layoutSnapshot = screenLayout
        // The tooltip is cleared every frame and set again during the list pass, so a row that is
        // no longer hovered leaves no stale tooltip.
        hoveredTooltip = emptyList()
        try {
            renderBackground(graphics)
            renderSidebarAndPanels(graphics)
            renderHeaderIcon(graphics)
            renderCategoryTitle(graphics)
            // Other child widgets are drawn after the panels and title so they sit on top of them.
            method_25396()
                .filterIsInstance<class_339>()
                .filter { it !in rowWidgets }
                .forEach { it.method_25394(graphics, mouseX, mouseY, partialTick) }
            // Only the settings list is clipped to its region. Everything drawn before or after it
            // stays unclipped.
            uiRuntime.scissorStack.withScissor(
                graphics,
                screenLayout.getRegion("settings_list"),
            ) { renderSettingsList(this, graphics, mouseX, mouseY, screenLayout, partialTick) }
            renderFooterStatus(graphics)
            // The tooltip is drawn last and outside the clip, so it sits above everything and can
            // extend past the list region.
            if (hoveredTooltip.isNotEmpty()) {
                graphics.method_51434(field_22793, hoveredTooltip, mouseX, mouseY)
            }
        } finally {
            // end runs even when a draw step throws, so the runtime is closed on every frame.
            uiRuntime.end(graphics)
        }
    }

    override fun method_25404(event: class_11908): Boolean {
        // When method_74188 holds and F is pressed, focus moves to the search field and the key is
        // consumed.
        if (field_22787.method_74188() && event.method_74228() == GLFW.GLFW_KEY_F) {
            focusSearchField()
            return true
        }
        // Escape first clears a non-blank query while the search field has focus and keeps the
        // screen open. A second Escape falls through to the close branch below, so this check must
        // stay ahead of the when.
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
                // A page scrolls by the list height minus ROW_GAP. With a 200 px list that is 194
                // px, so the rows at the old edge stay partly in view.
                scrollBy(-listHeight() + ROW_GAP)
                true
            }
            GLFW.GLFW_KEY_PAGE_DOWN -> {
                scrollBy(listHeight() - ROW_GAP)
                true
            }
            GLFW.GLFW_KEY_HOME -> {
                scrollOffset = 0
                // The row widgets are repositioned explicitly after the offset is set directly.
                updateRowLayout()
                true
            }
            GLFW.GLFW_KEY_END -> {
                // End jumps to maxScrollOffset, so the last row is shown at the bottom of the
                // list.
                scrollOffset = maxScrollOffset()
                updateRowLayout()
                true
            }
            else -> super.method_25404(event)
        }
    }

    override fun method_25401(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Wheel input is taken only over the list and only when the vertical amount is non-zero.
        // Anything else goes to the base handler.
        if (verticalAmount != 0.0 && isMouseOverList(mouseX, mouseY)) {
            // Each wheel notch moves a fixed SCROLL_STEP of 24 px, whatever the magnitude of
            // verticalAmount. A positive amount scrolls toward the top.
            scrollBy(if (verticalAmount > 0.0) -SCROLL_STEP else SCROLL_STEP)
            return true
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
    }

    private inner class SearchField(
        font: class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561,
    ) : class_342(font, x, y, width, height, message) {

        override fun method_48579(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
            // The background texture is painted before the base field renders, so the text and
            // cursor draw on top. The texture switches while the field has focus.
            drawSearchFieldTexture(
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

    companion object {
        private const val TITLE_Y = 14
        private const val CONTENT_TOP = 46
        private const val SEARCH_FIELD_Y = 46
        private const val SEARCH_FIELD_LIST_GAP = 6
        private const val SIDE_MARGIN = 18
        private const val BOTTOM_MARGIN = 12
        private const val BUTTON_HEIGHT = 20
        private const val TEXT_FIELD_HEIGHT = 20
        private const val BUTTON_GAP = 6
        private const val ROW_HEIGHT = 52
        private const val LABEL_ROW_HEIGHT = 42
        private const val THEME_ROW_HEIGHT = 96
        private const val ROW_GAP = 6
        private const val ROW_PADDING = 8
        private const val CONTROL_WIDTH = 170
        private const val ARROW_BUTTON_WIDTH = 24
        private const val CONTROL_Y_OFFSET = 16
        private const val SCROLLBAR_WIDTH = 8
        private const val SCROLL_STEP = 24
        private const val SIDEBAR_INNER_PADDING = 3
        private const val MIN_VISIBLE_BUTTON_SIZE = 8
        private const val MIN_FOOTER_BUTTON_PREFERRED_WIDTH = 48
        private const val FOOTER_ICON_AND_PADDING_WIDTH = 31
        private const val CATEGORY_SEARCH_GAP = 3
        /**
         * A run of whitespace counts as one separator, so "chat   rank" splits into two tokens.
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
    }
}
