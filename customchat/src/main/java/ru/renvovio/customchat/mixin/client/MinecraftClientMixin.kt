/*
 * Hooks the start of class_310's method_29041 and lets ChatClientMod handle the call first; the
 * original method runs only when openChatWith returns false.
 */
package ru.renvovio.customchat.mixin.client

import net.minecraft.class_310
import net.minecraft.class_338
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import ru.renvovio.customchat.layout.ChatClientMod

@Mixin(class_310::class)
abstract class MinecraftClientMixin {
    // Opens the custom chat instead of the vanilla one when ChatClientMod accepts it
    @Inject(method = ["method_29041"], at = [At("HEAD")], cancellable = true)
    private fun openCustomChatScreen(chatMethod: class_338.class_11732, ci: CallbackInfo) {
        // ChatClientMod receives only the result of method_73207, not the whole argument.
        if (ChatClientMod.openChatWith(chatMethod.method_73207())) {
            // Cancelling at HEAD skips the entire original method body.
            ci.cancel()
        }
    }
}
