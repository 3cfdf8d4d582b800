package ru.renvovio.customchat.layout

import net.minecraft.class_12225
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_7919
import ru.renvovio.customchat.client.config.ChatInputStyle
import ru.renvovio.customchat.client.config.ChatSettings

class ChatSettingsScreen : class_437(class_2561.method_43471("screen.custom_chat.settings.title")) {

    private var workingConfig: ChatSettings = ChatSettings()

    private inner class TextOption(
        titleKey: String,
        descriptionKey: String,
        private val getter: () -> String,
        private val setter: (String) -> Unit,
        private val maxLength: Int,
        private val placeholder: class_2561
    ) : SettingRow(titleKey, descriptionKey) {
        private lateinit var field: SearchField

        override fun createWidgets(): List<class_339> {
            field = SearchField(
                field_22793,
                0,
                0,
                170,
                20,
                class_2561.method_43471(titleKey)
            ).apply {
                method_1880(maxLength)
                method_1852(getter())
                method_47404(placeholder)
                method_1858(false)
            }
            // field is lateinit, so calling updateLayout or apply before createWidgets throws
            // UninitializedPropertyAccessException.
            widgets = listOf(field)
            return widgets
        }

        override fun updateLayout(rowLeft: Int, rowTop: Int, rowWidth: Int, active: Boolean) {
            setWidgetBounds(field, computeButtonX(rowLeft, rowWidth), rowTop + 16, computeColumnWidth(rowWidth), 20, active)
            field.method_1862(active)
        }

        override fun apply() {
            // Edits made in the text field reach the config only when apply runs.
            setter(field.method_1882())
        }
    }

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
            drawSprite(graphics, style.texture(method_49606(), field_22763), method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, style.fallbackColor(field_22763), style.textureWidth, style.textureHeight)
            drawLabelWithIcon(graphics, field_22754, icon, method_46426(), method_46427(), field_22758, field_22759, field_22763)
        }

        /**
         * The empty override means this button adds nothing to the builder.
         */
        override fun method_75793(builder: class_12225) = Unit
    }

    private inner class SearchField(
        textRenderer: class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561
    ) : class_342(textRenderer, x, y, width, height, message) {
        override fun method_48579(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
            // The background is drawn before the base call so the field's own content lies on top
            // of it.
            drawSprite(graphics, if (method_25370()) TEXT_FIELD_FOCUSED_BG else SEARCH_FIELD_BG, method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xCC05070B.toInt(), 128, 18)
            super.method_48579(graphics, mouseX, mouseY, delta)
        }
    }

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
            drawSprite(graphics, style.texture(method_49606(), field_22763), method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, style.fallbackColor(field_22763), 96, 20)
            val toggleTexture = if (checked) TOGGLE_ON else TOGGLE_OFF
            // The switch sprite is 32 px wide and sits 40 px from the right edge, leaving an 8 px
            // margin. For a 170 px button it spans x+130 to x+162.
            val iconX = method_46426() + field_22758 - 40
            // This centres the 16 px sprite vertically. At a height of 20 the offset is 2.
            val iconY = method_46427() + (field_22759 - 16) / 2
            drawSprite(graphics, toggleTexture, iconX, iconY, iconX + 32, iconY + 16, 0, 32, 16)
            // The label gets the button width minus 52 px, but never less than 24 px. At 170 px it
            // is trimmed to 118 px, so it stops before the switch.
            val label = field_22793.method_27523(field_22754.string, (field_22758 - 52).coerceAtLeast(24))
            graphics.method_25303(
                field_22793,
                label,
                method_46426() + 9,
                method_46427() + (field_22759 - field_22793.field_2000) / 2,
                if (field_22763) 0xFFE5E7EB.toInt() else 0xFF94A3B8.toInt()
            )
        }

        override fun method_75793(builder: class_12225) = Unit
    }

    private inner class ThemeSelector : SettingRow("config.custom_chat.ui_theme", "config.custom_chat.ui_theme.desc", 96) {
        private var theme: ChatInputStyle = ChatInputStyle.fromId(workingConfig.uiTheme)
        private lateinit var previous: StyledButton
        private lateinit var current: StyledButton
        private lateinit var next: StyledButton

        override fun createWidgets(): List<class_339> {
            previous = StyledButton(0, 0, 24, 20, class_2561.method_43473(), ButtonStyle.SECONDARY, ARROW_LEFT) { cycleTheme(-1) }
            previous.method_47400(class_7919.method_47407(class_2561.method_43471("screen.custom_chat.settings.theme.previous")))
            // Clicking the middle button steps forward, the same as the next arrow.
            current = StyledButton(0, 0, 170, 20, class_2561.method_43471(theme.langKey), ButtonStyle.SECONDARY, ICON_THEME) { cycleTheme(1) }
            next = StyledButton(0, 0, 24, 20, class_2561.method_43473(), ButtonStyle.SECONDARY, ARROW_RIGHT) { cycleTheme(1) }
            next.method_47400(class_7919.method_47407(class_2561.method_43471("screen.custom_chat.settings.theme.next")))
            widgets = listOf(previous, current, next)
            return widgets
        }

        override fun updateLayout(rowLeft: Int, rowTop: Int, rowWidth: Int, active: Boolean) {
            val left = computeButtonX(rowLeft, rowWidth)
            val width = computeColumnWidth(rowWidth)
            // Side buttons are capped at 24 px and kept at least 1 px. For a column width of 170,
            // side = 24 and center = 170 - 48 - 8 = 114, which leaves 4 px gaps on both sides of
            // the middle button.
            val side = 24.coerceAtMost((width / 3).coerceAtLeast(1))
            val center = (width - side * 2 - 8).coerceAtLeast(1)
            setWidgetBounds(previous, left, rowTop + 16, side, 20, active)
            setWidgetBounds(current, left + side + 4, rowTop + 16, center, 20, active)
            setWidgetBounds(next, left + width - side, rowTop + 16, side, 20, active)
        }

        override fun render(graphics: class_332, left: Int, top: Int, rowWidth: Int, mouseX: Int, mouseY: Int) {
            // The base row is drawn first so the preview and counter land on top of it.
            super.render(graphics, left, top, rowWidth, mouseX, mouseY)
            val chatX = computeButtonX(left, rowWidth)
            val chatY = top + 39
            val chatWidth = computeColumnWidth(rowWidth)
            renderChatInput(graphics, chatX, chatY, chatWidth, theme)
            // The counter is 1-based. A theme missing from the entries list would show as 0.
            val index = ChatInputStyle.entries.indexOf(theme) + 1
            graphics.method_27534(
                field_22793,
                class_2561.method_43469("screen.custom_chat.settings.theme.count", index, ChatInputStyle.entries.size),
                chatX + chatWidth / 2,
                chatY + 47,
                0xFF94A3B8.toInt()
            )
        }

        override fun apply() {
            workingConfig.uiTheme = theme.id
        }

        private fun cycleTheme(direction: Int) {
            val values = ChatInputStyle.entries.toList()
            // A theme missing from the entries list is treated as the first one, so cycling never
            // indexes with -1.
            val index = values.indexOf(theme).takeIf { it >= 0 } ?: 0
            // Adding values.size before the modulo keeps the index non-negative, because Kotlin's
            // % keeps the sign of the dividend. With 4 themes at index 0 and direction -1, (0 - 1
            // + 4) % 4 = 3 wraps to the last theme.
            theme = values[(index + direction + values.size) % values.size]
            // The choice is written to workingConfig at once rather than waiting for apply();
            // apply() then writes the same id again.
            workingConfig.uiTheme = theme.id
            current.method_25355(class_2561.method_43471(theme.langKey))
        }
    }

    private inner class BooleanOption(
        titleKey: String,
        descriptionKey: String,
        private val getter: () -> Boolean,
        private val setter: (Boolean) -> Unit,
        private val onChanged: (() -> Unit)? = null
    ) : SettingRow(titleKey, descriptionKey) {
        /**
         * The value is read once at construction. Changes made to the source afterwards are not
         * picked up.
         */
        private var value = getter()
        private lateinit var toggle: ToggleButton

        override fun createWidgets(): List<class_339> {
            // Each click flips the value and passes it to setter immediately. It then syncs the
            // widget's checked state and label before calling onChanged, so that callback sees the
            // updated value.
            toggle = ToggleButton(0, 0, 170, 20, booleanText(value), value) {
                value = !value
                setter(value)
                toggle.checked = value
                toggle.method_25355(booleanText(value))
                onChanged?.invoke()
            }
            toggle.method_47400(class_7919.method_47407(class_2561.method_43471("screen.custom_chat.settings.toggle.tooltip")))
            widgets = listOf(toggle)
            return widgets
        }

        override fun updateLayout(rowLeft: Int, rowTop: Int, rowWidth: Int, active: Boolean) {
            setWidgetBounds(toggle, computeButtonX(rowLeft, rowWidth), rowTop + 16, computeColumnWidth(rowWidth), 20, active)
        }

        override fun apply() {
            setter(value)
        }
    }
}
