package ru.renvovio.customchat.layout;

/**
 * A word of a message that names an emote.
 */
public final class EmoteEntry implements MessageSegment {
    public final String code;
    public final Emote emote;

    public EmoteEntry(String code, Emote emote) {
        this.code = code;
        this.emote = emote;
    }
}
