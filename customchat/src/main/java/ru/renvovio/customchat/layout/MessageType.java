/*
 * Three kinds of log entry; ChatMessageFormatter chooses the prefix and colors by them.
 */
package ru.renvovio.customchat.layout;

public enum MessageType {
    INCOMING,
    OUTGOING,
    SYSTEM
}
