/*
 * Holds the result of looking up one emote name in both the channel set and the global set, and
 * stores a null name as an empty string.
 */
package ru.renvovio.customchat.layout;

public final class EmoteLookup {

    public final String name;
    public final Emote channelEmote;
    public final Emote globalEmote;

    public EmoteLookup(String name, Emote channelEmote, Emote globalEmote) {
        this.name = name == null ? "" : name;
        this.channelEmote = channelEmote;
        this.globalEmote = globalEmote;
    }

    public String getName() {
        return name;
    }

    public Emote getChannelEmote() {
        return channelEmote;
    }

    public Emote getGlobalEmote() {
        return globalEmote;
    }

    /**
     * The channel match wins when both sets have the name; the result is null when neither set has
     * it.
     */
    public Emote resolveEmote() {
        return channelEmote != null ? channelEmote : globalEmote;
    }
}
