/*
 * Four HUD corners, each with a stable id for storing in settings and a translation key for its
 * label. fromId maps stored text back to a constant, and TwitchSettings uses it both to read and
 * to normalize its position string.
 */
package ru.renvovio.customchat.layout;

import java.util.List;
import java.util.Locale;

public enum HudPosition {
    TOP_LEFT("top_left", "customchat.twitchHud.position.top_left"),
    TOP_RIGHT("top_right", "customchat.twitchHud.position.top_right"),
    BOTTOM_LEFT("bottom_left", "customchat.twitchHud.position.bottom_left"),
    BOTTOM_RIGHT("bottom_right", "customchat.twitchHud.position.bottom_right");

    public static final List<HudPosition> entries = List.of(values());

    public final String id;
    public final String langKey;

    HudPosition(String id, String langKey) {
        this.id = id;
        this.langKey = langKey;
    }

    public String getId() {
        return id;
    }

    public String getLangKey() {
        return langKey;
    }

    /**
     * Trims and lowercases before matching, so ' Bottom_Left ' gives BOTTOM_LEFT. Null, empty or
     * unknown input gives TOP_RIGHT rather than failing.
     */
    public static HudPosition fromId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (HudPosition position : values()) {
            if (position.id.equals(normalized)) {
                return position;
            }
        }
        return TOP_RIGHT;
    }
}
