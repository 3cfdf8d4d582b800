/*
 * Exercises the logs screen: its empty state, the type and context filters, Ctrl+F search, Refresh
 * picking up a line logged after the screen opened, and Back closing it. Another test checks that
 * the UI theme changes the quick action colours on the chat screen. messages logs a chat line, a
 * command and a system line in the server context, then joins a world and logs one chat line
 * there.
 */
package ru.renvovio.customchat

import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LogsScreenTest {
    @TempDir
    lateinit var gameDir: Path

    private val messages = arrayOf(
        "chat Alex hello there", "key t", "type /spawn", "key enter", "game Server restarting",
        "join singleplayer World2", "chat Bob in world",
    )

    @Test
    fun noLogsShowsItsStatus() {
        // The open-logs key is bound to l before it is pressed.
        val drawn = launch(gameDir, "bind key.custom_chat.open_logs l", "key l", "dump").drawn()
        assertContains(drawn, "No logs yet.")
    }

    @Test
    fun contextsTypesSearchRefreshAndBack() {
        // The dumps are taken after the first open, after Type: All becomes Type: Chat, after the
        // first Context: step, after the search for restart, and after a new Bob line followed by
        // Refresh.
        val output = launch(
            gameDir, *messages, "bind key.custom_chat.open_logs l", "key l", "screen", "dump",
            "clicktext Type: All", "dump",
            "clicktext Context:", "dump",
            "clicktext Context:", "key f ctrl", "type restart", "dump",
            "key escape", "clicktext Context:", "chat Bob later", "clicktext Refresh", "dump",
            "clicktext Back", "screen",
        )
        val dumps = output.joinToString("\n").split("| Chat Logs").drop(1)
        assertContains(output, "screen ru.renvovio.customchat.layout.LogsScreen")
        assertTrue(dumps[0].contains("[COMMAND] /spawn") && dumps[0].contains("[SYSTEM] Server restarting"), dumps[0])
        assertTrue(dumps[1].contains("Type: Chat") && dumps[1].contains("<Alex> hello there") && !dumps[1].contains("/spawn"), dumps[1])
        assertTrue(dumps[2].contains("<Bob> in world") && !dumps[2].contains("Alex"), dumps[2])
        assertTrue(dumps[3].contains("Server restarting") == false && dumps[3].contains("No lines match."), dumps[3])
        assertTrue(dumps[4].contains("<Bob> later") && dumps[4].contains("<Bob> in world"), dumps[4])
        // Back leaves no screen open, rather than returning to the chat.
        assertEquals("screen none", output.last { it.startsWith("screen ") })
    }

    @Test
    fun themeChangesTheQuickActionPalette() {
        fun chatImage(theme: String): java.awt.image.BufferedImage {
            val dir = gameDir.resolve(theme)
            writeConfig(dir, "custom-chat.json", """{"uiTheme": "$theme"}""")
            launch(dir, "key t", "png chat.png")
            return ImageIO.read(dir.resolve("chat.png").toFile())
        }
        val violet = chatImage("midnight_violet")
        val red = chatImage("obsidian_red")
        // Counts the pixels that differ between the two themes. Some must differ, but no more than
        // a quarter of the image.
        val differing = (0 until violet.width).sumOf { x -> (0 until violet.height).count { y -> violet.getRGB(x, y) != red.getRGB(x, y) } }
        assertNotEquals(0, differing)
        assertFalse(differing > violet.width * violet.height / 4, "only the quick actions change, not the whole screen")
    }
}
