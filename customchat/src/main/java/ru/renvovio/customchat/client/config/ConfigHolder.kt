package ru.renvovio.customchat.client.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Modifier
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory
import ru.renvovio.customchat.layout.TwitchSettings

/**
 * The one settings store: ChatSettings in config/custom-chat/custom-chat.json. Java reads it through
 * get/current/settings and the Twitch holders, Kotlin through config.
 */
object ConfigHolder {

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

    var config: ChatSettings = ChatSettings()
        private set

    /** A copy of the client Twitch settings, read off the client thread; load() and save() refresh it. */
    private var sharedTwitchSettings: TwitchSettings = TwitchSettings()

    class Holder(private val source: () -> TwitchSettings) {
        fun settings(): TwitchSettings = source()
    }

    @JvmStatic
    fun get(): ChatSettings = config

    @JvmStatic
    fun current(): ChatSettings = config

    @JvmStatic
    fun settings(): ChatSettings = config

    @JvmStatic
    fun clientHolder(): Holder = Holder { config.twitchHud }

    @JvmStatic
    fun sharedHolder(): Holder = Holder { sharedTwitchSettings }

    /**
     * Callers edit the client Twitch settings first, so this saves them, which copies them to the
     * shared settings; the file is not read back over those edits.
     */
    @JvmStatic
    fun reload() {
        save()
    }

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
            ChatSettings()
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
                }.also { it.sanitize() }
            } catch (exception: Exception) {
                logger.warn(
                    "Failed to load Custom Chat config from {}. Using defaults; existing file was left untouched.",
                    pathToLoad,
                    exception
                )

                ChatSettings()
            }
        }
        sharedTwitchSettings = config.copy().twitchHud
    }

    fun save() {
        // Sanitize first so the written file matches the in-memory values, which the shared
        // Twitch settings then copy.
        config.sanitize()
        sharedTwitchSettings = config.copy().twitchHud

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
     * Each key is read on its own into the public field of the same name, so one bad value does
     * not discard the others. Unknown keys are ignored, and a missing key or a JSON null keeps the
     * default.
     */
    private fun parseConfig(json: JsonObject): ChatSettings {
        val settings = ChatSettings()
        for ((name, element) in json.entrySet()) {
            val field = ChatSettings::class.java.fields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }
            if (field == null || element.isJsonNull) {
                continue
            }
            runCatching {
                field.set(settings, gson.fromJson(element, field.genericType))
            }.onFailure {
                logger.warn(
                    "Invalid Custom Chat config value '{}'; using default {}",
                    name,
                    field.get(settings)
                )
            }
        }
        return settings
    }
}
