/*
 * Holds the client chat settings as mutable properties with defaults, and keeps them in range
 * through companion sanitizers. normalize rewrites the stored fields in place, while
 * safeHistoryLimit sanitizes only on read.
 */
package ru.renvovio.customchat.client.config

data class CustomChatConfig(
    var showTimestamps: Boolean = true,
    var showHelpText: Boolean = true,
    var backgroundOpacity: Double = 0.72,
    var compactMode: Boolean = false,
    var localHighlighting: Boolean = true,
    var historyLimit: Int = DEFAULT_HISTORY_LIMIT,
    var saveChatLogs: Boolean = true,
    var loadHistoryFromLogs: Boolean = true,
    var separateChatLogs: Boolean = true,
    var showHistoryInCustomChat: Boolean = true,
    var debugHistoryClickStyles: Boolean = false,
    var enableNicknameWhisperSuggestions: Boolean = false,
    var whisperCommandTemplate: String = DEFAULT_WHISPER_COMMAND_TEMPLATE
) {
    /**
     * Reading never changes historyLimit, so a stored 0 reads as 1000 here until normalize runs.
     */
    val safeHistoryLimit: Int
        get() = sanitizeHistoryLimit(historyLimit)

    fun normalize() {
        backgroundOpacity = sanitizeBackgroundOpacity(backgroundOpacity)
        historyLimit = sanitizeHistoryLimit(historyLimit)
        whisperCommandTemplate = sanitizeWhisperCommandTemplate(whisperCommandTemplate)
    }

    companion object {
        const val DEFAULT_HISTORY_LIMIT = 10_000
        const val MIN_HISTORY_LIMIT = 1
        const val MAX_HISTORY_LIMIT = 10_000
        const val DEFAULT_WHISPER_COMMAND_TEMPLATE = "/msg %player% "

        // Values below the minimum fall back to 1000, values above the maximum are clamped.
        fun sanitizeHistoryLimit(value: Int): Int = when {
            value < MIN_HISTORY_LIMIT -> 1000
            value > MAX_HISTORY_LIMIT -> MAX_HISTORY_LIMIT
            else -> value
        }

        fun sanitizeBackgroundOpacity(value: Double): Double =
            if (value.isFinite()) value.coerceIn(0.15, 0.90) else 0.72

        fun sanitizeWhisperCommandTemplate(value: String): String {
            // NUL characters are removed before the 128-character cut, so the cut counts only the
            // remaining characters.
            val cleaned = value
                .replace("\u0000", "")
                .take(128)
            // The default replaces any template without %player%, including one whose placeholder
            // was cut off by truncation.
            return if (cleaned.contains("%player%")) {
                cleaned
            } else {
                DEFAULT_WHISPER_COMMAND_TEMPLATE
            }
        }
    }
}
