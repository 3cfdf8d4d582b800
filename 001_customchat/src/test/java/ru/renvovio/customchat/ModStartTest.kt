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
    fun vanillaChatKeysOpenTheCustomChatThroughTheMixin() {
        val output = launch(gameDir, "key t", "screen", "key escape", "key slash", "input", "type me", "key enter")
        assertEquals("started as Player", output.first())
        assertTrue("screen ru.renvovio.customchat.layout.CustomChatScreen" in output, output.toString())
        assertTrue("input /" in output, output.toString())
        assertTrue("sent /me" in output, output.toString())
        assertEquals("stopped", output.last())
        assertTrue(Files.exists(gameDir.resolve("config/custom-chat/rank-tooltips.json")))
    }
}
