/*
 * Lists the states of the chat connection, each tied to a fixed translation key for its displayed
 * status text, read through translationKey or its getter.
 */
package ru.renvovio.customchat.layout;

public enum ConnectionStatus {
    DISCONNECTED("customchat.twitchHud.status.disconnected"),
    CONNECTING("customchat.twitchHud.status.connecting"),
    CONNECTED("customchat.twitchHud.status.connected"),
    RECONNECTING("customchat.twitchHud.status.reconnecting"),
    AUTH_FAILED("customchat.twitchHud.status.authFailed"),
    MISSING_TOKEN("customchat.twitchHud.status.missingToken"),
    MISSING_CHANNEL("customchat.twitchHud.status.missingChannel"),
    MISSING_USERNAME("customchat.twitchHud.status.missingUsername"),
    NETWORK_ERROR("customchat.twitchHud.status.networkError"),
    ERROR("customchat.twitchHud.status.error");

    public final String translationKey;

    ConnectionStatus(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }
}
