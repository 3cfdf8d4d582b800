/*
 * Tags a LocalChatEntry with one of three kinds.
 */
package ru.renvovio.customchat.client.chat

enum class LocalChatType {
    MESSAGE,
    COMMAND,
    GAME
}
