/*
 * Builds one styled preview line from a ChatLogEntry: an optional "[HH:mm] " timestamp, a prefix
 * chosen by type, then the entry's text in a body colour. buildPreviewText adds these pieces in
 * that order. It takes the prefix from typePrefix and the body colour from resolveBodyColor.
 * resolveBodyColor falls back to defaultBodyColor when local highlighting is off or no rule
 * matches. The object holds only constant formatters, so calls share no mutable state.
 */
package ru.renvovio.customchat.client.chat

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5250

object LocalChatFormatter {
    private val timestampFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val urlRegex = Regex("""(?i)\b(?:https?://|www\.)\S+""")

    fun buildPreviewText(
        entry: ChatLogEntry,
        showTimestamps: Boolean,
        highlightLocally: Boolean,
        localPlayerName: String?
    ): class_2561 {
        val root = class_2561.method_43473()
        if (showTimestamps) {
            // Uses the machine's default zone, so an entry at 14:05 UTC shows as [17:05] on a
            // UTC+3 clock.
            val formattedTimestamp = timestampFormatter.format(entry.timestamp.atZone(ZoneId.systemDefault()))
            root.method_10852(
                class_2561.method_43470("[$formattedTimestamp] ")
                    .method_27694 { style -> style.method_36139(0x94A3B8) }
            )
        }

        root.method_10852(typePrefix(entry))
        root.method_10852(
            entry.text.method_27661().method_27696(
                class_2583.field_24360.method_36139(resolveBodyColor(entry, highlightLocally, localPlayerName))
            )
        )

        return root
    }

    private fun typePrefix(entry: ChatLogEntry): class_5250 {
        val (prefix, color) = when (entry.type) {
            ChatLogType.OUTGOING -> "> " to 0x60A5FA
            // Incoming lines get an empty prefix.
            ChatLogType.INCOMING -> "" to 0xF8FAFC
            ChatLogType.SYSTEM -> "* " to 0xCBD5E1
        }

        return class_2561.method_43470(prefix).method_27694 { style -> style.method_36139(color) }
    }

    private fun resolveBodyColor(
        entry: ChatLogEntry,
        highlightLocally: Boolean,
        localPlayerName: String?
    ): Int {
        if (!highlightLocally) {
            return defaultBodyColor(entry)
        }

        // The first matching rule wins. So an outgoing "/msg Steve hi" keeps the command colour
        // even when the local name is Steve. The name test is a case-insensitive substring, so a
        // name "Al" also matches "Always".
        return when {
            entry.type == ChatLogType.OUTGOING && entry.plainText.startsWith("/") -> 0x93C5FD
            localPlayerName != null && entry.plainText.contains(localPlayerName, ignoreCase = true) -> 0xFDE68A
            urlRegex.containsMatchIn(entry.plainText) -> 0x67E8F9
            else -> defaultBodyColor(entry)
        }
    }

    private fun defaultBodyColor(entry: ChatLogEntry): Int {
        return when (entry.type) {
            ChatLogType.OUTGOING -> 0xDBEAFE
            ChatLogType.INCOMING -> 0xF8FAFC
            ChatLogType.SYSTEM -> 0xCBD5E1
        }
    }
}
