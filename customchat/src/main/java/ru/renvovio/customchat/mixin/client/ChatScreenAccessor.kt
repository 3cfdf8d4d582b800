/*
 * Exposes the class_4717 kept in field_21616 of class_408 through a getter that Mixin generates.
 */
package ru.renvovio.customchat.mixin.client

import net.minecraft.class_408
import net.minecraft.class_4717
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(class_408::class)
interface ChatScreenAccessor {
    /**
     * Callers cast a class_408 instance to this interface to read the field.
     */
    @Accessor("field_21616")
    fun getCustomChatInputSuggestor(): class_4717
}
