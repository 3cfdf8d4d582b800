/*
 * Connects the mod to Fabric client events and key presses. Two key bindings are registered when
 * the class initializes. registerListeners forwards outgoing chat and commands to ChatManager,
 * passes incoming chat and non-overlay game messages to it, and polls both keys at the end of
 * every client tick. Every open path goes through showChatInput or showLogScreen, which reuse an
 * open screen of the right kind, open a new one, or decline.
 */
package ru.renvovio.customchat.layout;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class ChatClientMod {
    private static final class_304 OPEN_CHAT_KEY_BINDING = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.custom_chat.open",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_U,
            class_304.class_11900.field_62557
    ));
    /**
     * GLFW_KEY_UNKNOWN leaves this binding without a default key, so it does nothing until the
     * player assigns one.
     */
    private static final class_304 OPEN_LOGS_KEY_BINDING = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.custom_chat.open_logs",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_UNKNOWN,
            class_304.class_11900.field_62557
    ));

    private ChatClientMod() {
    }

    public static void registerListeners() {
        ClientTickEvents.END_CLIENT_TICK.register(ChatClientMod::tick);
        ClientSendMessageEvents.CHAT.register(ChatManager::sendMessage);
        ClientSendMessageEvents.COMMAND.register(ChatManager::sendCommand);
        // The sender may be null, in which case null is passed as the name instead of calling
        // name() on it.
        ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) ->
                ChatManager.receiveIncoming(message, sender == null ? null : sender.name(), receptionTimestamp));
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay game messages are dropped and never reach ChatManager.
            if (!overlay) {
                ChatManager.receiveChat(message);
            }
        });
    }

    public static boolean openEmptyChat() {
        return showChatInput("", class_310.method_1551(), false);
    }

    public static boolean openChatWith(String text) {
        return showChatInput(text, class_310.method_1551(), false);
    }

    public static boolean openChatOn(String text, class_310 client) {
        return showChatInput(text, client, false);
    }

    public static boolean showChatInput(String replacementText, class_310 client, boolean programmatic) {
        // Returns false without touching any screen when either of these client fields is null.
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        class_437 current = client.field_1755;
        // An open CustomChatScreen is reused: its text is replaced and no second chat screen is
        // created.
        if (current instanceof CustomChatScreen chatScreen) {
            chatScreen.replaceText(replacementText);
            return true;
        }
        // Another screen is open: only replace it when forced
        if (programmatic || current == null) {
            client.method_1507(new CustomChatScreen(replacementText));
            return true;
        }
        return false;
    }

    public static boolean openLogs() {
        return showLogScreen(class_310.method_1551());
    }

    public static boolean showLogScreen(class_310 client) {
        class_437 current = client.field_1755;
        // When logs are already showing, nothing is pushed, so repeated presses don't stack log
        // screens.
        if (current instanceof LogsScreen) {
            return true;
        }
        // The screen being replaced, possibly null, goes to the LogsScreen constructor; unlike
        // chat, this path opens over any other screen and always reports true.
        client.method_1507(new LogsScreen(current));
        return true;
    }

    private static void tick(class_310 client) {
        // Loops while method_1436 returns true and runs the action once per true result; these
        // calls pass programmatic false, so a key press never replaces another mod's screen.
        while (OPEN_CHAT_KEY_BINDING.method_1436()) {
            showChatInput("", client, false);
        }
        while (OPEN_LOGS_KEY_BINDING.method_1436()) {
            showLogScreen(client);
        }
    }
}
