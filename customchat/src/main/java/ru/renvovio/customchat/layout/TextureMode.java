package ru.renvovio.customchat.layout;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Placement modes for a texture. getEntries returns one shared list that is built once, when the
 * class loads.
 */
public enum TextureMode {
    STRETCH,
    NINE_SLICE,
    FIXED,
    TILE;

    private static final EnumEntries<TextureMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<TextureMode> getEntries() {
        return $ENTRIES;
    }
}
