/*
 * Opens the mod's config screen from the mod menu and clicks it by raw coordinates. Saving writes
 * the changed options to custom-chat.json, and leaving without saving writes no file. Its buttons
 * open the logs screen and the rank tooltip file.
 */
package ru.renvovio.customchat

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModMenuConfigScreenTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * Reads the settings file again on every call. It throws if the file was never written.
     */
    private fun settings() = JsonParser.parseString(Files.readString(gameDir.resolve("config/custom-chat/custom-chat.json"))).asJsonObject

    @Test
    fun anOptionChangedAndSavedIsWrittenToTheSettingsFile() {
        // Rows start at y = 44, one every 22 px; the controls fill the right half (x 320..480).
        val output = launch(gameDir, "modmenu", "screen", "click 350 50", "click 450 116", "click 250 340", "key escape", "screen")
        // y 50 falls in the first row and y 116 in the fourth, since (116 - 44) / 22 is 3 after
        // rounding down.
        assertTrue("screen dev.isxander.yacl3.gui.YACLScreen" in output, output.toString())
        assertEquals(false, settings()["showTimestamps"].asBoolean)
        assertEquals(0.75, settings()["backgroundOpacity"].asDouble, 1e-9)
        assertTrue("screen com.terraformersmc.modmenu.gui.ModsScreen" in output, output.toString())
    }

    @Test
    fun doneWithoutSaveKeepsTheFileAndButtonsReachTheirScreens() {
        val output = launch(
            gameDir,
            "modmenu", "click 350 50", "click 400 340",
            "modmenu", "click 400 154", "screen", "key escape", "screen",
            "click 400 28", "click 400 154", "opened",
        )
        // After leaving without saving, the settings file does not exist at all, so opening the
        // screen alone writes nothing.
        assertFalse(Files.exists(gameDir.resolve("config/custom-chat/custom-chat.json")))
        assertTrue("screen ru.renvovio.customchat.layout.LogsScreen" in output, output.toString())
        assertTrue("screen dev.isxander.yacl3.gui.YACLScreen" in output, output.toString())
        assertTrue(output.any { it.startsWith("opened ") && it.endsWith("config/custom-chat/rank-tooltips.json") }, output.toString())
    }
}
