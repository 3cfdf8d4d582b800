/*
 * Reads chat log text files kept per context under the config directory's custom-chat/logs folder.
 * contexts() lists each subdirectory there as a LogContext sorted by name; load() takes one of
 * them plus a ReadableLogType, resolves readable/<fileName> inside it, and returns the file's last
 * lines in a ReadableLogLoadResult. Its status tells the caller why the lines may be empty, and
 * read or listing failures are logged and turned into such results instead of being thrown.
 */
package ru.renvovio.customchat.client.chat

import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

object ReadableChatLogs {
    const val DEFAULT_LOADED_LINE_LIMIT: Int = 2_000

    private const val MAX_LINE_CHARS: Int = 4_096

    private const val READABLE_DIRECTORY: String = "readable"

    private val logger = LoggerFactory.getLogger("Custom Chat")

    private val logsRoot: Path = FabricLoader.getInstance()
        .configDir
        .resolve("custom-chat")
        .resolve("logs")

    fun rootPath(): Path =
        logsRoot

    /**
     * Gives an empty list when the root is missing or listing throws; only subdirectories become
     * contexts, so plain files in the root are ignored.
     */
    fun contexts(): List<LogContext> {
        if (!Files.isDirectory(logsRoot)) {
            return emptyList()
        }

        return try {
            // use closes the directory stream that Files.list holds open.
            Files.list(logsRoot).use { paths ->
                paths
                    .filter(Files::isDirectory)
                    .map { path -> LogContext(path.fileName.toString(), path) }
                    .sorted(compareBy(LogContext::name))
                    .toList()
            }
        } catch (exception: Exception) {
            logger.warn("Failed to list Custom Chat readable log contexts in {}", logsRoot, exception)
            emptyList()
        }
    }

    fun load(
        context: LogContext?,
        type: ReadableLogType,
        lineLimit: Int = DEFAULT_LOADED_LINE_LIMIT
    ): ReadableLogLoadResult {
        if (context == null) {
            return ReadableLogLoadResult(
                status = ReadableLogLoadStatus.NO_CONTEXTS,
                path = null,
                lines = emptyList()
            )
        }

        val path = context.path.resolve(READABLE_DIRECTORY).resolve(type.fileName)
        if (!Files.exists(path)) {
            return ReadableLogLoadResult(
                status = ReadableLogLoadStatus.NOT_FOUND,
                path = path,
                lines = emptyList()
            )
        }

        return try {
            // The limit is clamped to 1..2000, so 0 reads one line and 5000 reads 2000; a file
            // with no lines gives EMPTY.
            val lines = readLastLines(path, lineLimit.coerceIn(1, DEFAULT_LOADED_LINE_LIMIT))
            ReadableLogLoadResult(
                status = if (lines.isEmpty()) ReadableLogLoadStatus.EMPTY else ReadableLogLoadStatus.LOADED,
                path = path,
                lines = lines
            )
        } catch (exception: Exception) {
            logger.warn("Failed to read Custom Chat readable log {}", path, exception)
            ReadableLogLoadResult(
                status = ReadableLogLoadStatus.READ_ERROR,
                path = path,
                lines = emptyList()
            )
        }
    }

    /**
     * Reads the whole file but keeps a sliding window: at limit size the oldest line is dropped
     * before each append, so limit 3 over lines a to e leaves c, d, e.
     */
    private fun readLastLines(path: Path, limit: Int): List<String> {
        val lines = ArrayDeque<String>()
        Files.newBufferedReader(path, StandardCharsets.UTF_8).useLines { values ->
            values.forEach { line ->
                if (lines.size >= limit) {
                    lines.removeFirst()
                }
                lines.addLast(line.sanitizeLine())
            }
        }
        return lines.toList()
    }

    /**
     * Strips NUL characters first, then cuts each line to 4096 characters.
     */
    private fun String.sanitizeLine(): String =
        replace("\u0000", "").take(MAX_LINE_CHARS)

    data class LogContext(val name: String, val path: Path)

    data class ReadableLogLoadResult(
        val status: ReadableLogLoadStatus,
        val path: Path?,
        val lines: List<String>
    )
}
