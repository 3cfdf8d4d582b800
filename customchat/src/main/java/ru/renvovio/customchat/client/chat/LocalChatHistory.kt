/*
 * Keeps an in-memory chat history for the current client context and appends each accepted entry
 * to log files on disk. Every public entry point runs initialize and ensureContextLoaded first.
 * Those calls pick a log directory from the client state. When that directory changes, they clear
 * the deque and may reload the tail of all.jsonl. New entries are sanitized, then passed to
 * pushVisibleEntry, which removes a matching outgoing echo, rejects near-duplicates and caps the
 * deque. The version counter rises on every change, so callers can compare version() values to
 * detect updates.
 */
package ru.renvovio.customchat.client.chat

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_310
import org.slf4j.LoggerFactory
import ru.renvovio.customchat.client.config.ConfigHolder

/**
 * None of the state below is synchronized; every method reads and mutates the same fields
 * directly.
 */
object LocalChatHistory {
    const val MAX_HISTORY_LIMIT = 10_000
    const val INVALID_HISTORY_LIMIT_FALLBACK = 1_000

    private val logger = LoggerFactory.getLogger("Custom Chat")
    private val gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()
    private val readableTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * The oldest entry sits at the front and the newest at the back, so all evictions use
     * removeFirst.
     */
    private val entries = ArrayDeque<ChatLogEntry>()
    private val logsRoot: Path = FabricLoader.getInstance()
        .configDir
        .resolve("custom-chat")
        .resolve("logs")
    /**
     * This flag only gates the one-time startup log line; context resolution still runs on every
     * public call.
     */
    private var initialized = false
    /**
     * A null value means no context is active; a different resolved path triggers a reload.
     */
    private var activeLogDirectory: Path? = null
    /**
     * This counter rises on each add, removal and clear, and is never reset.
     */
    private var version = 0L
    private const val MAX_MESSAGE_CHARS = 8_192
    private const val MAX_SOURCE_CHARS = 128
    private const val MAX_CONTEXT_NAME_CHARS = 80
    private const val READABLE_DIRECTORY = "readable"
    private const val GLOBAL_CONTEXT_NAME = "global"

    /**
     * The scans in hasRecentDuplicate and removeRecentOutgoingEcho stop at the first entry further
     * than this from the new one. For example, a gap of 1.5 s is still inside the window, while a
     * gap of 2.1 s ends the scan.
     */
    private val DEDUPE_WINDOW: Duration = Duration.ofSeconds(2)

    fun initialize() {
        if (initialized) return
        initialized = true
        logger.info("Initializing Custom Chat local history.")
        ensureContextLoaded()
    }

    /**
     * Text that is blank after sanitizing is dropped. Only entries that pushVisibleEntry actually
     * added reach disk, so rejected duplicates are never written.
     */
    fun record(entry: ChatLogEntry) {
        initialize()
        ensureContextLoaded()

        val sanitizedEntry = sanitizeEntry(entry)
        if (sanitizedEntry.plainText.isBlank()) return

        val added = pushVisibleEntry(sanitizedEntry)
        if (added && ConfigHolder.config.saveChatLogs) {
            writeEntry(sanitizedEntry)
        }
    }

    /**
     * Trimming here makes a lowered history limit take effect even when no new entry arrives. The
     * returned list is a separate copy of the deque.
     */
    fun snapshot(): List<ChatLogEntry> {
        initialize()
        ensureContextLoaded()
        trimToLimit()
        return entries.toList()
    }

    fun size(): Int {
        initialize()
        ensureContextLoaded()
        trimToLimit()
        return entries.size
    }

    fun version(): Long = version

    fun logsPath(): Path {
        initialize()
        ensureContextLoaded()
        return activeLogDirectory ?: globalLogDirectory()
    }

    fun currentContextId(): String {
        initialize()
        ensureContextLoaded()
        return activeLogDirectory?.fileName?.toString() ?: GLOBAL_CONTEXT_NAME
    }

    /**
     * When no directory resolves, the history is cleared only once, on the switch away from an
     * active context.
     */
    private fun ensureContextLoaded() {
        val targetDirectory = resolveLogDirectory()
        if (targetDirectory == null) {
            if (activeLogDirectory != null) {
                activeLogDirectory = null
                entries.clear()
                version++
                logger.info("Custom Chat local history context cleared; no active world or server.")
            }
            return
        }

        // Path equality means the same world or server keeps its in-memory history without
        // reloading.
        if (activeLogDirectory == targetDirectory) return

        activeLogDirectory = targetDirectory
        entries.clear()
        version++
        logger.info("Custom Chat local history logs path: {}", targetDirectory)

        // With loading disabled, each new context starts empty even though its log files remain on
        // disk.
        if (ConfigHolder.config.loadHistoryFromLogs) {
            loadFromLogs(targetDirectory)
        } else {
            logger.info("Custom Chat history loading from logs is disabled.")
        }
    }

    private fun loadFromLogs(directory: Path) {
        val allLog = directory.resolve("all.jsonl")
        if (!Files.exists(allLog)) {
            logger.info("Custom Chat history log not found at {}; starting with empty history.", allLog)
            return
        }

        var loaded = 0
        var skipped = 0
        // Only the last `limit` lines are read, and malformed or duplicate lines among them still
        // count. With a limit of 1000 and 10 bad lines, at most 990 entries load.
        val limit = ConfigHolder.config.clampedHistoryLimit()

        try {
            // Reloaded lines pass through the same echo and duplicate filtering as live entries.
            readLastLines(allLog, limit).forEach { line ->
                val entry = parseLogLine(line)
                if (entry == null) {
                    skipped++
                } else if (pushVisibleEntry(entry)) {
                    loaded++
                }
            }

            logger.info(
                "Loaded {} Custom Chat history messages from {}. Skipped {} malformed lines.",
                loaded,
                allLog,
                skipped
            )
        } catch (exception: Exception) {
            // Entries pushed before the failure stay in memory.
            logger.warn("Failed to load Custom Chat history from {}", allLog, exception)
        }
    }

    /**
     * Reads the whole file but keeps a sliding window of lines. For a five-line file a..e with
     * limit 3, it returns c, d, e.
     */
    private fun readLastLines(path: Path, limit: Int): List<String> {
        val boundedLines = ArrayDeque<String>()
        Files.newBufferedReader(path, StandardCharsets.UTF_8).useLines { lines ->
            lines.forEach { line ->
                if (boundedLines.size >= limit) {
                    boundedLines.removeFirst()
                }
                boundedLines.addLast(line)
            }
        }
        return boundedLines.toList()
    }

    /**
     * A loop is used instead of a single check so that a limit lowered since the last push evicts
     * several entries at once. With 1000 entries and a limit of 800, it removes 201 and then adds
     * one.
     */
    private fun pushEntry(entry: ChatLogEntry) {
        val limit = ConfigHolder.config.clampedHistoryLimit()
        while (entries.size >= limit) {
            entries.removeFirst()
        }
        entries.addLast(entry)
        version++
    }

    private fun pushVisibleEntry(entry: ChatLogEntry): Boolean {
        if (entry.type == ChatLogType.INCOMING) {
            removeRecentOutgoingEcho(entry)
        }

        // The duplicate check runs after echo removal, so a removed outgoing entry cannot block
        // its incoming copy.
        if (hasRecentDuplicate(entry)) return false

        pushEntry(entry)
        return true
    }

    /**
     * Walks from newest to oldest and matches on identical type and text. The absolute delta also
     * counts entries whose timestamps are later than the new one.
     */
    private fun hasRecentDuplicate(entry: ChatLogEntry): Boolean {
        for (index in entries.indices.reversed()) {
            val existing = entries.elementAt(index)
            val delta = Duration.between(existing.timestamp, entry.timestamp).abs()
            if (delta > DEDUPE_WINDOW) break
            if (existing.type == entry.type && existing.plainText == entry.plainText) return true
        }
        return false
    }

    // Drops a recently sent plain chat message once the server echoes it back as incoming chat.
    private fun removeRecentOutgoingEcho(incomingEntry: ChatLogEntry) {
        // The body extracted from the incoming line must equal the outgoing text exactly. Commands
        // starting with "/" are never removed, and at most the newest match is removed.
        val incomingBody = chatBody(incomingEntry.plainText)
        for (index in entries.indices.reversed()) {
            val existing = entries.elementAt(index)
            val delta = Duration.between(existing.timestamp, incomingEntry.timestamp).abs()
            if (delta > DEDUPE_WINDOW) break

            if (
                existing.type == ChatLogType.OUTGOING &&
                !existing.plainText.startsWith("/") &&
                existing.plainText == incomingBody
            ) {
                entries.removeAt(index)
                version++
                return
            }
        }
    }

    /**
     * Unlike pushEntry, this bumps version once per removed entry.
     */
    private fun trimToLimit() {
        val limit = ConfigHolder.config.clampedHistoryLimit()
        while (entries.size > limit) {
            entries.removeFirst()
            version++
        }
    }

    private fun writeEntry(entry: ChatLogEntry) {
        // With no active context, resolveLogDirectory returns null again here, so the write goes
        // to the global directory.
        val directory = activeLogDirectory ?: resolveLogDirectory() ?: globalLogDirectory()
        val storedEntry = StoredChatLogEntry(
            timestamp = entry.timestamp.toEpochMilli(),
            type = entry.type.name,
            message = entry.plainText,
            formattedText = entry.formattedText,
            source = entry.source
        )
        // HTML escaping is disabled, so characters such as < and & stay literal in the JSON line.
        // Gson's default settings omit null fields.
        val line = gson.toJson(storedEntry)

        try {
            // Each entry is written to four files. If one append throws, the remaining ones are
            // skipped, but earlier appends stay on disk.
            appendLogLine(directory.resolve("all.jsonl"), line)
            appendLogLine(directory.resolve(jsonlFileName(entry.type)), line)
            appendLogLine(directory.resolve(READABLE_DIRECTORY).resolve("all.log"), readableLine(entry))
            appendLogLine(directory.resolve(READABLE_DIRECTORY).resolve(readableFileName(entry.type)), readableLine(entry))
        } catch (exception: Exception) {
            logger.warn("Failed to write Custom Chat history log in {}", directory, exception)
        }
    }

    private fun appendLogLine(path: Path, line: String) {
        // This runs on every append and does nothing once the directories exist.
        Files.createDirectories(path.parent)
        Files.writeString(
            path,
            line + System.lineSeparator(),
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
            StandardOpenOption.WRITE
        )
    }

    /**
     * Any problem yields null, which makes loadFromLogs count the line as skipped. That includes
     * an unknown type name, since valueOf's exception is caught by runCatching.
     */
    private fun parseLogLine(line: String): ChatLogEntry? {
        if (line.isBlank()) return null

        return runCatching {
            val json = JsonParser.parseString(line)
            if (!json.isJsonObject) return null

            val obj = json.asJsonObject
            val timestampMillis = obj.longOrNull("timestamp") ?: return null
            val timestamp = Instant.ofEpochMilli(timestampMillis)
            val storedType = obj.stringOrNull("type") ?: return null
            val type = ChatLogType.valueOf(storedType.uppercase(Locale.ROOT))
            // Accepts "plainText" as an alternative key when "message" is absent.
            val message = obj.stringOrNull("message") ?: obj.stringOrNull("plainText") ?: return null
            // Only commands are restored from outgoing entries; plain chat comes back as incoming.
            if (type == ChatLogType.OUTGOING && !message.startsWith("/")) return null
            // SYSTEM lines that the classifier marks as chat-like are reloaded as INCOMING.
            val resolvedType = if (type == ChatLogType.SYSTEM && LocalChatMessageClassifier.isChatLike(message)) {
                ChatLogType.INCOMING
            } else {
                type
            }

            sanitizeEntry(
                ChatLogEntry(
                    timestamp = timestamp,
                    type = resolvedType,
                    plainText = message,
                    formattedText = obj.stringOrNull("formattedText"),
                    source = obj.stringOrNull("source")
                )
            )
        }.getOrNull()
    }

    /**
     * NUL characters are removed before truncation. A 9000-character message keeps its first 8192
     * characters.
     */
    private fun sanitizeEntry(entry: ChatLogEntry): ChatLogEntry {
        return entry.copy(
            plainText = sanitizeText(entry.plainText, MAX_MESSAGE_CHARS),
            formattedText = entry.formattedText?.let { sanitizeText(it, MAX_MESSAGE_CHARS) },
            source = entry.source?.let { sanitizeText(it, MAX_SOURCE_CHARS) }
        )
    }

    private fun sanitizeText(value: String, limit: Int): String {
        return value
            .replace("\u0000", "")
            .take(limit)
    }

    private fun chatBody(message: String): String {
        return LocalChatMessageClassifier.chatBody(message)
    }

    /**
     * Returns null for a missing field, a JSON null, or a value Gson cannot convert to a string.
     */
    private fun JsonObject.stringOrNull(name: String): String? {
        val element = get(name) ?: return null
        if (element.isJsonNull) return null
        return runCatching { element.asString }.getOrNull()
    }

    /**
     * A "timestamp" such as "abc" fails conversion and yields null, so that line is skipped.
     */
    private fun JsonObject.longOrNull(name: String): Long? {
        val element = get(name) ?: return null
        if (element.isJsonNull) return null
        return runCatching { element.asLong }.getOrNull()
    }

    private fun jsonlFileName(type: ChatLogType): String {
        return when (type) {
            ChatLogType.INCOMING -> "incoming.jsonl"
            ChatLogType.OUTGOING -> "outgoing.jsonl"
            ChatLogType.SYSTEM -> "system.jsonl"
        }
    }

    private fun readableFileName(type: ChatLogType): String {
        return when (type) {
            ChatLogType.INCOMING -> "chat.log"
            ChatLogType.OUTGOING -> "commands.log"
            ChatLogType.SYSTEM -> "system.log"
        }
    }

    private fun readableLine(entry: ChatLogEntry): String {
        // Uses the machine's default time zone, so readable logs show local time while the JSON
        // lines keep epoch milliseconds.
        val timestamp = readableTimestampFormatter.format(entry.timestamp.atZone(ZoneId.systemDefault()))
        val type = when (entry.type) {
            ChatLogType.INCOMING -> "CHAT"
            ChatLogType.OUTGOING -> "COMMAND"
            ChatLogType.SYSTEM -> "SYSTEM"
        }
        return "[$timestamp] [$type] ${entry.plainText}"
    }

    /**
     * Checks in order. A non-blank serverName gives server_<name>. When method_1542 or method_1496
     * is true, a non-blank worldName gives singleplayer_<name>. Otherwise, a non-null field_1687
     * or field_1724 gives the global directory, and anything else gives null.
     */
    private fun resolveLogDirectory(): Path? {
        val client = class_310.method_1551()
        val serverName = client.method_1558()?.field_3761?.trim()
        if (!serverName.isNullOrBlank()) {
            return logsRoot.resolve("server_${sanitizeContextName(serverName)}")
        }

        if (client.method_1542() || client.method_1496()) {
            val worldName = client.method_1576()?.method_27728()?.method_150()?.trim()
            if (!worldName.isNullOrBlank()) {
                return logsRoot.resolve("singleplayer_${sanitizeContextName(worldName)}")
            }

            if (client.field_1687 != null || client.field_1724 != null) {
                return globalLogDirectory()
            }
        }

        if (client.field_1687 != null || client.field_1724 != null) {
            return globalLogDirectory()
        }

        return null
    }

    private fun globalLogDirectory(): Path = logsRoot.resolve(GLOBAL_CONTEXT_NAME)

    /**
     * Runs of any character outside a-z and 0-9, including non-Latin letters, become one
     * underscore. "My Server!" becomes "my_server", and "A.B" and "a b" share "a_b". A name made
     * only of symbols becomes "unknown".
     */
    private fun sanitizeContextName(value: String): String {
        return value
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .take(MAX_CONTEXT_NAME_CHARS)
            .ifBlank { "unknown" }
    }

    /**
     * The property names become the JSON keys that parseLogLine reads back.
     */
    private data class StoredChatLogEntry(
        val timestamp: Long,
        val type: String,
        val message: String,
        val formattedText: String?,
        val source: String?
    )
}
