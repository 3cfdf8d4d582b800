/*
 * Holds the rank-tooltip switches and the per-context tooltip maps stored as JSON, and serves them
 * through ConfigOptions. The rankTooltips* aliases share the same backing fields, and normalize
 * cleans the data.
 */
package ru.renvovio.customchat.client.config

data class RankTooltipsConfig(
    var enabled: Boolean = false,
    var showOnGlyphs: Boolean = true,
    var showOnPlayerNames: Boolean = false,
    var doNotOverrideServerHover: Boolean = true,
    var debugRankTooltips: Boolean = false,
    var serverContexts: MutableMap<String, RankTooltipContextConfig> = linkedMapOf(),
) : ConfigOptions {
    // The names the built-in settings screen edits; the JSON keys stay the ones above.
    var rankTooltipsEnabled: Boolean get() = enabled; set(value) { enabled = value }
    var rankTooltipsOnGlyphs: Boolean get() = showOnGlyphs; set(value) { showOnGlyphs = value }
    var rankTooltipsOnPlayerNames: Boolean get() = showOnPlayerNames; set(value) { showOnPlayerNames = value }
    var rankTooltipsDebug: Boolean get() = debugRankTooltips; set(value) { debugRankTooltips = value }

    override fun isEnabled() = enabled
    override fun isGlyphTooltipEnabled() = showOnGlyphs
    override fun isNicknameTooltipEnabled() = showOnPlayerNames
    override fun isDebugLogging() = debugRankTooltips

    /**
     * Forces doNotOverrideServerHover to true and rebuilds the context map in its original order
     * with trimmed ids, dropping blank ones. If two ids trim to the same text, such as " eu" and
     * "eu", the later one wins.
     */
    fun normalize() {
        doNotOverrideServerHover = true
        serverContexts = serverContexts.mapNotNull { (contextId, contextConfig) ->
            val sanitizedContextId = contextId.trim()
            if (sanitizedContextId.isBlank()) null else sanitizedContextId to contextConfig.normalized()
        }.toMap(linkedMapOf())
    }
}
