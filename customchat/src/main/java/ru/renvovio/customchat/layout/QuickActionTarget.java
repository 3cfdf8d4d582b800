package ru.renvovio.customchat.layout;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/**
 * Targets a quick action can open. getEntries returns one shared list that is built once, when the
 * class loads.
 */
public enum QuickActionTarget {
    OPEN_SETTINGS,
    OPEN_LOGS;

    private static final EnumEntries<QuickActionTarget> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<QuickActionTarget> getEntries() {
        return $ENTRIES;
    }
}
