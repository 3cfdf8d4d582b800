/*
 * Checks the chat log payloads. Each MinecraftLogPayloads factory's output must survive appending
 * to a GardeLogStore and reading back through MinecraftLogRecords. The JSON codec must round-trip
 * a payload, return null for malformed or out-of-range JSON, and decode escapes. displayLine must
 * build the shown line from a rank prefix, a sender or recipient, and the text.
 */
package ru.renvovio.logstore

import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.renvovio.logstore.minecraft.MinecraftLogPayloadCodec
import ru.renvovio.logstore.minecraft.MinecraftLogPayloadView
import ru.renvovio.logstore.minecraft.MinecraftLogPayloads
import ru.renvovio.logstore.minecraft.MinecraftLogRecords

class MinecraftLogPayloadsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun everyKindRoundTripsThroughTheStore() {
        // The first payload fills its optional fields with quotes, a newline and Cyrillic, so
        // escaping is exercised.
        val payloads = listOf(
            MinecraftLogPayloads.incomingChat(1, "<Bob> hi \"there\"\n", rawTextJson = "{\"text\":\"hi\"}", senderName = "Bob",
                bodyPlain = "hi", rankPrefixPlain = "[Admin]", hasClickEvents = true, serverName = "Сервер"),
            MinecraftLogPayloads.outgoingChat(2, "hello", senderName = "Me"),
            MinecraftLogPayloads.outgoingCommand(3, "/spawn"),
            MinecraftLogPayloads.system(4, "Server restarting"),
            MinecraftLogPayloads.whisperIncoming(5, "psst", senderName = "Ann"),
            MinecraftLogPayloads.whisperOutgoing(6, "ok", recipientName = "Ann"),
        )
        GardeLogStore.open(dir, "mc").use { store ->
            payloads.forEach { MinecraftLogRecords.appendTo(store, it) }
            val records = store.readAll()
            // The six kinds use types 100 to 105, one each. Both sides are sorted so the order of
            // readAll does not matter here.
            assertEquals(listOf(100, 101, 104, 102, 103, 105).sorted(), records.map { it.type }.sorted())
            // fromRecord must rebuild a payload equal to each one appended, in append order.
            assertEquals(payloads, records.map { MinecraftLogRecords.fromRecord(it) })
        }
        assertEquals(payloads[0], MinecraftLogPayloadCodec.decodeFromString(MinecraftLogPayloadCodec.encodeToString(payloads[0])))
        // The line joins rank prefix, sender and plain body, not the raw text: "[Admin] Bob: hi".
        assertEquals("[Admin] Bob: hi", MinecraftLogPayloadView.displayLine(payloads[0]))
        // For an outgoing whisper, the recipient rather than the sender leads the line.
        assertEquals("Ann: ok", MinecraftLogPayloadView.displayLine(payloads[5]))
    }

    @Test
    fun rejectsBlankTextAndBadJson() {
        // Text made only of spaces is refused when the payload is built.
        assertFailsWith<IllegalArgumentException> { MinecraftLogPayloads.incomingChat(1, "  ") }
        // Each bad input is derived from this encoding, so it must contain "schema":2,
        // "plainText":"x" and a closing brace for the replacements to take effect.
        val valid = MinecraftLogPayloadCodec.encodeToString(MinecraftLogPayloads.system(1, "x"))
        for (bad in listOf(
            valid.replace("\"schema\":2", "\"schema\":4294967297"),
            valid.dropLast(1),
            "$valid trailing",
            valid.replace("}", ",\"nested\":{}}"),
            valid.replace("}", ",\"big\":99999999999999999999}"),
            valid.replace("}", ",\"fraction\":1.5}"),
        )) {
            assertNull(MinecraftLogPayloadCodec.decodeFromString(bad), bad)
        }
        assertEquals("x\u0007\uD83D\uDE00", MinecraftLogPayloadCodec.decodeFromString(valid.replace("\"plainText\":\"x\"", "\"plainText\":\"x\\u0007\\ud83d\\ude00\""))?.plainText)
    }
}
