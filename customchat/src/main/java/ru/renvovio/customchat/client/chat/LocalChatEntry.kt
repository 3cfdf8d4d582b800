/*
 * Immutable record of one chat line: when it arrived, its plain and class_2561 text, direction,
 * type and optional sender name.
 */
package ru.renvovio.customchat.client.chat

import java.time.Instant

import net.minecraft.class_2561

data class LocalChatEntry(
    val timestamp: Instant,
    val plainText: String,
    val renderedText: class_2561,
    val direction: LocalChatDirection,
    val type: LocalChatType,
    val senderName: String? = null
)
