package ru.renvovio.customchat.client.config

/**
 * One context's rank mappings as RankTooltips reads them: glyph to rank, and "#RRGGBB" to rank.
 */
interface RankConfig {
    fun isActive(): Boolean
    fun glyphRanks(): Map<String, String>
    fun nicknameRanks(): Map<String, String>
}
