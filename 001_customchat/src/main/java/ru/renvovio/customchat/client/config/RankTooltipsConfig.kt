package ru.renvovio.customchat.client.config

data class RankTooltipsConfig(
    var enabled: Boolean = false,
    var showOnGlyphs: Boolean = true,
    var showOnPlayerNames: Boolean = false,
    var doNotOverrideServerHover: Boolean = true,
    var debugRankTooltips: Boolean = false,
    var serverContexts: MutableMap<String, RankTooltipContextConfig> = linkedMapOf(),
) {
    /**
     * Trims context ids and drops blank ones; ids equal after trimming keep the later entry.
     */
    fun normalize() {
        // Always reset to true, regardless of the loaded or set value.
        doNotOverrideServerHover = true
        serverContexts = serverContexts.mapNotNull { (contextId, contextConfig) ->
            val sanitizedContextId = contextId.trim()
            if (sanitizedContextId.isBlank()) null else sanitizedContextId to contextConfig.normalized()
        }.toMap(linkedMapOf())
    }
}
