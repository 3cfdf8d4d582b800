package ru.renvovio.customchat.mixin.client;

import java.util.List;

import net.minecraft.class_437;
import net.minecraft.class_4717;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;
import ru.renvovio.customchat.layout.CustomChatScreen;

/**
 * Places the command suggestion popup of the custom chat where its layout wants it, and tells the
 * screen where the popup is so clicks on it reach it first.
 */
@Mixin(class_4717.class)
public abstract class ChatInputSuggestorMixin {
    @Shadow
    @Final
    class_437 field_21598;

    @ModifyArgs(
        method = "method_23920",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4717$class_464;<init>(Lnet/minecraft/class_4717;IIILjava/util/List;Z)V")
    )
    private void customChat$placeSuggestions(Args args) {
        if (!(field_21598 instanceof CustomChatScreen screen)) {
            return;
        }
        // The window is an inner class, so its constructor may carry the suggestor first: x, y,
        // width and the suggestions are the last five arguments but one.
        int first = args.size() - 5;
        int width = args.<Integer>get(first + 2);
        int x = screen.commandSuggestionsAnchorX(args.<Integer>get(first), width);
        int y = screen.commandSuggestionsAnchorY(args.<Integer>get(first + 1));
        args.set(first, x);
        args.set(first + 1, y);
        screen.updateCommandSuggestionBounds(x, y, width, args.<List<?>>get(first + 3).size());
    }
}
