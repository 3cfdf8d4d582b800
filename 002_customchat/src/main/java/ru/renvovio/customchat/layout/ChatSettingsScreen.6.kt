package ru.renvovio.customchat.layout

import ru.renvovio.customchat.client.config.ChatSettings
import ru.renvovio.customchat.client.config.ConfigPaths

class ChatSettingsScreen(
    private val originalScreen: net.minecraft.class_437?
) : net.minecraft.class_437(
    net.minecraft.class_2561.method_30163("CustomChat Settings")
) {

    /**
     * Holds the widgets that applyRows added to the list, so the next rebuild can remove exactly
     * those.
     */
    private lateinit var rowWidgets: MutableSet<net.minecraft.class_339>

    /**
     * The rank tooltip options live on the screen itself rather than in ChatSettings, with these
     * starting values.
     */
    private var rankTooltipsEnabled = false
    private var rankTooltipsOnPlayerNames = true
    private var rankTooltipsOnGlyphs = true
    private var rankTooltipsDebug = false

    /**
     * Starts empty, so no status line shows until a reload result arrives.
     */
    private var statusText: net.minecraft.class_2561 = net.minecraft.class_2561.method_43473()

    private var searchQuery: String = ""

    private fun applyRows() {
        val settingsList = settingsListWidget ?: return
        val previousScroll = settingsList.scrollY()
        // Rebuilds the visible rows for the current category and search query and keeps the list's
        // scroll position. rowWidgets must be initialised first; nothing happens while
        // settingsListWidget is null.
        rowWidgets.forEach(settingsList::removeButton)
        rowWidgets.clear()

        val categoryRows = rowsForCurrentCategory(rowSpecs())
        // Leading and trailing spaces are ignored. A blank query counts as no search and shows
        // every row in the category.
        val searchQuery = searchQuery.trim()
        val searching = searchQuery.isNotEmpty()
        val rows = if (searching) {
            categoryRows.filter { row -> row.matches(searchQuery, rowSearchText(row)) }.toMutableList()
        } else {
            categoryRows.toMutableList()
        }

        // The placeholder row is added only when the category has rows but the filter removed all
        // of them. A category with no rows shows an empty list.
        if (categoryRows.isNotEmpty() && rows.isEmpty()) {
            val emptyMessage = if (searching) {
                Translation.text("customchat.settings.search.empty")
            } else {
                Translation.text("customchat.settings.category.empty")
            }
            rows.add(SettingRowSpec.Empty(emptyMessage, emptyMessage))
        }

        rowWidgets += settingsList.addRows(rows)

        // When searching, each category header is inserted at its index in the unfiltered category
        // list, shifted by the number of headers already inserted. For example, headers at indices
        // 0 and 4 go in at positions 0 and 5.
        var categoryHeaderOffset = 0
        if (searching) {
            categoryRows.forEachIndexed { index, row ->
                if (row is SettingRowSpec.Category) {
                    settingsList.insertButton(
                        index + categoryHeaderOffset,
                        row.group,
                        row.text,
                    )
                    categoryHeaderOffset++
                }
            }
        }

        // The scroll position is restored only after the rows are rebuilt, so a rebuild does not
        // jump the list back to the top.
        settingsList.setScroll(previousScroll)
    }

    private fun rowWidth(): Int {
        // Rows never get wider than 330, however wide settingRowWidth() allows.
        return settingRowWidth().toInt().coerceAtMost(330)
    }

    private fun setSearchQuery(value: String) {
        searchQuery = value
        applyRows()
    }

    private fun selectCategory(next: SettingsCategory) {
        category = next
        updateCategoryVisualState()
        // The scroll is reset before applyRows, so applyRows saves and restores the zeroed
        // position rather than the old category's offset.
        resetScroll()
        applyRows()
    }

    private companion object {
        val SEARCH_FIELD_BG = net.minecraft.class_2960.method_60655(
            CustomRpgArsenal.MOD_ID,
            "textures/gui/custom_chat/search_box_bg.png",
        )
        val TEXT_FIELD_FOCUSED_BG = net.minecraft.class_2960.method_60655(
            CustomRpgArsenal.MOD_ID,
            "textures/gui/custom_chat/search_box_bg_focus.png",
        )
    }

    private inner class SearchField(
        font: net.minecraft.class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: net.minecraft.class_2561,
    ) : net.minecraft.class_342(font, x, y, width, height, message) {
        override fun method_48579(
            guiGraphics: net.minecraft.class_332,
            mouseX: Int,
            mouseY: Int,
            partialTick: Float,
        ) {
            // The background is drawn before super renders the field, so the text and cursor
            // appear on top of it. The texture switches while the field has focus.
            val background = if (method_25370()) TEXT_FIELD_FOCUSED_BG else SEARCH_FIELD_BG
            drawPanelTexture(
                guiGraphics,
                background,
                method_46426(),
                method_46427(),
                method_46426() + field_22758,
                method_46427() + field_22759,
                0xCC05070B.toInt(),
                128,
                18,
            )
            super.method_48579(guiGraphics, mouseX, mouseY, partialTick)
        }
    }

    /**
     * Copies field by field into a new TwitchSettings, so the result never shares its instance
     * with the source. A field added to TwitchSettings is not carried over unless it is also
     * copied here.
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
     * Copies every setting from source into target. twitchHud gets its own copy, so later edits to
     * target's Twitch settings leave the source unchanged. New ChatSettings fields must be added
     * here, or they keep target's old value.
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

    private fun renderSettingsList(
        screen: ChatSettingsScreen,
        guiGraphics: net.minecraft.class_332,
        mouseX: Int,
        mouseY: Int,
        layout: ScreenLayout,
        partialTick: Float,
    ) {
        screen.renderRows(guiGraphics, mouseX, mouseY)
        val listRegion = layout.getRegion("settings_list")
        // When the pointer is outside the list region, the rows get Int.MIN_VALUE coordinates,
        // which no widget can contain, so no row is drawn as hovered.
        val listRenderMouseX = if (listRegion.contains(mouseX, mouseY)) mouseX else Int.MIN_VALUE
        val listRenderMouseY = if (listRegion.contains(mouseX, mouseY)) mouseY else Int.MIN_VALUE
        for (widget in screen.rowWidgets) {
            widget.method_25394(guiGraphics, listRenderMouseX, listRenderMouseY, partialTick)
        }
    }

    private fun onSearchChanged(screen: ChatSettingsScreen, value: String) {
        // An unchanged value is ignored, so an event that repeats the current query does not
        // rebuild the rows.
        if (value == screen.searchQuery) return

        screen.applyRows()
        screen.setSearchQuery(value)
    }

    private fun onCategoryClicked(
        screen: ChatSettingsScreen,
        group: SettingsCategory,
        button: net.minecraft.class_4185,
    ) {
        screen.selectCategory(group)
    }

    private fun onBackClicked(screen: ChatSettingsScreen, button: net.minecraft.class_4185) {
        // Closes without saving, unlike the Done button.
        screen.method_25419()
    }

    private fun onResetButton(screen: ChatSettingsScreen, button: net.minecraft.class_4185) {
        screen.resetCategory()
    }

    private fun onRefreshButton(screen: ChatSettingsScreen, button: net.minecraft.class_4185) {
        // This button only saves the settings. The screen stays open.
        screen.saveSettings()
    }

    private fun onDoneClicked(screen: ChatSettingsScreen, button: net.minecraft.class_4185) {
        // Settings are saved before the screen closes, so edits made here are not lost on Done.
        screen.saveSettings()
        screen.method_25419()
    }

    private fun applyReloadResult(
        screen: ChatSettingsScreen,
        error: Throwable?,
        result: EmoteCache2.LoadOutcome,
    ) {
        // The result is dropped if field_1755 of field_22787 is no longer this screen, for example
        // when the screen was closed before the reload finished.
        if (screen.field_22787?.field_1755 != screen) return

        // A thrown error is reported by its class name and takes precedence over the outcome. A
        // failed outcome without an error reports result.message instead.
        screen.statusText = when {
            error != null -> net.minecraft.class_2561.method_43469(
                "customchat.twitchHud.command.7tv.reload.failed",
                error.javaClass.simpleName,
            )
            result.success -> net.minecraft.class_2561.method_43471("customchat.twitchHud.command.7tv.reload.success")
            else -> net.minecraft.class_2561.method_43469(
                "customchat.twitchHud.command.7tv.reload.failed",
                result.message,
            )
        }
        // addSearchField runs after the status text changes.
        screen.addSearchField()
    }

    private fun reportReloadResult(
        screen: ChatSettingsScreen,
        result: EmoteCache2.LoadOutcome,
        error: Throwable?,
    ) {
        // Hands the update to field_22787's executor instead of changing statusText on the thread
        // that delivered the result. Nothing is reported if field_22787 is null.
        screen.field_22787?.execute {
            applyReloadResult(screen, error, result)
        }
    }

    private fun invokeBinary(function: (Any?, Any?) -> Any?, first: Any?, second: Any?) {
        function.invoke(first, second)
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
        // The opacity is stored only after clampBackgroundOpacity, so a slider value outside the
        // allowed range is never saved.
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
        // The template is stored after sanitizeWhisperTemplate rather than exactly as typed.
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
        // The history limit is passed through clampHistoryLimit before it is stored.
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

    private fun openSubSettingsScreen(screen: ChatSettingsScreen) {
        // Settings are saved before LogsScreen opens, with this screen passed in as the one to
        // return to.
        screen.saveSettings()
        screen.field_22787?.method_1507(LogsScreen(screen))
    }

    private fun openLogDirectory(screen: ChatSettingsScreen) {
        // saveSettings runs before the log directory is opened.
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

    private fun getRankTooltipsDebug2(screen: ChatSettingsScreen): Boolean {
        return screen.rankTooltipsDebug
    }

    private fun setRankTooltipsDebug2(screen: ChatSettingsScreen, value: Boolean) {
        screen.rankTooltipsDebug = value
    }

    private fun openConfigPath(screen: ChatSettingsScreen) {
        // saveSettings runs before the config path is opened, so pending edits are written first.
        screen.saveSettings()
        net.minecraft.class_156.method_668().method_60932(ConfigPaths.configPath)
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
        // The position is stored as an id and mapped back through HudPosition.fromId each time it
        // is read.
        return HudPosition.fromId(settings.position)
    }

    private fun setPosition(settings: TwitchSettings, value: HudPosition) {
        // Only the id is persisted, not the HudPosition object.
        settings.position = value.id
    }

    private fun getPositionLabel(value: HudPosition): net.minecraft.class_2561 {
        // The label comes from the position's langKey, so it follows the current language.
        return net.minecraft.class_2561.method_43471(value.langKey)
    }

    private fun getMaxVisibleMessages(settings: TwitchSettings): Int {
        return settings.maxVisibleMessages
    }

    private fun setMaxVisibleMessages(settings: TwitchSettings, value: Int) {
        // The visible-message count is clamped by TwitchSettings before it is stored.
        settings.maxVisibleMessages = TwitchSettings.clampMaxVisibleMessages(value)
    }

    private fun getMessageLifetimeSeconds(settings: TwitchSettings): Int {
        return settings.messageLifetimeSeconds
    }

    private fun setMessageLifetimeSeconds(settings: TwitchSettings, value: Int) {
        // The lifetime is clamped by clampMessageLifetime before it is stored.
        settings.messageLifetimeSeconds = TwitchSettings.clampMessageLifetime(value)
    }

    private fun getWidth(settings: TwitchSettings): Int {
        return settings.width
    }

    private fun setWidth(settings: TwitchSettings, value: Int) {
        // The width is clamped by clampWidth before it is stored.
        settings.width = TwitchSettings.clampWidth(value)
    }

    private fun getTwitchBackgroundOpacity(settings: TwitchSettings): Double {
        return settings.backgroundOpacity
    }

    private fun setTwitchBackgroundOpacity(settings: TwitchSettings, value: Double) {
        // The Twitch panel opacity uses TwitchSettings' own clamp, separate from the chat opacity
        // clamp.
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

}
