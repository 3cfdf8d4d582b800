/*
 * Numeric record type codes 100 to 108 that typeFor assigns to stored records by payload kind and
 * direction.
 */
package ru.renvovio.logstore.minecraft

object MinecraftLogRecordTypes {
    const val CHAT_INCOMING = 100
    const val CHAT_OUTGOING = 101
    const val SYSTEM = 102
    const val COMMAND_OUTGOING = 103
    const val WHISPER_INCOMING = 104
    const val WHISPER_OUTGOING = 105
    const val ACTION_BAR = 106
    const val TITLE = 107
    const val GAME_INFO = 108
}
