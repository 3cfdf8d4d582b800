package ru.renvovio.customchat.layout;

import java.util.Locale;

/**
 * The outcome of sending a message to Twitch; translationKey is the message shown for it.
 */
public enum SendStatus {
    SENT,
    MISSING_CHANNEL,
    MISSING_USERNAME,
    MISSING_TOKEN,
    NOT_CONNECTED,
    SENDING_DISABLED,
    ERROR,
    INVALID_MESSAGE,
    EMPTY_MESSAGE,
    MESSAGE_TOO_LONG,
    TWITCH_COMMANDS_NOT_SUPPORTED,
    CUSTOM_COMMAND_DISABLED;

    public final String translationKey = "customchat.twitchHud.send." + name().toLowerCase(Locale.ROOT);
}
