/*
 * Builds display and search strings from a MinecraftLogPayload, preferring the structured
 * plain-text fields and falling back to plainText or to JSON fields when those are blank or
 * missing.
 */
package ru.renvovio.logstore.minecraft

public object MinecraftLogPayloadView {
    /**
     * Blank strings count as absent throughout. A non-blank readableLine wins outright; otherwise
     * body beats message and display name beats senderName. For example, prefix "[Admin]", sender
     * "Steve" and body "hi" give "[Admin] Steve: hi".
     */
    public fun displayLine(payload: MinecraftLogPayload): String {
        payload.readableLine?.takeIf { it.isNotBlank() }?.let { return it }

        val content = payload.bodyPlain?.takeIf { it.isNotBlank() }
            ?: payload.messagePlain?.takeIf { it.isNotBlank() }
        val sender = payload.senderDisplayNamePlain?.takeIf { it.isNotBlank() }
            ?: payload.senderName?.takeIf { it.isNotBlank() }
        val prefix = payload.rankPrefixPlain?.takeIf { it.isNotBlank() }

        return when {
            content != null && sender != null -> listOfNotNull(prefix, sender).joinToString(" ") + ": $content"
            // Content without a sender is shown on its own. With no content at all, the sender is
            // ignored and plainText is returned.
            content != null -> content
            else -> payload.plainText
        }
    }

    public fun searchableText(payload: MinecraftLogPayload): String {
        val plainFields = listOfNotNull(
            payload.plainText.takeIf { it.isNotBlank() },
            payload.senderName?.takeIf { it.isNotBlank() },
            payload.senderDisplayNamePlain?.takeIf { it.isNotBlank() },
            payload.rankPrefixPlain?.takeIf { it.isNotBlank() },
            payload.messagePlain?.takeIf { it.isNotBlank() },
            payload.bodyPlain?.takeIf { it.isNotBlank() },
            payload.serverAddress?.takeIf { it.isNotBlank() },
            payload.worldName?.takeIf { it.isNotBlank() },
            payload.dimension?.takeIf { it.isNotBlank() },
        ).distinct()

        // JSON fields are searched only when every plain field is blank or missing. Duplicates are
        // dropped and the remaining values are joined with newlines.
        val fields = plainFields.ifEmpty {
            listOfNotNull(
                payload.rawTextJson?.takeIf { it.isNotBlank() },
                payload.messageJson?.takeIf { it.isNotBlank() },
                payload.bodyJson?.takeIf { it.isNotBlank() },
            ).distinct()
        }

        return fields.joinToString(separator = "\n")
    }
}
