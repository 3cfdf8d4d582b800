package ru.renvovio.customchat.layout;

/**
 * Targets a quick action can open.
 */
public enum QuickActionTarget {
    OPEN_SETTINGS,
    OPEN_LOGS
}
