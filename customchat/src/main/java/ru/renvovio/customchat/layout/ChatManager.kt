package ru.renvovio.customchat.layout

import java.time.Duration
import java.time.Instant
import net.minecraft.class_2561

/**
 * The intake in front of ChatHistory: sent chat and commands and received chat and game messages
 * become history entries, and sent lines are kept for recall (the last 100, in memory).
 */
object ChatManager {
    private const val MAX_OUTGOING_HISTORY = 100
    private const val DUPLICATE_SCAN_ENTRIES = 64
    private val DEDUPE_WINDOW: Duration = Duration.ofSeconds(2)
    private val outgoing = ArrayDeque<String>()

    /** Sent lines, oldest first; commands keep their "/". */
    val outgoingHistory: List<String>
        get() = outgoing.toList()

    /** Changes whenever the history changes; compared as a version, not read as a time. */
    val lastUpdateMillis: Long
        get() = ChatHistory.getVersion()

    val messageCount: Int
        get() = ChatHistory.getEntryCount()

    /** The newest entries, oldest first. */
    fun getMessages(limit: Int): List<ChatLogEntry> = ChatHistory.getRecentEntries(limit)

    /** Sent chat is recorded as outgoing; ChatHistory drops it again when the server echoes it back. */
    @JvmStatic
    fun sendMessage(message: String) {
        val text = message.trim()
        if (text.isEmpty()) {
            return
        }
        recordOutgoing(text)
        record(MessageType.OUTGOING, text, class_2561.method_43470(text), LOCAL_PLAYER_SOURCE, Instant.now())
    }

    /** The command event's text has no leading slash; it is put back, as it was typed. */
    @JvmStatic
    fun sendCommand(command: String) {
        val text = command.trim()
        if (text.isEmpty()) {
            return
        }
        val fullCommand = "/$text"
        recordOutgoing(fullCommand)
        record(MessageType.OUTGOING, fullCommand, class_2561.method_43470(fullCommand), LOCAL_PLAYER_SOURCE, Instant.now())
    }

    /** Chat from a player: "<sender> text" unless the text already looks like a chat line. */
    @JvmStatic
    fun receiveIncoming(message: class_2561, senderName: String?, timestamp: Instant) {
        val text = message.string.trim()
        if (text.isEmpty()) {
            return
        }
        val plainText = if (senderName.isNullOrBlank() || ChatLineParser.isChatLine(text)) text else "<$senderName> $text"
        record(MessageType.INCOMING, plainText, message.method_27661(), senderName, timestamp)
    }

    /** A game message: chat-like lines count as incoming, the rest as system. */
    @JvmStatic
    fun receiveChat(message: class_2561) {
        val text = message.string.trim()
        if (text.isEmpty()) {
            return
        }
        val type = if (ChatLineParser.isChatLine(text)) MessageType.INCOMING else MessageType.SYSTEM
        record(type, text, message.method_27661(), if (type == MessageType.SYSTEM) SYSTEM_SOURCE else null, Instant.now())
    }

    /** Adds a sent line to the recall list; a repeat of the newest line is not added again. */
    fun recordOutgoing(line: String) {
        if (outgoing.lastOrNull() == line) {
            return
        }
        if (outgoing.size >= MAX_OUTGOING_HISTORY) {
            outgoing.removeFirst()
        }
        outgoing.addLast(line)
    }

    private fun record(type: MessageType, plainText: String, text: class_2561, source: String?, timestamp: Instant) {
        // The same line of the same type within the window is a duplicate and is dropped.
        val duplicate = ChatHistory.getRecentEntries(DUPLICATE_SCAN_ENTRIES).asReversed()
            .takeWhile { Duration.between(it.timestamp, timestamp).abs() <= DEDUPE_WINDOW }
            .any { it.type == type && it.plainText == plainText }
        if (!duplicate) {
            ChatHistory.recordMessage(ChatLogEntry(timestamp, type, plainText, text, text.string, source, null))
        }
    }

    private const val LOCAL_PLAYER_SOURCE = "local_player"
    private const val SYSTEM_SOURCE = "system"
}
