/*
 * Each log kind a viewer can show, naming its file under readable/ and its label's translation
 * key.
 */
package ru.renvovio.customchat.client.chat

enum class ReadableLogType(
    val fileName: String,
    val translationKey: String
) {
    ALL("all.log", "screen.custom_chat.logs.type.all"),
    CHAT("chat.log", "screen.custom_chat.logs.type.chat"),
    COMMANDS("commands.log", "screen.custom_chat.logs.type.commands"),
    SYSTEM("system.log", "screen.custom_chat.logs.type.system");

    fun next(): ReadableLogType {
        val values = entries
        // Wraps around, so SYSTEM.next() returns ALL.
        return values[(ordinal + 1) % values.size]
    }
}
