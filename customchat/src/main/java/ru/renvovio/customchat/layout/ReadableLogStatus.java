/*
 * Outcomes reported by ReadableLogs.readLines.
 */
package ru.renvovio.customchat.layout;

public enum ReadableLogStatus {
    LOADED,
    EMPTY,
    NOT_FOUND,
    READ_ERROR,
    NO_CONTEXTS
}
