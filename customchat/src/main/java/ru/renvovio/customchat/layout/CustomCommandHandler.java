/*
 * Claims chat input that starts with the configured Twitch command word and sends the rest of the
 * line to Twitch chat through TwitchChatManager. The outcome is printed to the in-game chat. A
 * true result tells the caller the input was consumed.
 */
package ru.renvovio.customchat.layout;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class CustomCommandHandler {
    private CustomCommandHandler() {
    }

    /**
     * Returns false, leaving the input to normal chat, for null or blank input, an invalid
     * configured command, or no match. After a match it always returns true, even when the feature
     * is switched off.
     */
    public static boolean sendCustomCommand(String rawInput) {
        String input = rawInput == null ? "" : trimLeading(rawInput);
        if (input.isEmpty()) {
            return false;
        }

        TwitchSettings settings = ChatConfigAccess.getConfig();
        String customCommand = settings.customTwitchCommand.trim();
        if (!TwitchSettings.isValidCustomTwitchCommand(customCommand)) {
            return false;
        }

        if (!startsWithCommand(input, customCommand)) {
            return false;
        }

        if (!settings.enableCustomTwitchCommand) {
            showSendResult(SendStatus.CUSTOM_COMMAND_DISABLED);
            return true;
        }

        showSendResult(TwitchChatManager.sendMessage(argumentsAfter(input, customCommand)));
        return true;
    }

    /**
     * The command must be followed by the end of input or by whitespace. With command "!tw", input
     * "!tw hi" matches but "!twitch hi" does not.
     */
    private static boolean startsWithCommand(String input, String customCommand) {
        if (!input.startsWith(customCommand)) {
            return false;
        }

        return input.length() == customCommand.length()
            || Character.isWhitespace(input.charAt(customCommand.length()));
    }

    private static String argumentsAfter(String input, String customCommand) {
        // A bare "!tw" yields an empty argument string.
        return input.substring(customCommand.length()).trim();
    }

    private static void showSendResult(SendStatus sendStatus) {
        class_310 minecraft = class_310.method_1551();
        // SENT gets one color and every other status gets the other.
        class_124 color = sendStatus == SendStatus.SENT ? class_124.field_1060 : class_124.field_1061;
        minecraft.field_1705.method_1743().method_1812(class_2561.method_43471(sendStatus.translationKey).method_27692(color));
    }

    private static String trimLeading(String value) {
        int index = 0;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
            index++;
        }

        return value.substring(index);
    }
}
