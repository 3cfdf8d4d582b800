/*
 * Keeps a recall history of up to 100 outgoing chat lines and commands, and turns message events
 * into ChatLogEntry records stored in LocalChatHistory. Every input is trimmed first, and empty
 * results are dropped. Plain outgoing chat goes only to the recall history. Commands gain a "/"
 * prefix and go to both stores. Incoming chat and game messages go only to LocalChatHistory. The
 * timeline accessors just delegate to LocalChatHistory.
 */
package ru.renvovio.customchat.client.chat

import java.time.Instant
import net.minecraft.class_2561

object CustomChatSession {
    /**
     * With this cap, the recall history never holds more than 100 entries.
     */
    private const val MAX_OUTGOING_HISTORY = 100
    private val outgoingHistory = ArrayDeque<String>()

    fun recordOutgoingChat(
        message: String,
        timestamp: Instant = Instant.now()
    ) {
        val normalizedText = message.trim()
        if (normalizedText.isEmpty()) {
            return
        }

        // Plain chat is not written to LocalChatHistory here.
        pushOutgoingHistory(normalizedText)
    }

    fun recordOutgoingCommand(
        command: String,
        timestamp: Instant = Instant.now()
    ) {
        val normalizedCommand = command.trim()
        if (normalizedCommand.isEmpty()) {
            return
        }

        // For example, the input "  tp 0 0 0 " becomes "/tp 0 0 0".
        val fullCommand = "/$normalizedCommand"
        pushOutgoingHistory(fullCommand)
        LocalChatHistory.record(
            ChatLogEntry(
                timestamp = timestamp,
                type = ChatLogType.OUTGOING,
                plainText = fullCommand,
                text = class_2561.method_43470(fullCommand),
                formattedText = fullCommand,
                source = "local_player"
            )
        )
    }

    fun recordIncomingChat(
        message: class_2561,
        senderName: String?,
        localPlayerName: String?,
        timestamp: Instant
    ) {
        val messageText = message.string.trim()
        val plainText = incomingPlainText(messageText, senderName)
        // A blank message comes back from incomingPlainText unchanged as "", so it is dropped even
        // when a sender is known.
        if (plainText.isEmpty()) {
            return
        }

        // plainText is trimmed and may carry a sender prefix. formattedText is the message string
        // untrimmed and without that prefix.
        LocalChatHistory.record(
            ChatLogEntry(
                timestamp = timestamp,
                type = ChatLogType.INCOMING,
                plainText = plainText,
                text = message.method_27661(),
                formattedText = message.string,
                source = senderName
            )
        )
    }

    fun recordGameMessage(
        message: class_2561,
        timestamp: Instant = Instant.now()
    ) {
        val plainText = message.string.trim()
        if (plainText.isEmpty()) {
            return
        }

        // A string the classifier treats as a chat line is logged as INCOMING with a null source.
        // Anything else becomes SYSTEM with the source "system".
        val type = if (LocalChatMessageClassifier.isChatLike(plainText)) {
            ChatLogType.INCOMING
        } else {
            ChatLogType.SYSTEM
        }
        LocalChatHistory.record(
            ChatLogEntry(
                timestamp = timestamp,
                type = type,
                plainText = plainText,
                text = message.method_27661(),
                formattedText = message.string,
                source = if (type == ChatLogType.SYSTEM) "system" else null
            )
        )
    }

    /**
     * If limit exceeds the size, every entry is returned. A negative limit makes takeLast throw
     * IllegalArgumentException.
     */
    fun recentTimeline(limit: Int): List<ChatLogEntry> =
        LocalChatHistory.snapshot().takeLast(limit)

    fun timelineSnapshot(): List<ChatLogEntry> =
        LocalChatHistory.snapshot()

    fun timelineSize(): Int =
        LocalChatHistory.size()

    fun timelineVersion(): Long =
        LocalChatHistory.version()

    /**
     * toList returns a new list, so callers cannot change the deque.
     */
    fun outgoingHistory(): List<String> =
        outgoingHistory.toList()

    private fun pushOutgoingHistory(entry: String) {
        // Only a repeat of the newest entry is skipped. "hi", "hi" is stored once, but "hi", "yo",
        // "hi" is stored three times.
        if (outgoingHistory.lastOrNull() == entry) {
            return
        }

        // At 100 entries, the oldest one is evicted before the append, so the size stays at the
        // cap.
        if (outgoingHistory.size >= MAX_OUTGOING_HISTORY) {
            outgoingHistory.removeFirst()
        }

        outgoingHistory.addLast(entry)
    }

    // Prefixes the sender name unless the text already looks like a chat line
    private fun incomingPlainText(messageText: String, senderName: String?): String {
        if (messageText.isBlank() || senderName.isNullOrBlank() || LocalChatMessageClassifier.isChatLike(messageText)) {
            return messageText
        }

        // For example, the text "hello" from sender "abc" becomes "<abc> hello".
        return "<$senderName> $messageText"
    }
}
