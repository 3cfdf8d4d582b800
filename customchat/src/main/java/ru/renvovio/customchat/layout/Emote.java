package ru.renvovio.customchat.layout;

/**
 * One 7TV emote: its id and name, the size of its 1x image, whether it is animated, and the URL of
 * the static image that is drawn.
 */
public final class Emote {
    public final String id;
    public final String name;
    public final int width;
    public final int height;
    public final boolean animated;
    public final String preferredImageUrl;

    public Emote(String id, String name, int width, int height, boolean animated, String preferredImageUrl) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.width = width;
        this.height = height;
        this.animated = animated;
        this.preferredImageUrl = preferredImageUrl == null ? "" : preferredImageUrl;
    }
}
