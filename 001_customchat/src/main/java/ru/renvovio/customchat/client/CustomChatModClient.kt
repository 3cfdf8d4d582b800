package ru.renvovio.customchat.client

import net.fabricmc.api.ClientModInitializer
import ru.renvovio.customchat.client.chat.CustomChatController
import ru.renvovio.customchat.client.chat.LocalChatHistory
import ru.renvovio.customchat.client.config.CustomChatConfigManager
import ru.renvovio.customchat.client.config.RankTooltipsConfigManager

/**
 * Configs load first, history next, and the controller last, because its event listeners write
 * into LocalChatHistory.
 */
class CustomChatModClient : ClientModInitializer {
    override fun onInitializeClient() {
        CustomChatConfigManager.initialize()
        RankTooltipsConfigManager.initialize()
        LocalChatHistory.initialize()
        CustomChatController.initialize()
    }
}
