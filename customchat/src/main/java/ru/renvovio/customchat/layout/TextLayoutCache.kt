/*
 * Bounded cache from layout keys to computed StyledTextLayout values; each public method
 * synchronizes on the instance, serializing lookups, inserts and clears.
 */
package ru.renvovio.customchat.layout

class TextLayoutCache(
    private val maxEntries: Int,
) {
    private val entries = LruMap()

    init {
        require(maxEntries > 0) { "Text layout cache size must be positive" }
    }

    /**
     * Even reads lock, because an access-ordered lookup moves the hit entry to the most recent
     * position.
     */
    @Synchronized
    fun getLayout(
        key: CacheKey,
    ): StyledTextLayout? = entries[key]

    @Synchronized
    fun putLayout(
        key: CacheKey,
        layout: StyledTextLayout,
    ) {
        entries[key] = layout
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    @Synchronized
    fun entryCount(): Int = entries.size

    /**
     * Lookups hit only when all fields are equal, so any change in width, language, a revision or
     * a display flag misses.
     */
    data class CacheKey(
        val messageId: Long,
        val messageRevision: Int,
        val contextId: String,
        val localPlayerName: String?,
        val width: Int,
        val language: String,
        val resourceRevision: Int,
        val showTimestamps: Boolean,
        val localHighlighting: Boolean,
        val rankTooltipsVersion: Long,
        val compactMode: Boolean,
    )

    // Access-ordered map that drops the least recently used layout once the limit is exceeded.
    private inner class LruMap : LinkedHashMap<CacheKey, StyledTextLayout>(16, 0.75f, true) {
        /**
         * With a limit of 2, inserting a third key evicts the least recently accessed one.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<CacheKey, StyledTextLayout>?): Boolean =
            size > maxEntries
    }
}
