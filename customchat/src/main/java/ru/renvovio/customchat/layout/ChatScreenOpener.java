package ru.renvovio.customchat.layout;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Opens the built-in settings screen on the client thread, after the command that asked for it.
 */
final class ChatScreenOpener {
    private ChatScreenOpener() {
    }

    static void open(class_437 parent) {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(new ChatSettingsScreen(parent)));
    }
}
