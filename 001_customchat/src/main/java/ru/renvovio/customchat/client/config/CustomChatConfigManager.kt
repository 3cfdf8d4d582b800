package ru.renvovio.customchat.client.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory

object CustomChatConfigManager {

    private val logger = LoggerFactory.getLogger("Custom Chat")

    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    private val configDirectory: Path = FabricLoader.getInstance()
        .configDir
        .resolve("custom-chat")

    private val configPath: Path = configDirectory
        .resolve("custom-chat.json")

    private val legacyConfigPath: Path = FabricLoader.getInstance()
        .configDir
        .resolve("custom-chat.json")

    var config: CustomChatConfig = CustomChatConfig()
        private set

    fun initialize() {
        load()
    }

    fun load() {
        // The file in the custom-chat folder wins over the legacy top-level file. A legacy file is
        // only read, and save() writes the folder path, so the old file is never moved or deleted.
        val pathToLoad = when {
            Files.exists(configPath) -> configPath
            Files.exists(legacyConfigPath) -> {
                logger.info(
                    "Loading legacy Custom Chat config from {}; future saves will use {}.",
                    legacyConfigPath,
                    configPath
                )
                legacyConfigPath
            }
            else -> null
        }

        // When loading fails, defaults replace the whole config and the file on disk is left
        // alone. A later save() still writes these defaults over it.
        config = if (pathToLoad == null) {
            CustomChatConfig()
        } else {
            try {
                Files.newBufferedReader(pathToLoad, StandardCharsets.UTF_8).use { reader ->
                    val json = JsonParser.parseReader(reader)

                    // A top-level array or primitive fails here and falls into the catch below,
                    // giving defaults.
                    check(json.isJsonObject) { "Expected a JSON object" }

                    // Loaded values pass through normalize() before being assigned, the same as in
                    // save().
                    parseConfig(json.asJsonObject)
                }.also { it.normalize() }
            } catch (exception: Exception) {
                logger.warn(
                    "Failed to load Custom Chat config from {}. Using defaults; existing file was left untouched.",
                    pathToLoad,
                    exception
                )

                CustomChatConfig()
            }
        }
    }

    fun save() {
        // Normalize first so the written file matches the in-memory values.
        config.normalize()

        // The temp file sits beside the target, e.g. custom-chat.json.tmp, so the move below stays
        // within one directory.
        val tempPath = configPath.resolveSibling("${configPath.fileName}.tmp")

        try {
            // The folder may not exist yet on first save or when only the legacy file was present.
            Files.createDirectories(configPath.parent)

            // TRUNCATE_EXISTING clears any leftover temp file from an earlier interrupted save.
            Files.newBufferedWriter(
                tempPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            ).use { writer ->
                gson.toJson(config, writer)
            }

            try {
                // An atomic replace means a reader sees either the old file or the complete new
                // one, never a partial write.
                Files.move(
                    tempPath,
                    configPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (exception: AtomicMoveNotSupportedException) {
                // Some file systems reject atomic moves, so this falls back to a plain replacing
                // move.
                Files.move(
                    tempPath,
                    configPath,
                    StandardCopyOption.REPLACE_EXISTING
                )
            }
        } catch (exception: Exception) {
            // Cleanup is best effort, so a failed delete cannot hide the exception logged below.
            runCatching {
                Files.deleteIfExists(tempPath)
            }

            logger.warn(
                "Failed to save Custom Chat config to {}",
                configPath,
                exception
            )
        }
    }

    /**
     * Each key is read on its own, so one bad value does not discard the others. Unknown keys are
     * ignored.
     */
    private fun parseConfig(json: JsonObject): CustomChatConfig {
        val defaults = CustomChatConfig()

        return CustomChatConfig(
            showTimestamps = booleanOrDefault(
                json = json,
                name = "showTimestamps",
                defaultValue = defaults.showTimestamps
            ),

            showHelpText = booleanOrDefault(
                json = json,
                name = "showHelpText",
                defaultValue = defaults.showHelpText
            ),

            backgroundOpacity = doubleOrDefault(
                json = json,
                name = "backgroundOpacity",
                defaultValue = defaults.backgroundOpacity
            ),

            compactMode = booleanOrDefault(
                json = json,
                name = "compactMode",
                defaultValue = defaults.compactMode
            ),

            localHighlighting = booleanOrDefault(
                json = json,
                name = "localHighlighting",
                defaultValue = defaults.localHighlighting
            ),

            historyLimit = intOrDefault(
                json = json,
                name = "historyLimit",
                defaultValue = defaults.historyLimit
            ),

            saveChatLogs = booleanOrDefault(
                json = json,
                name = "saveChatLogs",
                defaultValue = defaults.saveChatLogs
            ),

            loadHistoryFromLogs = booleanOrDefault(
                json = json,
                name = "loadHistoryFromLogs",
                defaultValue = defaults.loadHistoryFromLogs
            ),

            separateChatLogs = booleanOrDefault(
                json = json,
                name = "separateChatLogs",
                defaultValue = defaults.separateChatLogs
            ),

            showHistoryInCustomChat = booleanOrDefault(
                json = json,
                name = "showHistoryInCustomChat",
                defaultValue = defaults.showHistoryInCustomChat
            ),

            debugHistoryClickStyles = booleanOrDefault(
                json = json,
                name = "debugHistoryClickStyles",
                defaultValue = defaults.debugHistoryClickStyles
            ),

            enableNicknameWhisperSuggestions = booleanOrDefault(
                json = json,
                name = "enableNicknameWhisperSuggestions",
                defaultValue = defaults.enableNicknameWhisperSuggestions
            ),

            whisperCommandTemplate = stringOrDefault(
                json = json,
                name = "whisperCommandTemplate",
                defaultValue = defaults.whisperCommandTemplate
            )
        )
    }

    private fun booleanOrDefault(
        json: JsonObject,
        name: String,
        defaultValue: Boolean
    ): Boolean {
        // A missing key or a JSON null falls back silently. Only a value that cannot be converted
        // logs a warning.
        val element = json.get(name) ?: return defaultValue

        if (element.isJsonNull) {
            return defaultValue
        }

        return runCatching {
            // Gson converts a string through parseBoolean, so "yes" becomes false without a
            // warning. Arrays and objects throw.
            element.asBoolean
        }.getOrElse {
            logger.warn(
                "Invalid Custom Chat config value '{}'; using default {}",
                name,
                defaultValue
            )

            defaultValue
        }
    }

    private fun doubleOrDefault(
        json: JsonObject,
        name: String,
        defaultValue: Double
    ): Double {
        val element = json.get(name) ?: return defaultValue

        if (element.isJsonNull) {
            return defaultValue
        }

        return runCatching {
            element.asDouble
        }.getOrElse {
            logger.warn(
                "Invalid Custom Chat config value '{}'; using default {}",
                name,
                defaultValue
            )

            defaultValue
        }
    }

    private fun intOrDefault(
        json: JsonObject,
        name: String,
        defaultValue: Int
    ): Int {
        val element = json.get(name) ?: return defaultValue

        if (element.isJsonNull) {
            return defaultValue
        }

        return runCatching {
            // A number is narrowed with intValue, so 3.7 becomes 3. A numeric string such as "12"
            // also parses.
            element.asInt
        }.getOrElse {
            logger.warn(
                "Invalid Custom Chat config value '{}'; using default {}",
                name,
                defaultValue
            )

            defaultValue
        }
    }

    private fun stringOrDefault(
        json: JsonObject,
        name: String,
        defaultValue: String
    ): String {
        val element = json.get(name) ?: return defaultValue

        if (element.isJsonNull) {
            return defaultValue
        }

        return runCatching {
            // A number or boolean yields its text, e.g. 5 becomes "5". Only arrays and objects
            // throw.
            element.asString
        }.getOrElse {
            logger.warn(
                "Invalid Custom Chat config value '{}'; using default {}",
                name,
                defaultValue
            )

            defaultValue
        }
    }
}
