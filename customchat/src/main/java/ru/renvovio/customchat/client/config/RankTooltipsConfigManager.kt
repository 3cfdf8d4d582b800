/*
 * Keeps one RankTooltipsConfig in memory and syncs it with a JSON file in the Fabric config
 * directory. load parses each field leniently and falls back to defaults on any failure, leaving
 * the file as it is. save first takes the server contexts from disk in place of the in-memory
 * ones, normalizes, then writes through a temp file and a move. Both load and save bump a version
 * counter that callers compare to know when cached decorations are stale. initialize must run
 * before the config is read, or callers see plain defaults.
 */
package ru.renvovio.customchat.client.config

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Locale
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory

/**
 * The one rank-tooltip store, config/custom-chat/rank-tooltips.json.
 */
object RankTooltipsConfigManager {
    private val logger = LoggerFactory.getLogger("Custom Chat")
    private val gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
    private val configDirectory: Path = FabricLoader.getInstance().configDir.resolve("custom-chat")
    val configPath: Path = configDirectory.resolve("rank-tooltips.json")
    const val GLOBAL_CONTEXT_ID = "global"
    /**
     * Replaced as a whole on each load, so a reference kept from before a load goes stale.
     */
    var config: RankTooltipsConfig = RankTooltipsConfig()
        private set

    /** Changes whenever the rank config is loaded or saved, so cached decorations can be redone. */
    private var version = 0L

    fun rankTooltipsVersion(): Long = version

    @JvmStatic
    fun options(): ConfigOptions = config

    /** The rank config of a context, falling back to "global". */
    @JvmStatic
    fun rankConfig(context: String): RankConfig? = contextConfig(context)

    /**
     * The file is written only when it is missing, so a malformed file on disk stays unchanged and
     * is not overwritten with defaults here.
     */
    fun initialize() {
        load()
        if (!Files.exists(configPath)) {
            save()
        }
    }

    fun load() {
        config = if (!Files.exists(configPath)) {
            RankTooltipsConfig()
        } else {
            try {
                Files.newBufferedReader(configPath, StandardCharsets.UTF_8).use { reader ->
                    val json = JsonParser.parseReader(reader)
                    // The thrown IllegalStateException goes to the catch below, so a top-level
                    // array or primitive gives defaults.
                    check(json.isJsonObject) { "Expected a JSON object" }
                    parseConfig(json.asJsonObject).also { loadedConfig -> loadedConfig.normalize() }
                }
            } catch (exception: Exception) {
                logger.warn(
                    "Failed to load Custom Chat rank tooltips config from {}. Using defaults; existing file was left untouched.",
                    configPath,
                    exception,
                )
                RankTooltipsConfig()
            }
        }
        // Bumped even when loading failed, since config was still replaced.
        version++
    }

    fun save() {
        // Server contexts currently on disk take precedence over the in-memory ones
        readServerContextsFromDisk()?.let { latestServerContexts ->
            config.serverContexts = latestServerContexts
        }
        // Runs after the disk merge, so contexts taken from the file also get trimmed ids.
        config.normalize()
        // Bumped before writing, so a failed write still marks caches stale.
        version++
        val tempPath = configPath.resolveSibling("${configPath.fileName}.tmp")
        try {
            Files.createDirectories(configPath.parent)
            Files.newBufferedWriter(
                tempPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            ).use { writer -> gson.toJson(config, writer) }
            try {
                Files.move(
                    tempPath,
                    configPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Without atomic support a reader may briefly see a half-replaced file.
                Files.move(tempPath, configPath, StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (exception: Exception) {
            // Cleans up the temp file; a failure there is ignored so the original error is the one
            // logged.
            runCatching { Files.deleteIfExists(tempPath) }
            logger.warn("Failed to save Custom Chat rank tooltips config to {}", configPath, exception)
        }
    }

    /**
     * Returns null only when the file is missing, unreadable or not an object, and then the
     * in-memory contexts are kept. A readable object without contexts gives an empty map, which
     * replaces them.
     */
    private fun readServerContextsFromDisk(): MutableMap<String, RankTooltipContextConfig>? {
        if (!Files.exists(configPath)) {
            return null
        }
        return try {
            Files.newBufferedReader(configPath, StandardCharsets.UTF_8).use { reader ->
                val json = JsonParser.parseReader(reader)
                if (json.isJsonObject) parseServerContexts(json.asJsonObject) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Exact id first, then "global"; the key is not trimmed, so "eu" matches a stored "eu" but "
     * eu" falls back to global.
     */
    fun contextConfig(contextId: String): RankTooltipContextConfig? = config.serverContexts[contextId] ?: config.serverContexts[GLOBAL_CONTEXT_ID]

    /**
     * For example " #ff8800 " gives "#FF8800", while "fff" or "#12345G" give null.
     */
    fun normalizeColorKey(value: String): String? {
        val hex = value.trim().removePrefix("#")
        if (hex.length != 6 || !hex.all(::isHexDigit)) return null
        return "#${hex.uppercase(Locale.ROOT)}"
    }

    /**
     * Each field falls back to its default on its own, so one bad value does not discard the rest.
     */
    private fun parseConfig(json: JsonObject): RankTooltipsConfig {
        val defaults = RankTooltipsConfig()
        return RankTooltipsConfig(
            booleanOrDefault(json, "enabled", defaults.enabled),
            booleanOrDefault(json, "showOnGlyphs", defaults.showOnGlyphs),
            booleanOrDefault(json, "showOnPlayerNames", defaults.showOnPlayerNames),
            booleanOrDefault(json, "doNotOverrideServerHover", defaults.doNotOverrideServerHover),
            booleanOrDefault(json, "debugRankTooltips", defaults.debugRankTooltips),
            parseServerContexts(json),
        )
    }

    private fun parseServerContexts(json: JsonObject): MutableMap<String, RankTooltipContextConfig> {
        val contexts = linkedMapOf<String, RankTooltipContextConfig>()
        json.get("serverContexts")?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.entrySet()?.forEach { (contextId, contextElement) ->
            if (contextElement.isJsonObject) {
                contexts[contextId] = parseContextConfig(contextElement.asJsonObject)
            }
        }
        // A top-level "global" object is used only when serverContexts has no "global" entry,
        // which takes precedence.
        json.get(GLOBAL_CONTEXT_ID)?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            ?.takeIf { !contexts.containsKey(GLOBAL_CONTEXT_ID) }
            ?.let { globalElement -> contexts[GLOBAL_CONTEXT_ID] = parseContextConfig(globalElement) }
        return contexts
    }

    private fun parseContextConfig(json: JsonObject) = RankTooltipContextConfig(
        stringMapOrEmpty(json, "glyphTooltips"),
        stringMapOrEmpty(json, "nicknameColorTooltips"),
    )

    /**
     * A non-object gives an empty map with a warning. Null values are skipped, and values Gson
     * cannot return as a string are dropped silently, while numbers and booleans keep their text
     * form.
     */
    private fun stringMapOrEmpty(json: JsonObject, name: String): MutableMap<String, String> {
        val element = json.get(name) ?: return linkedMapOf()
        if (!element.isJsonObject) {
            logger.warn("Invalid Custom Chat rank tooltips map '{}'; using an empty map.", name)
            return linkedMapOf()
        }

        val values = linkedMapOf<String, String>()
        element.asJsonObject.entrySet().forEach { (key, value) -> 
            if (!value.isJsonNull) {
                runCatching(value::getAsString).getOrNull()?.let { raw ->
                    values[key] = raw
                }
            }
        }
        return values
    }

    private fun booleanOrDefault(json: JsonObject, name: String, defaultValue: Boolean): Boolean {
        val element = json.get(name) ?: return defaultValue
        return if (element.isJsonNull) {
            defaultValue
        } else {
            // For a JSON string Gson parses the text, so "true" gives true but "yes" gives false
            // rather than the default. Only objects and arrays that cannot convert reach the
            // warning.
            runCatching(element::getAsBoolean).getOrElse {
                logger.warn("Invalid Custom Chat rank tooltips config value '{}'; using default {}", name, defaultValue)
                defaultValue
            }
        }
    }

    /**
     * Only ASCII hex digits count, unlike Char.isDigit, which also accepts other scripts.
     */
    private fun isHexDigit(char: Char): Boolean = char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F'
}
