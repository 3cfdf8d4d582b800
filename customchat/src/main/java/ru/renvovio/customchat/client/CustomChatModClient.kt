/*
 * Wires the client together at startup: it initializes two config holders, registers the chat,
 * Twitch lifecycle and command hooks, prepares the emote cache, then adds a per-frame HUD draw
 * hook and a shutdown hook.
 */
package ru.renvovio.customchat.client

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import ru.renvovio.customchat.client.config.ConfigHolder
import ru.renvovio.customchat.client.config.RankTooltipsConfigManager
import ru.renvovio.customchat.layout.BinaryLogManager
import ru.renvovio.customchat.layout.ChatClientMod
import ru.renvovio.customchat.layout.ChatHistory
import ru.renvovio.customchat.layout.SevenTvEmoteCache
import ru.renvovio.customchat.layout.TwitchChatManager
import ru.renvovio.customchat.layout.TwitchHudCommands
import ru.renvovio.customchat.layout.TwitchHudRenderer

/**
 * Configs load first, because every listener registered after them reads the settings. At
 * client stopping, pending log writes are flushed and the binary log session is closed.
 */
class CustomChatModClient : ClientModInitializer {
    override fun onInitializeClient() {
        ConfigHolder.initialize()
        RankTooltipsConfigManager.initialize()
        ChatClientMod.registerListeners()
        TwitchChatManager.registerLifecycleListeners()
        TwitchHudCommands.registerCommands()
        SevenTvEmoteCache.initialize()
        // Called on each HUD render pass; only the draw context is passed to the Twitch renderer,
        // and the second callback argument is ignored.
        HudRenderCallback.EVENT.register(HudRenderCallback { context, _ -> TwitchHudRenderer.renderHud(context) })
        // Runs once as the client begins stopping, with history flushed before the log session is
        // closed.
        ClientLifecycleEvents.CLIENT_STOPPING.register(ClientLifecycleEvents.ClientStopping {
            ChatHistory.flush()
            BinaryLogManager.closeSession()
        })
    }
}
