package ru.renvovio.customchat.layout

import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import ru.renvovio.customchat.client.config.ChatSettings
import ru.renvovio.customchat.client.config.ConfigHolder
import ru.renvovio.customchat.client.config.ConfigPaths

class ChatSettingsScreen : class_437(class_2561.method_43471("screen.custom_chat.settings.title")) {

    protected companion object {

        private val SEARCH_TOKEN_SEPARATOR: Regex = Regex("\\s+")

        private val ICON_LOCK: class_2960 =
            class_2960(CustomChatMod.MOD_ID, "textures/gui/settings/lock.png")
    }
    /**
     * Edits go to this copy and reach ConfigHolder.config only when saveSettings runs, so leaving
     * without saving drops them.
     */
    private var workingConfig: ChatSettings = ConfigHolder.config.copy()
    /**
     * These four rank tooltip flags live outside ChatSettings and are written to
     * ConfigPaths.config on save, not through workingConfig.
     */
    private var rankTooltipsEnabled: Boolean = false
    private var rankTooltipsOnGlyphs: Boolean = false
    private var rankTooltipsOnPlayerNames: Boolean = false
    private var rankTooltipsDebug: Boolean = false
    private var selectedCategory: SettingsCategory = SettingsCategory.GENERAL
    private var rows: List<SettingRow> = emptyList()
    private var scrollOffset: Int = 0
    private var statusText: class_2561 = class_2561.method_43473()

    private inner class SearchField(
        font: class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561
    ) : class_342(font, x, y, width, height, message) {
        override fun method_48579(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
            // The background texture follows focus, and it is drawn before super so the field's
            // text and cursor paint on top of it.
            val texture = if (method_25370()) TEXT_FIELD_FOCUSED_BG else SEARCH_FIELD_BG
            graphics.drawSearchFieldBackground(
                texture,
                method_46426(),
                method_46427(),
                method_46426() + field_22758,
                method_46427() + field_22759,
                -872085749,
                128,
                18
            )
            super.method_48579(graphics, mouseX, mouseY, partialTick)
        }
    }
    private var searchField: SearchField? = null
    private var searchQuery: String = ""

    /**
     * Every getter and setter closes over the config passed in, so rows built from one object
     * never write into another.
     */
    private fun buildRows(config: ChatSettings): MutableList<SettingRow> {
        val list = mutableListOf<SettingRow>()
        list.add(
            BadgeSettingRow(
                nameKey = "config.custom_chat.translation.enabled",
                descKey = "config.custom_chat.translation.enabled.desc",
                getter = { getTranslationEnabled(config) },
                setter = { setTranslationEnabled(config, it) }
            )
        )
        list.add(
            TextOption(
                nameKey = "config.custom_chat.translation.target_language",
                descKey = "config.custom_chat.translation.target_language.desc",
                getter = { getTranslationTargetLanguage(config) },
                setter = { setTranslationTargetLanguage(config, it) },
                maxLength = 16,
                hint = class_2561.method_43470("ru")
            )
        )
        // Turning this on or off rebuilds the screen, because the advanced rows below are only
        // added when translationAdvancedSettings is already true.
        list.add(
            BadgeSettingRow(
                nameKey = "config.custom_chat.translation.advanced_settings",
                descKey = "config.custom_chat.translation.advanced_settings.desc",
                getter = { getTranslationAdvancedSettings(config) },
                setter = { setTranslationAdvancedSettings(config, it) },
                decorator = { refreshScreen(this) }
            )
        )
        // With advanced settings off, none of the provider, endpoint, key, timeout or cache rows
        // exist, so search cannot find them either.
        if (config.translationAdvancedSettings) {
            list.add(
                CycleOption(
                    nameKey = "config.custom_chat.translation.provider",
                    descKey = "config.custom_chat.translation.provider.desc",
                    values = listOf(
                        "disabled",
                        "mymemory",
                        "libretranslate_compatible"
                    ),
                    getter = { getTranslationProvider(config) },
                    setter = { setTranslationProvider(config, it) },
                    format = { toComponent(this, it) }
                )
            )
            list.add(
                TextOption(
                    nameKey = "config.custom_chat.translation.libretranslate_endpoint",
                    descKey = "config.custom_chat.translation.libretranslate_endpoint.desc",
                    getter = { getTranslationLibreTranslateEndpoint(config) },
                    setter = { setTranslationLibreTranslateEndpoint(config, it) },
                    maxLength = 512,
                    hint = class_2561.method_43470("https://")
                )
            )
            // The getter always returns the empty value from emptyApiKey, so the stored key is
            // never put into the field; only the hint shows whether one is set.
            list.add(
                TextOption(
                    nameKey = "config.custom_chat.translation.libretranslate_api_key",
                    descKey = "config.custom_chat.translation.libretranslate_api_key.desc",
                    getter = ::emptyApiKey,
                    setter = { setTranslationLibreTranslateApiKey(config, it) },
                    maxLength = 512,
                    hint = if (config.translationLibreTranslateApiKey.isBlank()) {
                        class_2561.method_43470("")
                    } else {
                        class_2561.method_43470("********")
                    }
                )
            )
            list.add(
                ActionButton(
                    nameKey = "config.custom_chat.translation.libretranslate_api_key.clear",
                    descKey = "config.custom_chat.translation.libretranslate_api_key.clear.desc",
                    actionLabel = class_2561.method_43471("config.custom_chat.translation.libretranslate_api_key.clear.button"),
                    style = ButtonStyle.DANGER,
                    icon = ICON_LOCK,
                    action = { clearLibreTranslateApiKey(config, this) }
                )
            )
            list.add(
                TextOption(
                    nameKey = "config.custom_chat.translation.source_language",
                    descKey = "config.custom_chat.translation.source_language.desc",
                    getter = { getTranslationSourceLanguage(config) },
                    setter = { setTranslationSourceLanguage(config, it) },
                    maxLength = 16,
                    hint = class_2561.method_43470("auto")
                )
            )
            // Timeout is limited to 1..60 seconds in steps of 1.
            list.add(
                IntSettingRow(
                    nameKey = "config.custom_chat.translation.timeout",
                    descKey = "config.custom_chat.translation.timeout.desc",
                    getter = { getTranslationTimeoutSeconds(config) },
                    setter = { setTranslationTimeoutSeconds(config, it) },
                    min = 1,
                    max = 60,
                    step = 1
                )
            )
            list.add(
                BadgeSettingRow(
                    nameKey = "config.custom_chat.translation.cache",
                    descKey = "config.custom_chat.translation.cache.desc",
                    getter = { getTranslationCache(config) },
                    setter = { setTranslationCache(config, it) }
                )
            )
            // Cache size runs from 1 to 1000 in steps of 10, so starting at 1 the values go 1, 11,
            // 21 and so on.
            list.add(
                IntSettingRow(
                    nameKey = "config.custom_chat.translation.cache_size",
                    descKey = "config.custom_chat.translation.cache_size.desc",
                    getter = { getTranslationCacheSize(config) },
                    setter = { setTranslationCacheSize(config, it) },
                    min = 1,
                    max = 1000,
                    step = 10
                )
            )
            list.add(
                BadgeSettingRow(
                    nameKey = "config.custom_chat.translation.debug",
                    descKey = "config.custom_chat.translation.debug.desc",
                    getter = { getDebugTranslationValue(config) },
                    setter = { setDebugTranslationValue(config, it) }
                )
            )
        }
        // The privacy warning is added outside the advanced block, so it is always the last row.
        list.add(MessageSettingRow(nameKey = "config.custom_chat.translation.privacy_warning"))
        return list
    }

    private fun currentTitle(): class_2561 {
        // Any non-blank query replaces the category title with the search results title, even when
        // nothing matches.
        return if (searchQuery.isBlank()) {
            class_2561.method_43471(selectedCategory.titleKey)
        } else {
            class_2561.method_43471("customchat.settings.search.results")
        }
    }

    private fun searchTokens(): List<String> {
        // A query such as "  Cache   SIZE " gives ["cache", "size"]. A blank query gives an empty
        // list, because trimming leaves "", which splits to [""] and is then filtered out.
        return searchQuery.trim().lowercase()
            .split(SEARCH_TOKEN_SEPARATOR)
            .filter { it.isNotBlank() }
    }

    /**
     * Matching is case-insensitive substring search, and every token must appear somewhere. With
     * an empty token list all() is true, so every row matches.
     */
    private fun rowMatches(row: SettingRow, tokens: List<String>, category: SettingsCategory): Boolean {
        val keys = row.searchableKeys()
        // The haystack holds the enum name, the title key and its translated text, each row key
        // with its translation, the row's extra text and the keywords. So raw keys, localized
        // labels and English keywords all match.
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
        // Matching uses contains, not whole words, so "log" also matches "logs" and "dialog".
        return tokens.all { haystack.contains(it) }
    }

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
        // These checks run on raw keys before lowercasing, so "twitchHud" and "Opacity" only match
        // keys spelled with those capitals.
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

    private fun applyRows() {
        // Each row's pending value is written first, so sanitize sees every value together.
        for (row in rows) row.apply()
        workingConfig.sanitize()
    }

    private fun focusSearchField() {
        // Before the widgets exist there is no field, and the call does nothing.
        val field = searchField ?: return
        method_48265(field)
        field.method_25365(true)
        field.method_1872(false)
    }

    /**
     * Setting the query in code also updates the field text, so the two stay the same.
     */
    private fun setSearchQuery(query: String) {
        searchQuery = query
        searchField?.method_1852(query)
        // Scroll goes back to the top because the filtered list can be shorter than the old
        // offset.
        scrollOffset = 0
        rebuildWidgets(resetScroll = true)
    }

    private fun saveSettings() {
        // Rows are applied first so values typed but not yet committed are included in what is
        // saved.
        applyRows()
        workingConfig.sanitize()
        // The rank tooltip flags are not part of ChatSettings, so they go to ConfigPaths.config
        // separately and need their own save.
        copyConfig(workingConfig, ConfigHolder.config)
        ConfigPaths.config.rankTooltipsEnabled = rankTooltipsEnabled
        ConfigPaths.config.rankTooltipsOnGlyphs = rankTooltipsOnGlyphs
        ConfigPaths.config.rankTooltipsOnPlayerNames = rankTooltipsOnPlayerNames
        ConfigPaths.config.rankTooltipsDebug = rankTooltipsDebug
        ConfigHolder.save()
        ConfigPaths.save()
        // After both saves the working state is read back from the stored config, so the screen
        // shows the saved values.
        workingConfig = ConfigHolder.config.copy()
        rankTooltipsEnabled = ConfigPaths.config.rankTooltipsEnabled
        rankTooltipsOnGlyphs = ConfigPaths.config.rankTooltipsOnGlyphs
        rankTooltipsOnPlayerNames = ConfigPaths.config.rankTooltipsOnPlayerNames
        rankTooltipsDebug = ConfigPaths.config.rankTooltipsDebug
        statusText = class_2561.method_43471("screen.custom_chat.settings.saved")
        // Scroll is kept here, unlike a search change, so the user stays in place after saving.
        rebuildWidgets()
    }

    private fun resetCategory() {
        // Rows are applied before the reset so edits in other categories survive the widget
        // rebuild.
        applyRows()
        // A fresh ChatSettings supplies the defaults. Only fields of the selected category change,
        // and nothing is saved until saveSettings.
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
            SettingsCategory.DEBUG_ABOUT -> {
                // This resets debug flags that belong to other categories too: debugTranslation is
                // also reset under TRANSLATION, and rankTooltipsDebug under RANK_TOOLTIPS.
                workingConfig.twitchHud.debug = defaults.twitchHud.debug
                workingConfig.debugTranslation = defaults.debugTranslation
                rankTooltipsDebug = false
            }
        }
        statusText = class_2561.method_43471("screen.custom_chat.settings.reset_done")
        // The category's rows may change after a reset, so scroll starts again at the top.
        scrollOffset = 0
        rebuildWidgets()
    }
}
