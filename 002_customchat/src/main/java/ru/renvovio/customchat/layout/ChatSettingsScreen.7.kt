package ru.renvovio.customchat.layout

import ru.renvovio.customchat.client.config.ChatSettings
import ru.renvovio.customchat.client.config.ConfigHolder
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_339
import net.minecraft.class_342
import net.minecraft.class_437
import net.minecraft.class_7919

// Members used here but not declared here (refreshRows, saveSettings, drawFieldBackground, the status texts,
// the layout helpers, reportReloadResult, SettingRow, StyledButton and the companion's textures)
// are declared in the rest of this class.
class ChatSettingsScreen(private val parent: class_437? = null) : class_437(class_2561.method_43473()) {
    private var statusText: class_2561 = class_2561.method_43473()
    /**
     * This exists only on this screen instance and is not part of ChatSettings, so each new screen
     * starts with it false.
     */
    private var rankTooltipsDebug = false

    private fun setShowTitle(config: TwitchSettings, value: Boolean) {
        config.showTitle = value
    }

    private fun runTwitchHudTestCommand(screen: ChatSettingsScreen) {
        // Settings are saved first. If the HUD is disabled, it is switched on and saved so the
        // test message can be seen.
        screen.saveSettings()
        if (!ConfigHolder.config.twitchHud.enabled) {
            ConfigHolder.config.twitchHud.enabled = true
            ConfigHolder.save()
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
        // Input is normalized before it is stored, so the getter may return text that differs from
        // what was typed.
        twitch.channelLogin = TwitchSettings.normalizeChannelLogin(value)
    }

    private fun getUsernameLogin(twitch: TwitchSettings): String = twitch.usernameLogin

    private fun setUsernameLogin(twitch: TwitchSettings, value: String) {
        twitch.usernameLogin = TwitchSettings.normalizeChannelLogin(value)
    }

    private fun emptyText() = ""

    private fun setOauthToken(twitch: TwitchSettings, value: String) {
        // A blank result never overwrites the stored token, so leaving the field empty keeps the
        // current one. clearOauthToken is the only path here that empties it. normalizeOauthToken
        // must not return null, or this throws NullPointerException.
        val normalized = TwitchSettings.normalizeOauthToken(value)!!
        if (normalized.isNotBlank()) {
            twitch.oauthToken = normalized
        }
    }

    private fun clearOauthToken(twitch: TwitchSettings, screen: ChatSettingsScreen) {
        twitch.oauthToken = ""
        screen.statusText = class_2561.method_43471("screen.custom_chat.settings.token_cleared")
        // The rows are rebuilt so the token field no longer reflects the removed value.
        screen.refreshRows()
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
        // Clamped on every write, so an out-of-range widget value is stored at the nearest bound
        // rather than rejected.
        twitch.reconnectDelaySeconds = TwitchSettings.clampReconnectDelay(value)
    }

    private fun showIrcStatus(screen: ChatSettingsScreen) {
        // Settings are saved before connect so it uses the values just edited. This starts a
        // connection rather than only reading status, and the text shown is the status connect
        // returns.
        screen.saveSettings()
        val status = TwitchChatManager.connect()
        screen.statusText = class_2561.method_43469("customchat.twitchHud.command.status.irc", class_2561.method_43471(status.translationKey))
        screen.refreshRows()
    }

    private fun runDisconnectCommand(screen: ChatSettingsScreen) {
        // No saveSettings call here: disconnecting does not store edits still pending on the
        // screen.
        TwitchChatManager.disconnect()
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.disconnect.success")
        screen.refreshRows()
    }

    private fun runReconnectCommand(screen: ChatSettingsScreen) {
        // Same order as showIrcStatus: edited settings are saved before reconnect reads them.
        screen.saveSettings()
        val status = TwitchChatManager.reconnect()
        screen.statusText = class_2561.method_43469("customchat.twitchHud.command.reconnect.success", class_2561.method_43471(status.translationKey))
        screen.refreshRows()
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
        // Clamped on write so the stored scale always stays inside the range defined by
        // clampSevenTvEmoteScale.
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

    private fun runSevenTvReload(screen: ChatSettingsScreen) {
        screen.saveSettings()
        // The "started" text shows at once, and the completion callback replaces it with the
        // outcome, whether it is a result or an error.
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.7tv.reload.started")
        EmoteCache2.reload(true).whenComplete { result, error -> reportReloadResult(screen, result, error) }
    }

    private fun runSevenTvClearCache(screen: ChatSettingsScreen) {
        EmoteCache2.clear()
        screen.statusText = class_2561.method_43471("customchat.twitchHud.command.7tv.clearcache.success")
        screen.refreshRows()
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
        chat.translationTargetLanguage = ChatSettings.normalizeLanguage(value)
    }

    private fun getTranslationAdvancedSettings(chat: ChatSettings) = chat.translationAdvancedSettings

    private fun setTranslationAdvancedSettings(chat: ChatSettings, value: Boolean) {
        chat.translationAdvancedSettings = value
        // Turning advanced mode off discards the advanced values through resetTranslationSettings.
        // Turning it on keeps whatever is stored.
        if (!value) {
            chat.resetTranslationSettings()
        }
    }

    private fun refreshScreen(screen: ChatSettingsScreen) {
        screen.refreshRows()
    }

    private fun getTranslationProvider(chat: ChatSettings) = chat.translationProvider

    private fun setTranslationProvider(chat: ChatSettings, value: String?) {
        chat.translationProvider = ChatSettings.normalizeTranslationProvider(value)
    }

    /**
     * The provider must not be null here, even though setTranslationProvider accepts null; a null
     * value throws NullPointerException.
     */
    private fun toComponent(screen: ChatSettingsScreen, value: String?) = screen.translationProviderText(value!!)

    private fun getTranslationLibreTranslateEndpoint(chat: ChatSettings): String = chat.translationLibreTranslateEndpoint

    private fun setTranslationLibreTranslateEndpoint(chat: ChatSettings, value: String) {
        // The sequence is removed before trim(), so whitespace exposed by the removal is trimmed
        // as well.
        chat.translationLibreTranslateEndpoint = value.replace("\ufffd\ufffd", "").trim()
    }

    private fun emptyApiKey() = ""

    private fun setTranslationLibreTranslateApiKey(chat: ChatSettings, value: String) {
        val cleaned = value.replace("\ufffd\ufffd", "").trim()
        // As with the OAuth token, blank input keeps the stored key, and only
        // clearLibreTranslateApiKey empties it.
        if (cleaned.isNotBlank()) {
            chat.translationLibreTranslateApiKey = cleaned
        }
    }

    private fun clearLibreTranslateApiKey(chat: ChatSettings, screen: ChatSettingsScreen) {
        chat.translationLibreTranslateApiKey = ""
        screen.statusText = class_2561.method_43471("config.custom_chat.translation.libretranslate_api_key.clear.success")
        screen.refreshRows()
    }

    private fun getTranslationSourceLanguage(chat: ChatSettings): String = chat.translationSourceLanguage

    private fun setTranslationSourceLanguage(chat: ChatSettings, value: String) {
        chat.translationSourceLanguage = ChatSettings.normalizeLanguage(value)
    }

    private fun getTranslationTimeoutSeconds(chat: ChatSettings) = chat.translationTimeoutSeconds

    private fun setTranslationTimeoutSeconds(chat: ChatSettings, value: Int) {
        // Clamped on write, so a value from the field outside the allowed range is stored at the
        // nearest limit.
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

    private inner class ActionButton(
        title: String,
        description: String,
        private val buttonText: class_2561,
        private val style: ButtonStyle = ButtonStyle.SECONDARY,
        private val icon: class_2960? = null,
        private val action: () -> Unit
    ) : SettingRow(title, description) {
        /**
         * Set only in createWidgets, so updateLayout must not run before it; reading this earlier
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var button: StyledButton

        override fun createWidgets(): List<class_339> {
            // Created at 0,0; the real position and width come from updateLayout.
            button = StyledButton(0, 0, 170, 20, buttonText, style, icon) { action() }
            button.method_47400(class_7919.method_47407(class_2561.method_43471(descriptionKey)))
            widgets = listOf(button)
            return widgets
        }

        override fun updateLayout(columnX: Int, y: Int, columnWidth: Int, visible: Boolean) {
            // The button sits 16 px below the row's top, leaving room for the title above it.
            setWidgetBounds(button, computeButtonX(columnX, columnWidth), y + 16, computeColumnWidth(columnWidth), 20, visible)
        }

        /**
         * This lets a search match the button label as well as the row's title and description.
         */
        override fun searchableExtraText(): List<String> = listOf(buttonText.string)
    }

    private inner class SearchField(
        font: class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561
    ) : class_342(font, x, y, width, height, message) {
        override fun method_48579(graphics: class_332, mouseX: Int, mouseY: Int, delta: Float) {
            // The background changes with focus, and it is drawn before super so the text and
            // cursor render on top of it.
            val texture = if (method_25370()) TEXT_FIELD_FOCUSED_BG else SEARCH_FIELD_BG
            // The hex literal is larger than Int.MAX_VALUE, so Kotlin types it as Long, and
            // toInt() is needed to pass it as an Int.
            drawFieldBackground(graphics, texture, method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xCC05070B.toInt(), 128, 18)
            super.method_48579(graphics, mouseX, mouseY, delta)
        }
    }
}
