package ru.renvovio.customchat.layout

import java.util.Locale
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_339
import net.minecraft.class_437

class ChatSettingsScreen(title: class_2561) : class_437(title) {

    private companion object {
        val SEARCH_TOKEN_SEPARATOR = Regex("\\s+")
        val CHAT_PANEL_TEXTURE: class_2960 = textureFor("panel/panel-window")
        val CHAT_FRAME_TEXTURE: class_2960 = textureFor("panel/chat-frame")
        val INPUT_FIELD_TEXTURE: class_2960 = textureFor("panel/input-field")
        val SETTINGS_DIALOG_PANEL_BG: class_2960 = textureFor("panel/settings-dialog-panel-bg")
        val SETTINGS_PANEL_BG: class_2960 = textureFor("panel/settings-panel-bg")
        val SETTINGS_PREVIEW_PANEL_BG: class_2960 = textureFor("panel/settings-preview-panel-bg")
        val SETTINGS_SIDEBAR_BG: class_2960 = textureFor("panel/settings-sidebar-bg")
        val ARROW_LEFT: class_2960 = textureFor("control/arrow-left")
        val ARROW_RIGHT: class_2960 = textureFor("control/arrow-right")
        val BUTTON_DANGER: class_2960 = textureFor("button/button-danger")
        val BUTTON_DANGER_HOVER: class_2960 = textureFor("button/button-danger-hover")
        val BUTTON_PRIMARY: class_2960 = textureFor("button/button-primary")
        val BUTTON_PRIMARY_HOVER: class_2960 = textureFor("button/button-primary-hover")
        val BUTTON_SECONDARY: class_2960 = textureFor("button/button-secondary")
        val BUTTON_SECONDARY_HOVER: class_2960 = textureFor("button/button-secondary-hover")
        val CATEGORY_TAB_HOVER: class_2960 = textureFor("button/category-tab-hover")
        val CATEGORY_TAB_NORMAL: class_2960 = textureFor("button/category-tab-normal")
        val CATEGORY_TAB_SELECTED: class_2960 = textureFor("button/category-tab-selected")
        val CHECKBOX_OFF: class_2960 = textureFor("control/checkbox-off")
        val CHECKBOX_ON: class_2960 = textureFor("control/checkbox-on")
        val DIVIDER_ACCENT: class_2960 = textureFor("control/divider-accent")
        val SCROLL_THUMB_VERTICAL: class_2960 = textureFor("control/scroll-thumb-vertical")
        val SCROLL_TRACK_VERTICAL: class_2960 = textureFor("control/scroll-track-vertical")
        val SEARCH_FIELD_BG: class_2960 = textureFor("panel/search-field-bg")
        val SETTINGS_FOOTER_STRIP: class_2960 = textureFor("panel/settings-footer-strip")
        val SETTINGS_HEADER_STRIP: class_2960 = textureFor("panel/settings-header-strip")
        val SETTINGS_ROW_BG: class_2960 = textureFor("panel/settings-row-bg")
        val SETTINGS_ROW_FOCUSED: class_2960 = textureFor("panel/settings-row-focused")
        val SETTINGS_ROW_HOVER: class_2960 = textureFor("panel/settings-row-hover")
        val SLIDER_THUMB: class_2960 = textureFor("control/slider-thumb")
        val SLIDER_TRACK: class_2960 = textureFor("control/slider-track")
        val TEXT_FIELD_FOCUSED_BG: class_2960 = textureFor("panel/text-field-focused-bg")
        val TOGGLE_OFF: class_2960 = textureFor("control/toggle-off")
        val TOGGLE_ON: class_2960 = textureFor("control/toggle-on")
        val BADGE_ERROR: class_2960 = textureFor("overlay/badge-error")
        val BADGE_LIVE: class_2960 = textureFor("overlay/badge-live")
        val BADGE_NEUTRAL: class_2960 = textureFor("overlay/badge-neutral")
        val BADGE_SUCCESS: class_2960 = textureFor("overlay/badge-success")
        val BADGE_TEST: class_2960 = textureFor("overlay/badge-test")
        val BADGE_WARNING: class_2960 = textureFor("overlay/badge-warning")
        val ICON_SEVEN_TV: class_2960 = textureFor("icon/icon-7tv")
        val ICON_BUG: class_2960 = textureFor("icon/icon-bug")
        val ICON_CHAT: class_2960 = textureFor("icon/icon-chat")
        val ICON_CONNECT: class_2960 = textureFor("icon/icon-connect")
        val ICON_COPY: class_2960 = textureFor("icon/icon-copy")
        val ICON_DISCONNECT: class_2960 = textureFor("icon/icon-disconnect")
        val ICON_ERROR: class_2960 = textureFor("icon/icon-error")
        val ICON_EYE: class_2960 = textureFor("icon/icon-eye")
        val ICON_EYE_HIDDEN: class_2960 = textureFor("icon/icon-eye-hidden")
        val ICON_FOLDER: class_2960 = textureFor("icon/icon-folder")
        val ICON_HISTORY: class_2960 = textureFor("icon/icon-history")
        val ICON_INFO: class_2960 = textureFor("icon/icon-info")
        val ICON_LOCK: class_2960 = textureFor("icon/icon-lock")
        val ICON_LOGS: class_2960 = textureFor("icon/icon-logs")
        val ICON_RANK: class_2960 = textureFor("icon/icon-rank")
        val ICON_RELOAD: class_2960 = textureFor("icon/icon-reload")
        val ICON_RESET: class_2960 = textureFor("icon/icon-reset")
        val ICON_SAVE: class_2960 = textureFor("icon/icon-save")
        val ICON_SEARCH: class_2960 = textureFor("icon/icon-search")
        val ICON_SEND: class_2960 = textureFor("icon/icon-send")
        val ICON_SETTINGS: class_2960 = textureFor("icon/icon-settings")
        val ICON_SUCCESS: class_2960 = textureFor("icon/icon-success")
        val ICON_THEME: class_2960 = textureFor("icon/icon-theme")
        val ICON_TRANSLATION: class_2960 = textureFor("icon/icon-translation")

        /**
         * A collapsed or inverted range (max <= min) maps to 0.0 so the division below never
         * divides by zero. For example, 25 in 0..100 gives 0.25.
         */
        fun normalizeIntSliderValue(value: Int, min: Int, max: Int): Double {
            if (max <= min) {
                return 0.0
            }
            return ((value - min).toDouble() / (max - min).toDouble()).coerceIn(0.0, 1.0)
        }

        /**
         * max must be at least min, since coerceIn throws on an empty range. Steps of zero or less
         * fall back to 1.
         */
        fun coerceIntSliderValue(value: Int, min: Int, max: Int, step: Int): Int {
            val bounded = value.coerceIn(min, max)
            val safeStep = step.coerceAtLeast(1)
            // Integer division floors the offset down to a whole step, because bounded - min is
            // never negative. For example, 17 in 0..20 with step 5 gives 15.
            val steppedOffset = ((bounded - min) / safeStep) * safeStep
            return (min + steppedOffset).coerceIn(min, max)
        }

        fun normalizeDoubleSliderValue(value: Double, min: Double, max: Double): Double {
            if (max <= min) {
                return 0.0
            }
            return ((value - min) / (max - min)).coerceIn(0.0, 1.0)
        }

        fun coerceDoubleSliderValue(value: Double, min: Double, max: Double, step: Double): Double {
            val bounded = value.coerceIn(min, max)
            // Non-positive or non-finite steps fall back to 0.05.
            val safeStep = if (step <= 0.0 || step.isNaN() || step.isInfinite()) 0.05 else step
            // Rounds to the nearest step, unlike the integer version, which always rounds down.
            // For example, 0.37 in 0..1 with step 0.05 gives 7.4 steps, rounded to 7, so 0.35.
            val steppedOffset = ((bounded - min) / safeStep).roundToInt() * safeStep
            // Rounding up can pass max when the range is not a multiple of the step. For example,
            // 1.0 in 0..1 with step 0.4 rounds 2.5 up to 3 steps, which is 1.2 and is clamped back
            // to 1.0.
            return (min + steppedOffset).coerceIn(min, max)
        }

        fun formatDoubleSliderValue(value: Double): String {
            // Locale.ROOT always writes a '.' decimal separator, so the trims below also work
            // under locales that use a comma. For example, 1.50 gives "1.5", and 2.00 gives "2".
            return String.format(Locale.ROOT, "%.2f", value)
                .trimEnd('0')
                .trimEnd('.')
        }

        /**
         * Every texture resolves under the custom-chat namespace as
         * textures/gui/settings/<name>.png.
         */
        private fun textureFor(name: String): class_2960 {
            return class_2960.method_60655("custom-chat", "textures/gui/settings/$name.png")
        }
    }

    private enum class ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        CATEGORY,
        CATEGORY_SELECTED;

        /**
         * Hover textures are used only while the button is active. CATEGORY_SELECTED looks the
         * same whether hovered or not.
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

        fun fallbackColor(active: Boolean): Int {
            // Inactive buttons share one color whatever their style.
            if (!active) {
                return -15656921
            }
            return when (this) {
                PRIMARY -> -14856488
                SECONDARY -> -15261645
                DANGER -> -8446691
                CATEGORY -> -15261645
                CATEGORY_SELECTED -> -14208438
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
        private val getter: () -> T,
        private val setter: (T) -> Unit,
        private val label: (T) -> class_2561
    ) : SettingRow(title, description) {
        /**
         * Starts from the setting's current value. The row keeps its own copy, so cycling never
         * re-reads the getter.
         */
        private var value: T = getter()
        private lateinit var button: StyledButton

        /**
         * This must run before updateLayout, because it initialises the lateinit button. The real
         * bounds are set later by updateLayout.
         */
        override fun createWidgets(): List<class_339> {
            button = StyledButton(0, 0, 170, 20, label(value), ButtonStyle.SECONDARY) { cycle() }
            widgets = listOf(button)
            return widgets
        }

        override fun updateLayout(x: Int, y: Int, width: Int, visible: Boolean) {
            setWidgetBounds(button, computeButtonX(x, width), y + 16, computeColumnWidth(width), 20, visible)
        }

        override fun apply() {
            setter(value)
        }

        /**
         * values must not be empty, because a size of 0 makes the modulo throw. A value missing
         * from the list counts as index 0, so the next press selects the second entry, wrapping to
         * the first when there is only one.
         */
        private fun cycle() {
            val index = values.indexOf(value).takeIf { it >= 0 } ?: 0
            value = values[(index + 1) % values.size]
            // Each press is written through at once, and apply() only writes the same value again.
            setter(value)
            button.method_25355(label(value))
        }
    }
}
