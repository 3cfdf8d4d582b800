/*
 * Defines string constants naming log entry kinds as lowercase strings.
 */
package ru.renvovio.logstore.minecraft

object MinecraftLogKinds {
    const val CHAT = "chat"
    const val SYSTEM = "system"
    const val COMMAND = "command"
    const val WHISPER = "whisper"
    /**
     * Kinds made of several words join them with underscores.
     */
    const val ACTION_BAR = "action_bar"
    const val TITLE = "title"
    const val GAME_INFO = "game_info"
}
