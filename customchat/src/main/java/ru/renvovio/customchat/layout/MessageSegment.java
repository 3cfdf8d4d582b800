/*
 * Closed set of pieces a chat line renders as: StyledText or EmoteEntry.
 */
package ru.renvovio.customchat.layout;

public sealed interface MessageSegment permits StyledText, EmoteEntry {
}
