/*
 * Lists three directions, INCOMING, OUTGOING and SYSTEM, the same names as ChatLogType.
 */
package ru.renvovio.customchat.client.chat

enum class LocalChatDirection {
    INCOMING,
    OUTGOING,
    SYSTEM
}
