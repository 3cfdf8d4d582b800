package ru.renvovio.customchat.client.config

import net.minecraft.class_437
import ru.renvovio.customchat.layout.ChatSettingsScreen

/**
 * The chat screen's Settings quick action: the built-in settings screen over the given parent.
 */
object ConfigScreenFactory {
    fun create(parent: class_437): class_437 = ChatSettingsScreen(parent)
}
