package ru.renvovio.customchat.layout

import ru.renvovio.customchat.client.config.ChatSettings
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437

/**
 * workingConfig is a var, but buildCategoryOptions reads it only when called. Rows built earlier
 * keep the instance they captured.
 */
class ChatSettingsScreen(
    private var workingConfig: ChatSettings
) : class_437(class_2561.method_43471("screen.custom_chat.settings.title")) {

    /**
     * Icon identifiers shared by every instance of this screen. Several are reused. ICON_FOLDER
     * marks both the logs folder button and the rank tooltip config button. ICON_RELOAD marks
     * Twitch reconnect and 7TV reload. ICON_TRASH marks both clear buttons.
     */
    private companion object {
        /**
         * ICON_CONNECT and ICON_DISCONNECT go on the Twitch connect and disconnect buttons in this
         * file.
         */
        private val ICON_CONNECT: class_2960
        private val ICON_DISCONNECT: class_2960

        private val ICON_RELOAD: class_2960

        private val ICON_LOGS: class_2960

        private val ICON_FOLDER: class_2960
        /**
         * In this file, ICON_LOCK marks only the clear-token button.
         */
        private val ICON_LOCK: class_2960

        /**
         * In this file, ICON_SEND marks only the add-test-messages button.
         */
        private val ICON_SEND: class_2960

        private val ICON_TRASH: class_2960
    }

    /**
     * Inner so it can reach the outer screen's blitSprite and background constants. It only
     * changes how the field is drawn; input handling is left to class_342.
     */
    private inner class SearchField(
        font: class_327,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        message: class_2561
    ) : class_342(font, x, y, width, height, message) {

        /**
         * Draws the search background first, then lets class_342 draw its own contents on top.
         */
        override fun method_48579(
            guiGraphics: class_332,
            mouseX: Int,
            mouseY: Int,
            partialTick: Float
        ) {
            // Chosen on every frame from the current focus, so gaining or losing focus shows on
            // the next draw without any extra state.
            val background = if (method_25370()) TEXT_FIELD_FOCUSED_BG else SEARCH_FIELD_BG
            // The fifth and sixth arguments are the right and bottom edges, not a size: the
            // position plus field_22758 and field_22759. With x = 10 and field_22758 = 120, the
            // sprite ends at 130. The remaining numbers are passed through as given.
            blitSprite(
                guiGraphics,
                background,
                method_46426(),
                method_46427(),
                method_46426() + field_22758,
                method_46427() + field_22759,
                -872085749,
                128,
                18
            )

            // Called after the background blit so that the base widget's text and cursor are drawn
            // over it. Reversing the order would hide them.
            super.method_48579(guiGraphics, mouseX, mouseY, partialTick)
        }
    }

    /**
     * Builds a new list on every call. Rows hold getter and setter lambdas rather than copied
     * values, so every read and write goes straight to the objects captured below.
     */
    private fun buildCategoryOptions(category: SettingsCategory): List<SettingRow> {
        // Captures the current workingConfig once. Every getter and setter lambda in the returned
        // list closes over this local. If workingConfig is later reassigned, rows already built
        // keep reading and writing the old instance until this method runs again.
        val config = workingConfig
        // The same rule holds for the Twitch HUD section. config.twitchHud is read here, at build
        // time, so if that object is replaced afterwards the Twitch rows stay bound to the
        // previous one.
        val twitchHud = config.twitchHud

        // This when is used as an expression over an enum with no else branch. Adding a
        // SettingsCategory entry fails to compile until it gets a branch here.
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

            // This opacity range, 0.15 to 0.90, spans 15 steps of 0.05 and stops short of both 0
            // and 1. The Twitch HUD opacity row spans the full 0.0 to 1.0.
            SettingsCategory.APPEARANCE -> listOf(
                LocalAppearanceRowPlaceholder(),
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

            // The whisper template is capped at 128 characters. "/msg %player% " is passed only as
            // placeholder text, trailing space included, and is not written through setValue.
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

            // Counting whole steps of 250 up from the minimum of 1 gives 1, 251, 501 … 9751. The
            // maximum of 10000 is not a whole number of steps from the minimum. Both buttons at
            // the end pass the screen to their handler.
            SettingsCategory.HISTORY_LOGS -> listOf(
                IntRow(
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
                    action = { copyToClipboardAndClose(this) }
                )
            )

            // Translation rows come from buildRows, which gets the same captured config. They
            // follow the same binding rule as the rows built here.
            SettingsCategory.TRANSLATION -> buildRows(config)

            // Unlike the other categories, these accessors take this instead of config. The debug
            // toggle here uses getRankTooltipsDebug2 and setRankTooltipsDebug2. DEBUG_ABOUT shows
            // a row with the same title key, bound to getRankTooltipsDebug and
            // setRankTooltipsDebug, so a change to one pair must be checked against the other. The
            // message row gets a ".desc" key as its only text.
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
                    getValue = { getRankTooltipsDebug2(this) },
                    setValue = { setRankTooltipsDebug2(this, it) }
                ),
                ActionButton(
                    title = "config.custom_chat.rank_tooltips.open_config",
                    description = "config.custom_chat.rank_tooltips.open_config.desc",
                    buttonText = class_2561.method_43471("config.custom_chat.rank_tooltips.open_config.button"),
                    style = ButtonStyle.SECONDARY,
                    icon = ICON_FOLDER,
                    action = { copyConfigPathToClipboard(this) }
                )
            )

            // The position row cycles through HudPosition.entries in declaration order, so
            // reordering or adding entries changes the cycle. Width runs from 160 to 520 in 36
            // steps of 10. Message lifetime runs from 1 to 300 and visible messages from 1 to 20.
            // Background opacity spans 0.0 to 1.0 in 20 steps of 0.05.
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
                CycleOption(
                    title = "customchat.config.twitchHud.position",
                    description = "customchat.config.twitchHud.position.desc",
                    values = HudPosition.entries.toList(),
                    getValue = { getPosition(twitchHud) },
                    setValue = { setPosition(twitchHud, it) },
                    label = { getPositionLabel(it) }
                ),
                IntRow(
                    title = "customchat.config.twitchHud.maxVisibleMessages",
                    description = "customchat.config.twitchHud.maxVisibleMessages.desc",
                    getValue = { getMaxVisibleMessages(twitchHud) },
                    setValue = { setMaxVisibleMessages(twitchHud, it) },
                    min = 1,
                    max = 20,
                    step = 1
                ),
                IntRow(
                    title = "customchat.config.twitchHud.messageLifetimeSeconds",
                    description = "customchat.config.twitchHud.messageLifetimeSeconds.desc",
                    getValue = { getMessageLifetimeSeconds(twitchHud) },
                    setValue = { setMessageLifetimeSeconds(twitchHud, it) },
                    min = 1,
                    max = 300,
                    step = 1
                ),
                IntRow(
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

            // The token placeholder is picked once, when this list is built, from whether
            // twitchHud.oauthToken is blank. Setting or clearing the token changes nothing on
            // screen until the rows are built again. The status badge takes a lambda instead, so
            // it can be read again later. Channel and username are capped at 25 characters, the
            // token at 512 and the custom command at 32.
            SettingsCategory.TWITCH_CONNECTION -> listOf(
                BadgeSettingRow(
                    title = "screen.custom_chat.settings.twitch_status",
                    value = { getStatusComponent(this) }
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
                IntRow(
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

            // Emote scale runs from 0.75 to 2.0, which is 25 steps of 0.05. The cache TTL accessor
            // names minutes; it runs from 5 to 1440 in steps of 5, giving 288 values with 1440 on
            // the grid. Like the Twitch badge, this status badge is a lambda, so it is not fixed
            // at build time.
            SettingsCategory.SEVEN_TV -> listOf(
                BadgeSettingRow(
                    title = "screen.custom_chat.settings.seven_tv_status",
                    value = { getStatusComponentAlt(this) }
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
                IntRow(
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

            // Each toggle here edits a different owner: twitchHud, config and this, in that order.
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
}
