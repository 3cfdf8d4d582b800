/*
 * Tests the settings store through scripted game launches in a temporary directory: which file is
 * read, what a missing, damaged or partly invalid file gives, and that a saved value persists.
 * Timestamps on the chat preview show the showTimestamps value.
 */
package ru.renvovio.customchat

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsStoreTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * Matches a line that starts with a "[hh:mm] " prefix, e.g. "[09:41] <Alex> hi".
     */
    private val timestamp = Regex("""^\[\d\d:\d\d] """)

    /** The history lines of the chat preview, and whether they carry timestamps. */
    private fun previewHasTimestamps(vararg before: String): Boolean =
        launch(gameDir, *before, "chat Alex hi", "key t", "dump").drawn().filter { it.contains("<Alex> hi") }.last().contains(timestamp)

    @Test
    fun settingsLoadFromTheFileTheLegacyFileOrDefaults() {
        assertTrue(previewHasTimestamps())
        // With no file, defaults apply, and loading alone leaves no file behind.
        assertFalse(Files.exists(configFile(gameDir, "custom-chat.json")))

        // The legacy path directly under config/ is read while the newer file is absent.
        Files.writeString(gameDir.resolve("config/custom-chat.json"), """{"showTimestamps": false}""")
        assertFalse(previewHasTimestamps())

        val damaged = writeConfig(gameDir, "custom-chat.json", """{"showTimestamps": fal""")
        // The newer file wins over the legacy one even when it cannot be parsed, so defaults apply
        // and the broken text is left as it was.
        assertTrue(previewHasTimestamps())
        assertEquals("""{"showTimestamps": fal""", Files.readString(damaged))

        // The wrong-typed historyLimit and the unknown key are skipped on their own, so
        // showTimestamps false still applies.
        writeConfig(gameDir, "custom-chat.json", """{"showTimestamps": false, "historyLimit": "many", "unknown": 1}""")
        assertFalse(previewHasTimestamps())
    }

    @Test
    fun aValueSavedInModMenuIsWhatTheChatReadsAndItStays() {
        // Visual category, first row: show timestamps; Save, then Done.
        assertFalse(previewHasTimestamps("modmenu", "click 350 50", "click 250 340", "key escape", "key escape"))
        assertFalse(JsonParser.parseString(Files.readString(configFile(gameDir, "custom-chat.json"))).asJsonObject["showTimestamps"].asBoolean)
        // A plain relaunch reads the saved value again.
        assertFalse(previewHasTimestamps())
    }

    @Test
    fun rankConfigPerContextFallsBackToGlobalAndAppliesWhenSaved() {
        launch(gameDir, "chat Alex hi")
        // The first launch leaves one log folder, whose name is the server context key for the
        // rank file.
        val context = gameDir.resolve("config/custom-chat/logs").listDirectoryEntries().single().name
        writeConfig(gameDir, "rank-tooltips.json", """{"enabled": false, "serverContexts": {
            "global": {"glyphTooltips": {"★": "Global VIP"}}, "$context": {"glyphTooltips": {"♦": "Server Diamond"}}}}""")
        val output = launch(
            gameDir, """chatjson Alex {"text":"★ ♦ hi"}""", "key t", "hovertext ♦", "key escape",
            "modmenu", "click 400 28", "click 400 44", "click 250 340", "key escape", "key escape",
            "key t", "hovertext ♦", "hovertext ★", "join server other.test Other", """chatjson Bob {"text":"★ there"}""", "key t", "hovertext ★",
        )
        val dumps = output.joinToString("\n").split("| Chat history").drop(1)
        // One dump per hovertext: tooltips off before the Mod Menu save, the context's mapping
        // after it, no global star where the context has mappings, and the global star on the
        // other server.
        assertFalse(dumps[0].contains("| Server Diamond"), dumps[0])
        assertContains(dumps[1], "| Server Diamond")
        assertFalse(dumps[2].contains("| Global VIP"), "the server context has its own mappings: ${dumps[2]}")
        assertContains(dumps[3], "| Global VIP")
    }
}
