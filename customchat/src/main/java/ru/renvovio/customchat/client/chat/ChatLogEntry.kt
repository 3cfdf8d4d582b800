/*
 * One logged message: its time, type and plain text, with text built from plainText unless given,
 * plus optional formattedText and source.
 */
package ru.renvovio.customchat.client.chat

import java.time.Instant
import net.minecraft.class_2561

data class ChatLogEntry(
    val timestamp: Instant,
    val type: ChatLogType,
    val plainText: String,
    val text: class_2561 = class_2561.method_43470(plainText),
    val formattedText: String? = null,
    val source: String? = null
)
