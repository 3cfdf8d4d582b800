/*
 * Holds two ordered maps of rank names, one keyed by glyph and one by nickname color, and serves
 * them through the RankConfig interface. normalized() cleans both maps and returns the same
 * instance. The config counts as active only while at least one map has an entry.
 */
package ru.renvovio.customchat.client.config

data class RankTooltipContextConfig(
    var glyphTooltips: MutableMap<String, String> = linkedMapOf(),
    var nicknameColorTooltips: MutableMap<String, String> = linkedMapOf()
) : RankConfig {
    fun normalized(): RankTooltipContextConfig {
        glyphTooltips = glyphTooltips
            .mapNotNull { (key, value) ->
                val normalizedKey = key.replace("\u0000", "")
                val sanitizedValue = sanitizeRankName(value)
                if (normalizedKey.isBlank() || sanitizedValue.isBlank()) null else normalizedKey to sanitizedValue
            }
            .toMap(linkedMapOf())
        // Color keys are cleaned by RankTooltipsConfigManager.normalizeColorKey. A null result
        // drops the entry, as does a blank rank name.
        nicknameColorTooltips = nicknameColorTooltips
            .mapNotNull { (key, value) ->
                val normalizedKey = RankTooltipsConfigManager.normalizeColorKey(key)
                val sanitizedValue = sanitizeRankName(value)
                if (normalizedKey == null || sanitizedValue.isBlank()) null else normalizedKey to sanitizedValue
            }
            .toMap(linkedMapOf())
        return this
    }

    fun hasAnyMappings(): Boolean = glyphTooltips.isNotEmpty() || nicknameColorTooltips.isNotEmpty()

    override fun isActive() = hasAnyMappings()
    override fun glyphRanks(): Map<String, String> = glyphTooltips
    override fun nicknameRanks(): Map<String, String> = nicknameColorTooltips

    /**
     * Removes NULs, then trims, then keeps the first 128 characters. Because take runs after trim,
     * a cut name can still end in spaces that sat inside those 128 characters.
     */
    private fun sanitizeRankName(value: String): String = value
        .replace("\u0000", "")
        .trim()
        .take(MAX_RANK_NAME_CHARS)

    private companion object {
        const val MAX_RANK_NAME_CHARS = 128
    }
}
