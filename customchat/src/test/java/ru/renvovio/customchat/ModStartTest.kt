/*
 * Checks start-up wiring. The keys t and u open the custom chat screen, and slash opens it with /
 * already in the input. The bound logs key opens the logs screen, and the rank tooltip file exists
 * after a run.
 */
package ru.renvovio.customchat

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModStartTest {
    @TempDir
    lateinit var gameDir: Path

    @Test
    fun chatKeysOpenTheCustomChatAndTheLogsKeyOpensTheLogs() {
        val output = launch(
            gameDir, "key t", "screen", "key escape", "key slash", "input", "type me", "key enter",
            "key u", "screen", "key escape", "bind key.custom_chat.open_logs l", "key l", "screen",
        )
        // The first line names the player and the last reports the stop, so the output covers the
        // whole run.
        assertEquals("started as Player", output.first())
        assertEquals(
            listOf("screen ru.renvovio.customchat.layout.CustomChatScreen", "screen ru.renvovio.customchat.layout.CustomChatScreen",
                "screen ru.renvovio.customchat.layout.LogsScreen"),
            output.filter { it.startsWith("screen ") },
        )
        assertTrue("input /" in output, output.toString())
        assertTrue("sent /me" in output, output.toString())
        assertEquals("stopped", output.last())
        // The rank tooltip file is created even though no step touches tooltips.
        assertTrue(Files.exists(gameDir.resolve("config/custom-chat/rank-tooltips.json")))
    }
}
