package ru.renvovio.customchat.mixin.client

import net.minecraft.class_4717
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Mutable
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(class_4717::class)
interface ChatInputSuggestorAccessor {
    /**
     * Mixin generates this setter for the suggestor's final maxSuggestionSize (field_21604), the
     * number of suggestion rows shown at once.
     */
    @Mutable
    @Accessor("field_21604")
    fun setCustomChatMaxSuggestionSize(size: Int)
}
