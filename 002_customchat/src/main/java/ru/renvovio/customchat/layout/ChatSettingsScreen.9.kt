package ru.renvovio.customchat.layout

import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_357
import net.minecraft.class_437

class ChatSettingsScreen : class_437(class_2561.method_43473()) {
    private var hoveredTooltip: List<class_2561> = emptyList()

    private inner class DoubleSettingRow(
        titleKey: String,
        descriptionKey: String,
        private val getter: () -> Double,
        private val setter: (Double) -> Unit,
        private val minValue: Double,
        private val maxValue: Double,
        private val step: Double
    ) : SettingRow(titleKey, descriptionKey) {
        // updateLayout must not run before createWidgets, or this lateinit access throws.
        private lateinit var slider: CycleOption
        // Clamped but not snapped, so apply can write back a value that lies off the step grid
        // until the slider is moved.
        private var value = getter().coerceIn(minValue, maxValue)

        override fun createWidgets(): List<class_339> {
            // The position and size here are placeholders. updateLayout sets the real bounds
            // through setWidgetBounds.
            slider = CycleOption(0, 0, 170, 20, value, minValue, maxValue, step) { next ->
                value = next
                setter(next)
            }
            widgets = listOf(slider)
            return widgets
        }

        override fun updateLayout(column: Int, y: Int, width: Int, visible: Boolean) {
            setWidgetBounds(slider, computeButtonX(column, width), y + 16, computeColumnWidth(width), 20, visible)
        }

        override fun apply() {
            setter(value)
        }
    }

    private inner class IntSettingRow(
        titleKey: String,
        descriptionKey: String,
        private val getter: () -> Int,
        private val setter: (Int) -> Unit,
        private val minValue: Int,
        private val maxValue: Int,
        private val step: Int
    ) : SettingRow(titleKey, descriptionKey) {
        private lateinit var slider: IntSliderWidget
        private var value = getter().coerceIn(minValue, maxValue)

        override fun createWidgets(): List<class_339> {
            slider = IntSliderWidget(0, 0, 170, 20, value, minValue, maxValue, step) { next ->
                value = next
                setter(next)
            }
            widgets = listOf(slider)
            return widgets
        }

        override fun updateLayout(column: Int, y: Int, width: Int, visible: Boolean) {
            setWidgetBounds(slider, computeButtonX(column, width), y + 16, computeColumnWidth(width), 20, visible)
        }

        override fun apply() {
            setter(value)
        }
    }

    private inner class MessageSettingRow(private val messageKey: String) : SettingRow(null, null, height = 42) {
        override fun render(context: class_332, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
            val right = x + width - 8
            drawPanelTexture(context, SETTINGS_PREVIEW_PANEL_BG, x, y, right, y + height, 0x8818272E.toInt(), 32, 32)
            drawBorder(context, x, y, right, y + height, 0x553B4656)
            // The wrap width leaves 8 pixels of padding on each side plus the 8-pixel right inset
            // used for the panel edge.
            val lines = textRenderer.method_1728(class_2561.method_43471(messageKey), width - 16 - 8)
            var lineY = y + 7
            // At most three lines fit in the 42-pixel row.
            lines.take(3).forEach { line ->
                context.method_35720(textRenderer, line, x + 8, lineY, 0xFF94A3B8.toInt())
                lineY += textRenderer.field_2000 + 2
            }
        }

        override fun searchableKeys(): List<String> = listOf(messageKey)
    }

    private abstract inner class SettingRow(
        protected val titleKey: String?,
        protected val descriptionKey: String?,
        val height: Int = 52
    ) {
        protected var widgets: List<class_339> = emptyList()

        open fun createWidgets(): List<class_339> = emptyList()
        open fun updateLayout(column: Int, y: Int, width: Int, visible: Boolean) {
            widgets.forEach { widget ->
                if (!visible && widget.method_25370()) widget.method_25365(false)
                widget.field_22764 = visible
                widget.field_22763 = visible
            }
        }

        /**
         * This stays false until createWidgets has assigned widgets.
         */
        fun hasInteractiveControls(): Boolean = widgets.isNotEmpty()
        fun hasFocusedWidget(): Boolean = widgets.any { widget -> widget.method_25370() }

        open fun render(context: class_332, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
            val right = x + width - 8
            val hovered = isPointInRect(x, y, width, height, mouseX, mouseY)
            val focused = widgets.any { widget -> widget.method_25370() }
            val texture = when {
                focused -> SETTINGS_ROW_FOCUSED
                hovered -> SETTINGS_ROW_HOVER
                else -> SETTINGS_ROW_BG
            }
            drawPanelTexture(context, texture, x, y, right, y + height, 0xAA111827.toInt(), 128, 18)
            drawBorder(context, x, y, right, y + height, 0x553B4656)

            titleKey?.let { key ->
                val titleWidth = computeTextWidth(width)
                val title = textRenderer.method_27523(class_2561.method_43471(key).string, titleWidth)
                context.method_25303(textRenderer, title, x + 8, y + 7, 0xFFE5E7EB.toInt())
            }

            descriptionKey?.let { key ->
                val description = class_2561.method_43471(key)
                val maxDescriptionWidth = computeTextWidth(width)
                val lines = textRenderer.method_1728(description, maxDescriptionWidth)
                var lineY = y + 20
                // At most two description lines fit between y + 20 and the 52-pixel default row
                // height.
                lines.take(2).forEach { line ->
                    context.method_35720(textRenderer, line, x + 8, lineY, 0xFF94A3B8.toInt())
                    lineY += textRenderer.field_2000 + 1
                }

                // True when the pointer is over a visible widget. The description tooltip is then
                // suppressed so it does not cover the control.
                val controlFocused = widgets.any { widget ->
                    widget.field_22764 && widget.method_25405(mouseX.toDouble(), mouseY.toDouble())
                }
                if (hovered && !controlFocused) {
                    hoveredTooltip = listOf(class_2561.method_43471(key))
                }
            }
        }

        open fun apply() = Unit
        open fun searchableKeys(): List<String> = listOfNotNull(titleKey, descriptionKey)
        open fun searchableExtraText(): List<String> = emptyList()

        protected fun setWidgetBounds(widget: class_339, x: Int, y: Int, width: Int, height: Int, visible: Boolean) {
            widget.method_55444(width, height, x, y)
            // Focus is cleared before hiding so an invisible widget never keeps focus.
            if (!visible && widget.method_25370()) {
                widget.method_25365(false)
            }
            widget.field_22764 = visible
            widget.field_22763 = visible
        }
    }

    private inner class CycleOption(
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
        private var currentValue = coerceDoubleSliderValue(value, minValue, maxValue, step)

        /**
         * The label passed to the superclass shows the raw value. This call replaces it with the
         * snapped value recomputed from field_22753, which can differ.
         */
        init {
            method_25346()
        }

        override fun method_25346() {
            currentValue = coerceDoubleSliderValue(minValue + (maxValue - minValue) * this.field_22753, minValue, maxValue, step)
            this.field_22754 = class_2561.method_43470(formatDoubleSliderValue(currentValue))
        }

        /**
         * The value is recomputed first so onChanged receives the freshly snapped value and not a
         * stale one.
         */
        override fun method_25344() {
            method_25346()
            onChanged(currentValue)
        }

        override fun method_48579(context: class_332, mouseX: Int, mouseY: Int, deltaTicks: Float) {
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
            // The slider fraction is rounded to the nearest integer, then floored onto the step
            // grid.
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

    private inner class BadgeSettingRow(
        titleKey: String,
        private val value: () -> class_2561
    ) : SettingRow(titleKey, null, height = 42) {
        override fun render(context: class_332, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
            val right = x + width - 8
            drawPanelTexture(context, SETTINGS_PREVIEW_PANEL_BG, x, y, right, y + height, 0x8818272E.toInt(), 32, 32)
            drawBorder(context, x, y, right, y + height, 0x553B4656)
            val badge = getBadgeTexture()
            drawPanelTexture(context, badge, x + 8, y + 6, x + 8 + 48, y + 6 + 16, 0, 48, 16)

            // 60 pixels are reserved for the 48-pixel badge and its gaps. The title keeps at least
            // 32 pixels even in very narrow rows.
            val title = textRenderer.method_27523(class_2561.method_43471(titleKey).string, (right - (x + 8) - 60).coerceAtLeast(32))
            context.method_25303(textRenderer, title, x + 8 + 48 + 8, y + 7, 0xFFE5E7EB.toInt())

            val valueLines = textRenderer.method_1728(value(), width - 16 - 8)
            var rowY = y + 21
            valueLines.take(2).forEach { row ->
                context.method_35720(textRenderer, row, x + 8, rowY, 0xFF94A3B8.toInt())
                rowY += textRenderer.field_2000 + 2
            }
        }

        // Picks the badge texture from keywords found in the status text.
        private fun getBadgeTexture(): class_2960 {
            val text = value().string.lowercase(Locale.ROOT)
            // Earlier branches win, so a text containing both "test" and "error" gets the test
            // badge.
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

    private companion object {
        fun normalizeIntSliderValue(
            value: Int,
            minValue: Int,
            maxValue: Int
        ): Double {
            // An empty or inverted range would divide by zero, so the slider sits at the left end.
            // Otherwise 15 in [10, 20] maps to 0.5.
            if (maxValue <= minValue) return 0.0
            return (value.coerceIn(minValue, maxValue) - minValue).toDouble() / (maxValue - minValue).toDouble()
        }

        fun coerceIntSliderValue(value: Int, minValue: Int, maxValue: Int, step: Int): Int {
            val clamped = value.coerceIn(minValue, maxValue)
            // A step of 1 already matches the integer grid, and a step of 0 or less would divide
            // by zero, so both return the clamped value unsnapped.
            if (step <= 1) return clamped
            val offset = clamped - minValue
            // Integer division floors the offset onto the step grid. With min 0, max 10, step 3
            // and input 10, the offset 10 becomes 9, so 10 itself can never be picked.
            val snapped = (offset / step) * step
            return (minValue + snapped).coerceIn(minValue, maxValue)
        }

        fun coerceDoubleSliderValue(value: Double, minValue: Double, maxValue: Double, step: Double): Double {
            val clamped = value.coerceIn(minValue, maxValue)
            // A step of 0 or less would divide by zero, so the value is only clamped.
            if (step <= 0.0) return clamped
            // Snapping floors rather than rounds, so maxValue is reachable only when the range is
            // a whole multiple of step. With min 0, max 1, step 0.3 and input 0.95, floor(3.17) =
            // 3 gives 0.9.
            val steps = floor((clamped - minValue) / step).toInt()
            return (minValue + steps * step).coerceIn(minValue, maxValue)
        }

        fun normalizeDoubleSliderValue(value: Double, minValue: Double, maxValue: Double): Double {
            // An empty or inverted range would divide by zero, so the slider sits at the left end.
            if (maxValue <= minValue) return 0.0
            return (value.coerceIn(minValue, maxValue) - minValue) / (maxValue - minValue)
        }

        /**
         * Locale.ROOT keeps a dot as the decimal separator whatever the system locale is, so 0.5
         * always shows as "0.50".
         */
        fun formatDoubleSliderValue(value: Double): String = String.format(Locale.ROOT, "%.2f", value)
    }

}
