/*
 * Renders the chat, copy prompt and logs screens at a small and a large window size. It checks
 * that each PNG is mostly painted and that the small window leaves out some texts. A second test
 * checks that clicks reach the widget under the mouse, including the command suggestion popup.
 */
package ru.renvovio.customchat

import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LayoutTest {
    @TempDir
    lateinit var gameDir: Path

    /** The chat, copy prompt and logs screens in a window of the given size: their dumps, and PNGs under the game dir. */
    private fun screens(width: Int, height: Int): List<String> {
        // The window size goes through system properties. They are cleared in finally, so later
        // launches get the default size even after a failure.
        System.setProperty("standin.width", width.toString())
        System.setProperty("standin.height", height.toString())
        try {
            val dir = gameDir.resolve("${width}x$height")
            val output = launch(
                dir, "chat Alex hello there friends", "key t", "dump", "png chat.png",
                "clicktext right shift hello there", "dump", "png copy.png", "key escape", "key escape",
                "bind key.custom_chat.open_logs l", "key l", "dump", "png logs.png",
            )
            for (name in listOf("chat", "copy", "logs")) {
                val image = ImageIO.read(dir.resolve("$name.png").toFile())
                // Counts pixels with a non-zero alpha byte. More than a tenth must be painted: at
                // 300x170, that is over 5100 of 51000 pixels.
                val painted = (0 until image.width).sumOf { x -> (0 until image.height).count { y -> image.getRGB(x, y) ushr 24 != 0 } }
                assertTrue(painted > image.width * image.height / 10, "$name draws its panels at ${width}x$height")
            }
            // Splitting on the three headings gives the chat, copy and logs dumps in that order,
            // which the destructuring below relies on.
            return output.joinToString("\n").split("| Chat history", "| Message\n| Original", "| Chat Logs").drop(1)
        } finally {
            System.clearProperty("standin.width")
            System.clearProperty("standin.height")
        }
    }

    @Test
    fun screensLayOutForSmallAndLargeWindows() {
        val (smallChat, smallCopy, smallLogs) = screens(300, 170)
        val (largeChat, largeCopy, largeLogs) = screens(1000, 560)
        // The small window leaves out the history hint, the translation notice and the log lines
        // that the large window shows.
        assertFalse(smallChat.contains("Ctrl+Up/Down"), smallChat)
        assertContains(largeChat, "| Ctrl+Up/Down: history")
        assertFalse(smallCopy.contains("Translated messages are sent"), smallCopy)
        assertContains(largeCopy, "| Translated messages are sent to the translation service.")
        assertFalse(smallLogs.contains("[CHAT] <Alex>"), smallLogs)
        assertContains(largeLogs, "[CHAT] <Alex> hello there friends")
    }

    @Test
    fun clicksLandOnTheWidgetUnderTheMouse() {
        val output = launch(
            gameDir, """gamejson {"text":"Run me","click_event":{"action":"run_command","command":"/spawn"}}""",
            "key t", "clicktext Type a message", "type typed", "input", "clicktext Run me", "key escape",
            "key t", "type /customchat twitch", "clicktext twitchhud", "input", "key escape",
            "key t", "click 306 312", "screen",
        )
        assertContains(output, "input typed")
        assertContains(output, "sent /spawn")
        // The suggestion popup, placed by the mixin above the chat panel, takes the click first.
        assertContains(output, "input /customchat twitchhud")
        // The raw click at 306,312 in the default window opens the settings screen from the chat.
        assertContains(output, "screen ru.renvovio.customchat.layout.ChatSettingsScreen")
    }
}
