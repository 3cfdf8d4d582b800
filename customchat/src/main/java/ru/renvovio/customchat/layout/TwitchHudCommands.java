/*
 * Builds the client-side /customchat command tree and the handlers behind it. registerCommands
 * hooks Fabric's client command registration event, and each executable node calls one private
 * handler. A handler may change fields on the shared ChatConfigAccess config and then call
 * reloadConfig. It may also drive TwitchChatManager's connection and sending, query the 7TV emote
 * and image caches, or add and clear ChatMessageStore messages. Results are reported as
 * translation-key feedback to the command source. Handlers return 1 when the action went through
 * and 0 when it did not.
 */
package ru.renvovio.customchat.layout;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TwitchHudCommands {
    /**
     * Used for the 7TV reload notice and, through logDebug, for debug-only messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");

    /**
     * Caps how many names each of the channel and global emote lists shows in the 7TV status
     * output.
     */
    private static final int SEVEN_TV_STATUS_SAMPLE_LIMIT = 20;
    /**
     * Character cap for one emote description in find output. It is applied after the URL is
     * appended, so a long URL is what gets cut off.
     */
    private static final int SEVEN_TV_FIND_MAX_DESCRIPTION_LENGTH = 220;

    private TwitchHudCommands() {
    }

    /**
     * The settings, config and options literals are aliases for one handler. "connect" runs both
     * alone and with a single-word channel. "send" and "add" take their message with greedyString,
     * so the message is the rest of the line, spaces included. "add" first reads a single-word
     * username before its message.
     */
    public static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
            ClientCommandManager.literal("customchat")
                .then(ClientCommandManager.literal("settings")
                    .executes(TwitchHudCommands::openSettings))
                .then(ClientCommandManager.literal("config")
                    .executes(TwitchHudCommands::openSettings))
                .then(ClientCommandManager.literal("options")
                    .executes(TwitchHudCommands::openSettings))
                .then(ClientCommandManager.literal("twitchhud")
                    .then(ClientCommandManager.literal("on")
                        .executes(TwitchHudCommands::enableHud))
                    .then(ClientCommandManager.literal("off")
                        .executes(TwitchHudCommands::disableHud))
                    .then(ClientCommandManager.literal("toggle")
                        .executes(TwitchHudCommands::toggleHud))
                    .then(ClientCommandManager.literal("connect")
                        .executes(TwitchHudCommands::connect)
                        .then(ClientCommandManager.argument("channel", StringArgumentType.word())
                            .executes(TwitchHudCommands::connectChannel)))
                    .then(ClientCommandManager.literal("disconnect")
                        .executes(TwitchHudCommands::disconnect))
                    .then(ClientCommandManager.literal("reconnect")
                        .executes(TwitchHudCommands::reconnect))
                    .then(ClientCommandManager.literal("status")
                        .executes(TwitchHudCommands::showStatus))
                    .then(ClientCommandManager.literal("7tv")
                        .then(ClientCommandManager.literal("status")
                            .executes(TwitchHudCommands::showSevenTvStatus))
                        .then(ClientCommandManager.literal("reload")
                            .executes(TwitchHudCommands::reloadSevenTv))
                        .then(ClientCommandManager.literal("clearcache")
                            .executes(TwitchHudCommands::clearSevenTvCache))
                        .then(ClientCommandManager.literal("find")
                            .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                .executes(TwitchHudCommands::findSevenTvEmote))))
                    .then(ClientCommandManager.literal("send")
                        .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                            .executes(TwitchHudCommands::sendMessage)))
                    .then(ClientCommandManager.literal("test")
                        .executes(TwitchHudCommands::addTestMessages))
                    .then(ClientCommandManager.literal("add")
                        .then(ClientCommandManager.argument("username", StringArgumentType.word())
                            .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                                .executes(TwitchHudCommands::addMockMessage))))
                    .then(ClientCommandManager.literal("clear")
                        .executes(TwitchHudCommands::clearMessages)))
        ));
    }

    private static int openSettings(CommandContext<FabricClientCommandSource> context) {
        // Passes null; what that means is decided by ChatScreenOpener.
        ChatScreenOpener.open(null);
        return 1;
    }

    private static int enableHud(CommandContext<FabricClientCommandSource> context) {
        // Each handler that changes the enabled flag mutates the shared config object in place and
        // then calls reloadConfig.
        ChatConfigAccess.getConfig().enabled = true;
        ChatConfigAccess.reloadConfig();
        // Besides the success line, this feedback reports the IRC status through currentState,
        // which can itself start a connection.
        sendEnabledFeedback(context.getSource());
        return 1;
    }

    private static int disableHud(CommandContext<FabricClientCommandSource> context) {
        ChatConfigAccess.getConfig().enabled = false;
        ChatConfigAccess.reloadConfig();
        context.getSource().sendFeedback(class_2561.method_43471("customchat.twitchHud.command.off.success"));
        return 1;
    }

    private static int toggleHud(CommandContext<FabricClientCommandSource> context) {
        TwitchSettings settings = ChatConfigAccess.getConfig();
        // The flag is flipped first, and the branch reads the new value so the feedback matches
        // the resulting state.
        settings.enabled = !settings.enabled;
        ChatConfigAccess.reloadConfig();
        if (settings.enabled) {
            sendEnabledFeedback(context.getSource());
        } else {
            context.getSource().sendFeedback(class_2561.method_43471("customchat.twitchHud.command.off.success"));
        }
        return 1;
    }

    /**
     * Without a channel argument this connects with the configured settings and reports the result
     * against the configured channel.
     */
    private static int connect(CommandContext<FabricClientCommandSource> context) {
        ConnectionStatus state = TwitchChatManager.connect();
        sendConnectFeedback(
            context.getSource(),
            state,
            ChatConfigAccess.getConfig().channelLogin
        );
        // Any status other than CONNECTING, RECONNECTING or CONNECTED makes the command return 0.
        return isConnectingState(state) ? 1 : 0;
    }

    private static int connectChannel(CommandContext<FabricClientCommandSource> context) {
        // word() accepts a single unquoted token, so a channel name cannot contain spaces.
        String channel = StringArgumentType.getString(context, "channel");
        ConnectionStatus state = TwitchChatManager.connectToChannel(channel);
        // The channel shown is the normalizeChannelLogin form of the argument, not the raw text
        // typed.
        sendConnectFeedback(
            context.getSource(),
            state,
            TwitchSettings.normalizeChannelLogin(channel)
        );
        return isConnectingState(state) ? 1 : 0;
    }

    private static int disconnect(CommandContext<FabricClientCommandSource> context) {
        // No status is checked, so this always reports success and returns 1.
        TwitchChatManager.disconnect();
        context.getSource().sendFeedback(class_2561.method_43471("customchat.twitchHud.command.disconnect.success"));
        return 1;
    }

    private static int reconnect(CommandContext<FabricClientCommandSource> context) {
        ConnectionStatus result = TwitchChatManager.reconnect();
        // The success key is always used, with the resulting state inserted. Only the return code
        // distinguishes a failed reconnect.
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.reconnect.success", new Object[]{stateText(result)}));
        return isConnectingState(result) ? 1 : 0;
    }

    private static int showStatus(CommandContext<FabricClientCommandSource> context) {
        TwitchSettings settings = ChatConfigAccess.getConfig();
        // Showing status can change it: currentState calls connectFromConfig when the status is
        // DISCONNECTED and the HUD is enabled.
        ConnectionStatus status = currentState();
        // Blank channel, username and last-error values print as "-".
        String channel = settings.channelLogin.isBlank() ? "-" : settings.channelLogin;
        String username = settings.usernameLogin.isBlank() ? "-" : settings.usernameLogin;
        String error = TwitchChatManager.lastError.isBlank() ? "-" : TwitchChatManager.lastError;

        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.hud", new Object[]{hudStatusText(settings.enabled)}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.irc", new Object[]{stateText(status)}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.channel", new Object[]{channel}));
        // The username line appears only while connected and only when a username is configured.
        if (status == ConnectionStatus.CONNECTED && !"-".equals(username)) {
            context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.username", new Object[]{username}));
        }
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.mockMode", new Object[]{enabledValueText(settings.mockMode)}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.showWhileChatOpen", new Object[]{enabledValueText(settings.showWhileChatOpen)}));
        // reasonText gives null for states without a reason key, such as CONNECTED, and then the
        // reason line is skipped.
        class_2561 reason = reasonText(status);
        if (reason != null) {
            context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.reason", new Object[]{reason}));
        }
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.lastError", new Object[]{error}));
        return 1;
    }

    private static int showSevenTvStatus(CommandContext<FabricClientCommandSource> context) {
        // Most lines read this one stats snapshot. Last load time, cache status text and the name
        // samples come from separate SevenTvEmoteCache calls.
        CacheStats stats = SevenTvEmoteCache.getStatus();
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.enabled", new Object[]{sevenTvValueText(stats.enabled)}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.global", new Object[]{sevenTvValueText(stats.globalEnabled)}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.channel", new Object[]{sevenTvValueText(stats.channelEnabled)}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.currentChannel", new Object[]{stats.channel.isBlank() ? "-" : stats.channel}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.globalCount", new Object[]{stats.globalCount}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.channelCount", new Object[]{stats.channelCount}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.imageCacheCount", new Object[]{stats.imageCacheCount}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.lastLoad", new Object[]{SevenTvEmoteCache.getLastLoadTimeText()}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.lastError", new Object[]{stats.lastError.isBlank() ? "-" : stats.lastError}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.cache", new Object[]{SevenTvEmoteCache.getCacheStatusText()}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.ttl", new Object[]{stats.cacheTtlMinutes}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.loading", new Object[]{yesNoText(stats.loading)}));
        // Each sample holds at most SEVEN_TV_STATUS_SAMPLE_LIMIT names, and an empty list prints
        // "-" through joinNames.
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.channelNames", new Object[]{joinNames(SevenTvEmoteCache.listChannelEmoteNames(SEVEN_TV_STATUS_SAMPLE_LIMIT))}));
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.status.globalNames", new Object[]{joinNames(SevenTvEmoteCache.listGlobalEmoteNames(SEVEN_TV_STATUS_SAMPLE_LIMIT))}));
        return 1;
    }

    private static int findSevenTvEmote(CommandContext<FabricClientCommandSource> context) {
        String name = StringArgumentType.getString(context, "name");
        EmoteLookup lookup = SevenTvEmoteCache.lookupEmotes(name);
        // resolveEmote picks the single emote used for the image request. Null means nothing
        // resolved, and the not-found line echoes lookup.name rather than the raw argument.
        Emote resolved = lookup.resolveEmote();
        if (resolved == null) {
            context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.find.notFound", new Object[]{lookup.name}));
            return 0;
        }

        // If both hits are set the label is "channel, global". If only the channel hit is set it
        // is "channel". Any other case gives "global".
        String source = lookup.channelEmote != null && lookup.globalEmote != null
            ? "channel, global"
            : lookup.channelEmote != null ? "channel" : "global";
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.find.found", new Object[]{lookup.name, source}));

        if (lookup.channelEmote != null) {
            context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.find.channel", new Object[]{describeEmote(lookup.channelEmote)}));
        }
        if (lookup.globalEmote != null) {
            context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.find.global", new Object[]{describeEmote(lookup.globalEmote)}));
        }

        // Image status is requested for the resolved emote only. The error line is added only when
        // the returned error text is non-blank.
        ResultState imageState = SevenTvImageCache.requestStatus(resolved);
        context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.find.image", new Object[]{imageStateText(imageState)}));
        if (!imageState.error.isBlank()) {
            context.getSource().sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.find.imageError", new Object[]{imageState.error}));
        }
        return 1;
    }

    private static int reloadSevenTv(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.7tv.reload.started"));
        LOGGER.info("7TV reload requested.");

        // The reload finishes asynchronously, and its callback is handed to the client through
        // execute before any feedback is sent. A thrown error is reported only by its exception
        // class's simple name. A completed but unsuccessful result shows its message.
        SevenTvEmoteCache.reload(true).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null) {
                source.sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.reload.failed", new Object[]{error.getClass().getSimpleName()}));
                return;
            }

            if (result.success) {
                source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.7tv.reload.success"));
            } else {
                source.sendFeedback(class_2561.method_43469("customchat.twitchHud.command.7tv.reload.failed", new Object[]{result.message}));
            }
        }));
        // Returns before the reload completes, so 1 only means the reload was started.
        return 1;
    }

    private static int clearSevenTvCache(CommandContext<FabricClientCommandSource> context) {
        // No result is checked; clearing always reports success.
        SevenTvEmoteCache.clear();
        context.getSource().sendFeedback(class_2561.method_43471("customchat.twitchHud.command.7tv.clearcache.success"));
        return 1;
    }

    private static int sendMessage(CommandContext<FabricClientCommandSource> context) {
        String message = StringArgumentType.getString(context, "message");
        SendStatus result = TwitchChatManager.sendMessage(message);
        // The send status's own translation key is the feedback. Only SENT returns 1.
        context.getSource().sendFeedback(class_2561.method_43471(result.translationKey));
        return result == SendStatus.SENT ? 1 : 0;
    }

    private static int addTestMessages(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        TwitchSettings settings = ChatConfigAccess.getConfig();
        // Unlike add, the test command switches the HUD on when it is off, with an extra notice,
        // instead of refusing.
        if (!settings.enabled) {
            settings.enabled = true;
            ChatConfigAccess.reloadConfig();
            source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.test.enabledHud"));
        }

        ChatMessageStore.addHudTestMessage();
        logDebug("Added Twitch HUD test messages.");
        source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.test.success"));
        return 1;
    }

    private static int addMockMessage(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        // isMockModeReady sends its own refusal message, so this path returns 0 without further
        // feedback.
        if (!isMockModeReady(source)) {
            return 0;
        }

        String username = StringArgumentType.getString(context, "username");
        String message = StringArgumentType.getString(context, "message");
        // A message rejected by addMessage returns 0 with no feedback from this handler.
        if (!ChatMessageStore.addMessage(username, message)) {
            return 0;
        }

        // The username is cut to 32 characters in the log line only; the feedback uses the full
        // name.
        logDebug("Added Twitch HUD mock message from " + truncate(username, 32) + ".");
        source.sendFeedback(class_2561.method_43469("customchat.twitchHud.command.add.success", new Object[]{username}));
        return 1;
    }

    private static int clearMessages(CommandContext<FabricClientCommandSource> context) {
        ChatMessageStore.clearMessages();
        logDebug("Cleared Twitch HUD messages.");
        context.getSource().sendFeedback(class_2561.method_43471("customchat.twitchHud.command.clear.success"));
        return 1;
    }

    /**
     * The HUD flag is checked before mock mode, so with both off only the HUD-disabled message is
     * shown.
     */
    private static boolean isMockModeReady(FabricClientCommandSource source) {
        TwitchSettings settings = ChatConfigAccess.getConfig();
        if (!settings.enabled) {
            source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.hudDisabled"));
            return false;
        }
        if (!settings.mockMode) {
            source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.mockModeDisabled"));
            return false;
        }

        return true;
    }

    private static void sendEnabledFeedback(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.on.success"));
        source.sendFeedback(class_2561.method_43469("customchat.twitchHud.command.status.irc", new Object[]{stateText(currentState())}));
        source.sendFeedback(class_2561.method_43471("customchat.twitchHud.connect.hint"));
    }

    private static void sendConnectFeedback(FabricClientCommandSource source, ConnectionStatus result, String channelLogin) {
        switch (result) {
            // These are the same three states isConnectingState treats as success. A blank channel
            // is shown as "-".
            case CONNECTING, RECONNECTING, CONNECTED -> source.sendFeedback(class_2561.method_43469(
                "customchat.twitchHud.command.connect.success",
                new Object[]{channelLogin.isBlank() ? "-" : channelLogin, stateText(result)}
            ));
            case MISSING_TOKEN -> source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.connect.missingToken"));
            case MISSING_CHANNEL -> source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.connect.missingChannel"));
            case MISSING_USERNAME -> source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.connect.missingUsername"));
            case AUTH_FAILED -> source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.connect.authFailed"));
            case NETWORK_ERROR -> source.sendFeedback(class_2561.method_43471("customchat.twitchHud.command.connect.networkError"));
            // Every other status, for example ERROR or DISCONNECTED, gets the generic error line
            // with the state's text.
            default -> source.sendFeedback(class_2561.method_43469("customchat.twitchHud.command.connect.error", new Object[]{stateText(result)}));
        }
    }

    private static class_2561 stateText(ConnectionStatus state) {
        return class_2561.method_43471(state.translationKey);
    }

    private static ConnectionStatus currentState() {
        ConnectionStatus state = TwitchChatManager.status;
        TwitchSettings settings = ChatConfigAccess.getConfig();
        // Only DISCONNECTED with the HUD enabled triggers connectFromConfig. A null result falls
        // back to the DISCONNECTED value read before the call.
        if (state == ConnectionStatus.DISCONNECTED && settings.enabled) {
            ConnectionStatus result = TwitchChatManager.connectFromConfig();
            return result == null ? state : result;
        }
        return state;
    }

    private static class_2561 hudStatusText(boolean enabled) {
        return class_2561.method_43471(enabled
            ? "customchat.twitchHud.status.hudEnabled"
            : "customchat.twitchHud.status.hudDisabled");
    }

    private static class_2561 enabledValueText(boolean enabled) {
        return class_2561.method_43471(enabled
            ? "customchat.twitchHud.status.enabledValue"
            : "customchat.twitchHud.status.disabledValue");
    }

    private static class_2561 sevenTvValueText(boolean enabled) {
        return class_2561.method_43471(enabled
            ? "customchat.twitchHud.command.7tv.value.enabled"
            : "customchat.twitchHud.command.7tv.value.disabled");
    }

    private static String joinNames(List<String> names) {
        String joined = String.join(", ", names);
        // An empty list joins to "", which prints as "-".
        return joined.isBlank() ? "-" : joined;
    }

    private static String describeEmote(Emote emote) {
        // An animated emote is labelled "animated=static_fallback". Width 28 and height 28 print
        // as "size=28x28".
        String animation = emote.animated ? "animated=static_fallback" : "static";
        return truncate("id=" + emote.id + " size=" + emote.width + "x" + emote.height + " " + animation
            + " url=" + emote.preferredImageUrl, SEVEN_TV_FIND_MAX_DESCRIPTION_LENGTH);
    }

    private static class_2561 imageStateText(ResultState state) {
        // The image state is a plain string. Any value other than loaded, loading or failed maps
        // to the not-requested text.
        String key = switch (state.state) {
            case "loaded" -> "customchat.twitchHud.command.7tv.image.loaded";
            case "loading" -> "customchat.twitchHud.command.7tv.image.loading";
            case "failed" -> "customchat.twitchHud.command.7tv.image.failed";
            default -> "customchat.twitchHud.command.7tv.image.notRequested";
        };
        return class_2561.method_43471(key);
    }

    private static class_2561 yesNoText(boolean value) {
        return class_2561.method_43471(value
            ? "customchat.twitchHud.command.7tv.value.yes"
            : "customchat.twitchHud.command.7tv.value.no");
    }

    private static class_2561 reasonText(ConnectionStatus state) {
        // ERROR maps to the connectionError key. States without a listed case, such as CONNECTED,
        // give null so callers can skip the reason line.
        String key = switch (state) {
            case MISSING_TOKEN -> "customchat.twitchHud.reason.missingToken";
            case MISSING_CHANNEL -> "customchat.twitchHud.reason.missingChannel";
            case MISSING_USERNAME -> "customchat.twitchHud.reason.missingUsername";
            case AUTH_FAILED -> "customchat.twitchHud.reason.authFailed";
            case NETWORK_ERROR -> "customchat.twitchHud.reason.networkError";
            case ERROR -> "customchat.twitchHud.reason.connectionError";
            default -> null;
        };
        return key == null ? null : class_2561.method_43471(key);
    }

    private static boolean isConnectingState(ConnectionStatus state) {
        return switch (state) {
            case CONNECTING, RECONNECTING, CONNECTED -> true;
            default -> false;
        };
    }

    private static void logDebug(String message) {
        // The debug flag is read on every call, so changing it affects the next message.
        if (ChatConfigAccess.getConfig().debug) {
            LOGGER.info(message);
        }
    }

    private static String truncate(String value, int maxLength) {
        // Keeps the first maxLength characters with no marker added: truncate("abcdef", 3) gives
        // "abc". Strings at or under the limit are returned as they are.
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
