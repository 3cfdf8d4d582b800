/*
 * Builds MinecraftLogPayload values for each logged message kind: chat and whispers in both
 * directions, outgoing commands and local system lines. Every builder first runs the shared
 * blank-text check and throws before anything is built, then sets fixed kind and direction
 * constants. It fills the generic server, world and player columns alongside the detailed fields,
 * falling back to plainText or rawTextJson where a detailed field is missing. The results feed
 * MinecraftLogRecords, whose typeFor reads the kind and direction set here.
 */
package ru.renvovio.logstore.minecraft

object MinecraftLogPayloads {
    /**
     * Only this builder takes serverName. The generic server column prefers serverName and falls
     * back to serverAddress, so with both given it holds the name, and with only an address it
     * holds the address.
     */
    fun incomingChat(
        timestampMillis: Long,
        plainText: String,
        rawTextJson: String? = null,
        readableLine: String? = null,
        serverAddress: String? = null,
        worldName: String? = null,
        senderName: String? = null,
        senderUuid: String? = null,
        bodyPlain: String? = null,
        bodyJson: String? = null,
        rankPrefixPlain: String? = null,
        rankPrefixJson: String? = null,
        hasClickEvents: Boolean = false,
        hasHoverEvents: Boolean = false,
        clickEventKinds: String? = null,
        hoverEventKinds: String? = null,
        sessionId: String? = null,
        serverName: String? = null,
        dimension: String? = null,
        senderDisplayNamePlain: String? = null,
        senderDisplayNameJson: String? = null,
        messagePlain: String? = null,
        messageJson: String? = null,
        language: String? = null,
        channel: String? = null,
    ): MinecraftLogPayload {
        requirePlainText(plainText)
        // messagePlain and messageJson fall back to plainText and rawTextJson when not given, so
        // messagePlain is never null here, while bodyPlain and bodyJson stay null unless passed.
        return MinecraftLogPayload(
            timestampMillis = timestampMillis,
            kind = MinecraftLogKinds.CHAT,
            direction = MinecraftLogDirections.INCOMING,
            server = serverName ?: serverAddress,
            world = worldName,
            player = senderName,
            plainText = plainText,
            rawTextJson = rawTextJson,
            readableLine = readableLine,
            sessionId = sessionId,
            serverName = serverName,
            serverAddress = serverAddress,
            worldName = worldName,
            dimension = dimension,
            senderName = senderName,
            senderUuid = senderUuid,
            senderDisplayNamePlain = senderDisplayNamePlain,
            senderDisplayNameJson = senderDisplayNameJson,
            rankPrefixPlain = rankPrefixPlain,
            rankPrefixJson = rankPrefixJson,
            messagePlain = messagePlain ?: plainText,
            messageJson = messageJson ?: rawTextJson,
            bodyPlain = bodyPlain,
            bodyJson = bodyJson,
            hasClickEvents = hasClickEvents,
            hasHoverEvents = hasHoverEvents,
            clickEventKinds = clickEventKinds,
            hoverEventKinds = hoverEventKinds,
            language = language,
            channel = channel,
        )
    }

    /**
     * server comes from serverAddress alone. messagePlain is always plainText, and bodyPlain falls
     * back to it, so an outgoing chat line always has a plain body.
     */
    fun outgoingChat(
        timestampMillis: Long,
        plainText: String,
        rawTextJson: String? = null,
        readableLine: String? = null,
        serverAddress: String? = null,
        worldName: String? = null,
        senderName: String? = null,
        bodyPlain: String? = null,
        bodyJson: String? = null,
        sessionId: String? = null,
        channel: String? = null,
    ): MinecraftLogPayload {
        requirePlainText(plainText)
        return MinecraftLogPayload(
            timestampMillis = timestampMillis,
            kind = MinecraftLogKinds.CHAT,
            direction = MinecraftLogDirections.OUTGOING,
            server = serverAddress,
            world = worldName,
            player = senderName,
            plainText = plainText,
            rawTextJson = rawTextJson,
            readableLine = readableLine,
            sessionId = sessionId,
            serverAddress = serverAddress,
            worldName = worldName,
            senderName = senderName,
            messagePlain = plainText,
            messageJson = rawTextJson,
            bodyPlain = bodyPlain ?: plainText,
            bodyJson = bodyJson,
            channel = channel,
        )
    }

    /**
     * The command string fills plainText, messagePlain and bodyPlain alike, and it must not be
     * blank. Kind COMMAND maps to COMMAND_OUTGOING in typeFor whatever the direction.
     */
    fun outgoingCommand(
        timestampMillis: Long,
        command: String,
        rawTextJson: String? = null,
        readableLine: String? = null,
        serverAddress: String? = null,
        worldName: String? = null,
        senderName: String? = null,
        sessionId: String? = null,
    ): MinecraftLogPayload {
        requirePlainText(command)
        return MinecraftLogPayload(
            timestampMillis = timestampMillis,
            kind = MinecraftLogKinds.COMMAND,
            direction = MinecraftLogDirections.OUTGOING,
            server = serverAddress,
            world = worldName,
            player = senderName,
            plainText = command,
            rawTextJson = rawTextJson,
            readableLine = readableLine,
            sessionId = sessionId,
            serverAddress = serverAddress,
            worldName = worldName,
            senderName = senderName,
            messagePlain = command,
            messageJson = rawTextJson,
            bodyPlain = command,
        )
    }

    /**
     * Uses direction LOCAL and sets no player or sender. It is the only builder that can accept
     * blank text, through allowBlankPlainText.
     */
    fun system(
        timestampMillis: Long,
        plainText: String,
        rawTextJson: String? = null,
        readableLine: String? = null,
        serverAddress: String? = null,
        worldName: String? = null,
        channel: String? = null,
        allowBlankPlainText: Boolean = false,
    ): MinecraftLogPayload {
        // With allowBlankPlainText true, a blank or empty plainText passes the check instead of
        // throwing.
        requirePlainText(plainText, allowBlankPlainText)
        return MinecraftLogPayload(
            timestampMillis = timestampMillis,
            kind = MinecraftLogKinds.SYSTEM,
            direction = MinecraftLogDirections.LOCAL,
            server = serverAddress,
            world = worldName,
            plainText = plainText,
            rawTextJson = rawTextJson,
            readableLine = readableLine,
            serverAddress = serverAddress,
            worldName = worldName,
            messagePlain = plainText.takeIf { it.isNotBlank() },
            messageJson = rawTextJson,
            channel = channel,
        )
    }

    /**
     * The sender fills both the generic player column and senderName. messagePlain is always
     * plainText, and bodyPlain stays null unless passed.
     */
    fun whisperIncoming(
        timestampMillis: Long,
        plainText: String,
        senderName: String? = null,
        senderUuid: String? = null,
        bodyPlain: String? = null,
        rawTextJson: String? = null,
        readableLine: String? = null,
        serverAddress: String? = null,
        worldName: String? = null,
    ): MinecraftLogPayload {
        requirePlainText(plainText)
        return MinecraftLogPayload(
            timestampMillis = timestampMillis,
            kind = MinecraftLogKinds.WHISPER,
            direction = MinecraftLogDirections.INCOMING,
            server = serverAddress,
            world = worldName,
            player = senderName,
            plainText = plainText,
            rawTextJson = rawTextJson,
            readableLine = readableLine,
            serverAddress = serverAddress,
            worldName = worldName,
            senderName = senderName,
            senderUuid = senderUuid,
            messagePlain = plainText,
            messageJson = rawTextJson,
            bodyPlain = bodyPlain,
        )
    }

    /**
     * recipientName is written into both the player and senderName fields. Direction OUTGOING
     * makes typeFor return WHISPER_OUTGOING.
     */
    fun whisperOutgoing(
        timestampMillis: Long,
        plainText: String,
        recipientName: String? = null,
        bodyPlain: String? = null,
        rawTextJson: String? = null,
        readableLine: String? = null,
        serverAddress: String? = null,
        worldName: String? = null,
    ): MinecraftLogPayload {
        requirePlainText(plainText)
        return MinecraftLogPayload(
            timestampMillis = timestampMillis,
            kind = MinecraftLogKinds.WHISPER,
            direction = MinecraftLogDirections.OUTGOING,
            server = serverAddress,
            world = worldName,
            player = recipientName,
            plainText = plainText,
            rawTextJson = rawTextJson,
            readableLine = readableLine,
            serverAddress = serverAddress,
            worldName = worldName,
            senderName = recipientName,
            messagePlain = plainText,
            messageJson = rawTextJson,
            bodyPlain = bodyPlain,
        )
    }

    /**
     * When allowBlank is true the check short-circuits. Otherwise an empty or whitespace-only
     * string fails isNotBlank, and require throws IllegalArgumentException with the fixed message.
     */
    private fun requirePlainText(plainText: String, allowBlank: Boolean = false) {
        require(allowBlank || plainText.isNotBlank()) { "plainText must not be blank." }
    }
}
