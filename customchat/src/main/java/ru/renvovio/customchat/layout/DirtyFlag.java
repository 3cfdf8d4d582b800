package ru.renvovio.customchat.layout;

/**
 * Kinds of invalidation.
 */
public enum DirtyFlag {
    LAYOUT,
    TEXT,
    ALL
}
