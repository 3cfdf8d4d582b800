/*
 * Outcome of ReadableChatLogs.load; only LOADED comes with non-empty lines.
 */
package ru.renvovio.customchat.client.chat

enum class ReadableLogLoadStatus {
    LOADED,
    EMPTY,
    NOT_FOUND,
    READ_ERROR,
    NO_CONTEXTS
}
