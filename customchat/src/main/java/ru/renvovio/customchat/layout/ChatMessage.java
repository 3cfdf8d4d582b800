/*
 * Immutable value holding one parsed chat line: sender login, display name, text, channel,
 * optional RGB color and the raw badges tag. IrcParser builds it from a PRIVMSG line. The
 * constructor replaces null strings so readers only ever see non-null text. equals and hashCode
 * compare all six fields, so two messages with identical content are equal.
 */
package ru.renvovio.customchat.layout;

import java.util.Objects;

public final class ChatMessage {
    public final String username;
    public final String displayName;
    public final String message;
    public final String channel;
    public final Integer color;
    public final String rawBadges;

    /**
     * displayName falls back to the already defaulted username, so passing null for both gives two
     * empty names. color alone may stay null, which means no valid color was given.
     */
    public ChatMessage(String username, String displayName, String message, String channel, Integer color, String rawBadges) {
        this.username = username == null ? "" : username;
        this.displayName = displayName == null ? this.username : displayName;
        this.message = message == null ? "" : message;
        this.channel = channel == null ? "" : channel;
        this.color = color;
        this.rawBadges = rawBadges == null ? "" : rawBadges;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMessage() {
        return message;
    }

    public String getChannel() {
        return channel;
    }

    public Integer getColor() {
        return color;
    }

    public String getRawBadges() {
        return rawBadges;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatMessage other)) {
            return false;
        }
        return Objects.equals(username, other.username)
                && Objects.equals(displayName, other.displayName)
                && Objects.equals(message, other.message)
                && Objects.equals(channel, other.channel)
                && Objects.equals(color, other.color)
                && Objects.equals(rawBadges, other.rawBadges);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, displayName, message, channel, color, rawBadges);
    }
}
