package ru.renvovio.customchat.layout;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of invalidation. getEntries returns one shared list that is built once, when the class
 * loads.
 */
public enum DirtyFlag {
    LAYOUT,
    TEXT,
    ALL;

    private static final EnumEntries<DirtyFlag> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<DirtyFlag> getEntries() {
        return $ENTRIES;
    }
}
