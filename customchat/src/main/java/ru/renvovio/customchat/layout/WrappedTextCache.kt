package ru.renvovio.customchat.layout

import net.minecraft.class_5481

// Access-ordered map that keeps only the most recently used wrapped texts
class WrappedTextCache internal constructor() :
    LinkedHashMap<CopyPromptScreen.WrappedTextKey, List<class_5481>>(
        4,
        0.75f,
        true
    ) {
    /**
     * Returning true once size exceeds 4 evicts the least recently accessed entry, so at most four
     * wrapped texts are kept.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<CopyPromptScreen.WrappedTextKey, List<class_5481>>?
    ): Boolean {
        return size > 4
    }
}
