package ru.renvovio.customchat.client.config

/**
 * The rank-tooltip switches as RankTooltips reads them.
 */
interface ConfigOptions {
    fun isEnabled(): Boolean
    fun isGlyphTooltipEnabled(): Boolean
    fun isNicknameTooltipEnabled(): Boolean
    fun isDebugLogging(): Boolean
}
