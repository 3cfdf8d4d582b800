/*
 * Registers two key bindings and connects Fabric client events to CustomChatSession. At the end of
 * each client tick, every queued press of the chat key (default U) opens the chat screen, and
 * every press of the unbound logs key opens the logs screen. Outgoing chat and commands, incoming
 * chat and non-overlay game messages are passed to CustomChatSession's record methods. openChat
 * and openLogs report whether a suitable screen is now showing, so other callers can tell when a
 * request was refused.
 */
package ru.renvovio.customchat.client.chat

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW
import ru.renvovio.customchat.client.screen.CustomChatLogsScreen
import ru.renvovio.customchat.client.screen.CustomChatScreen

object CustomChatController {
    private val openChatKeyBinding = KeyBindingHelper.registerKeyBinding(
        class_304(
            "key.custom_chat.open",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_U,
            class_304.class_11900.field_62557
        )
    )

    // GLFW_KEY_UNKNOWN leaves the key unbound
    private val openLogsKeyBinding = KeyBindingHelper.registerKeyBinding(
        class_304(
            "key.custom_chat.open_logs",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_UNKNOWN,
            class_304.class_11900.field_62557
        )
    )

    /**
     * Must run once during client setup; every call registers the handlers again, so each event
     * would be recorded twice.
     */
    fun initialize() {
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            while (openChatKeyBinding.method_1436()) {
                // Uses the defaults, so the text is empty and replacement is off. If
                // CustomChatScreen is open, its input is cleared; if any other screen is open,
                // nothing happens.
                openChat(client = client)
            }
            while (openLogsKeyBinding.method_1436()) {
                // The current screen, which may be null, is handed to the logs screen as its
                // parent.
                openLogs(client = client)
            }
        }

        ClientSendMessageEvents.CHAT.register(ClientSendMessageEvents.Chat { message ->
            CustomChatSession.recordOutgoingChat(message)
        })

        ClientSendMessageEvents.COMMAND.register(ClientSendMessageEvents.Command { command ->
            CustomChatSession.recordOutgoingCommand(command)
        })

        // The second and fourth lambda parameters are ignored. Only the text, the sender's name
        // and the reception time are forwarded.
        ClientReceiveMessageEvents.CHAT.register(ClientReceiveMessageEvents.Chat { message, _, sender, _, receptionTimestamp ->
            val localPlayerName = class_310.method_1551().field_1724?.method_5477()?.string
            CustomChatSession.recordIncomingChat(
                message = message,
                senderName = sender?.name(),
                localPlayerName = localPlayerName,
                timestamp = receptionTimestamp
            )
        })

        ClientReceiveMessageEvents.GAME.register(ClientReceiveMessageEvents.Game { message, overlay ->
            if (!overlay) {
                CustomChatSession.recordGameMessage(message)
            }
        })
    }

    fun openChat(
        initialText: String = "",
        client: class_310 = class_310.method_1551(),
        replaceCurrentScreen: Boolean = false,
        append: Boolean = false
    ): Boolean {
        // Returns false and opens nothing until both field_1724 and field_1687 are present.
        if (client.field_1724 == null || client.field_1687 == null) {
            return false
        }

        val currentScreen = client.field_1755
        // Reuses the open chat screen instead of stacking a new one; append adds to its input.
        if (currentScreen is CustomChatScreen) {
            if (append) currentScreen.appendText(initialText) else currentScreen.replaceText(initialText)
            return true
        }

        // For example, with another screen open and replaceCurrentScreen false, the call returns
        // false and that screen stays. With true, CustomChatScreen replaces it.
        if (!replaceCurrentScreen && currentScreen != null) {
            return false
        }

        client.method_1507(CustomChatScreen(initialText))
        return true
    }

    fun openLogs(
        client: class_310 = class_310.method_1551()
    ): Boolean {
        val currentScreen = client.field_1755
        // Without this check, a second logs screen would be built with the first one as its
        // parent.
        if (currentScreen is CustomChatLogsScreen) {
            return true
        }

        client.method_1507(CustomChatLogsScreen(currentScreen))
        return true
    }
}
