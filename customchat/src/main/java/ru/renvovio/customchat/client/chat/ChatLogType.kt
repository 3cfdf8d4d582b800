/*
 * Classifies each ChatLogEntry as an incoming, outgoing or system message.
 */
package ru.renvovio.customchat.client.chat

enum class ChatLogType {
    INCOMING,
    OUTGOING,
    SYSTEM
}
