/*
 * Checks what the chat screen shows and does with message text: tooltips from hover events and
 * from the rank tooltip config, clicks that suggest a command, insert text or start a whisper, and
 * the four-row cap and scrolling of the history preview. Messages are given as raw JSON text
 * components through gamejson and chatjson steps.
 */
package ru.renvovio.customchat

import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChatPreviewTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * A gold message whose click suggests /shop buy and whose hover shows a text. Both the hover
     * test and the click test use it.
     */
    private val shop = """gamejson {"text":"[Shop] Click me","color":"gold","click_event":{"action":"suggest_command","command":"/shop buy"},""" +
        """"hover_event":{"action":"show_text","value":"Opens the shop"}}"""

    @Test
    fun hoverShowsServerAndRankTooltips() {
        // Maps the glyph ★ and the name colour #55FF55 to labels under the global context. The
        // colour match is drawn with a "Rank: " prefix, as the Moderator assert checks.
        writeConfig(gameDir, "rank-tooltips.json", """{"enabled": true, "showOnGlyphs": true, "showOnPlayerNames": true,
            "serverContexts": {"global": {"glyphTooltips": {"★": "VIP"}, "nicknameColorTooltips": {"#55FF55": "Moderator"}}}}""")
        val output = launch(
            gameDir, shop, """chatjson Alex {"text":"★ hi"}""",
            """gamejson {"text":"","extra":[{"text":"<"},{"text":"Bob","color":"#55FF55"},{"text":"> yo"}]}""",
            "key t", "hovertext Click me", "hovertext ★", "hovertext Bob",
        )
        val drawn = output.drawn()
        assertContains(drawn, "Opens the shop")
        assertContains(drawn, "VIP")
        assertContains(drawn, "Rank: Moderator")
    }

    @Test
    fun clicksSuggestInsertAndWhisper() {
        writeConfig(gameDir, "custom-chat.json", """{"enableNicknameWhisperSuggestions": true}""")
        val output = launch(
            gameDir, shop, """gamejson {"text":"Insert me","insertion":" inserted"}""", "chat Alex hi",
            "key t", "clicktext Click me", "input", "clicktext shift Insert me", "input", "key escape",
            "key t", "clicktext Alex> hi", "input",
        )
        // A plain click puts the suggested command in the input. A shift-click appends the
        // component's insertion text, giving /shop buy inserted. With whisper suggestions on,
        // clicking Alex's line fills /msg Alex with a trailing space.
        assertEquals(listOf("input /shop buy", "input /shop buy inserted", "input /msg Alex "), output.filter { it.startsWith("input ") })
    }

    @Test
    fun previewWrapsLongMessagesToFourRowsAndScrolls() {
        val long = (1..60).joinToString(" ") { "word$it" }
        val lines = (1..30).map { "chat Alex line $it" }
        val output = launch(gameDir, "chat Alex $long", *lines.toTypedArray(), "key t", "dump", "scroll 100 200 1", "dump", "key home ctrl", "dump", "key end ctrl", "dump")
        // Every dump starts with the Chat history heading, so splitting on it and dropping the
        // first piece gives one string per dump.
        val dumps = output.joinToString("\n").split("| Chat history").drop(1)
        assertTrue(dumps[0].contains("line 30") && !dumps[0].contains("line 16"), dumps[0])
        assertTrue(dumps[1].contains("line 16") && !dumps[1].contains("line 30"), dumps[1])
        // The oldest message wraps to at most 4 rows, so its last words are cut.
        assertEquals(4, dumps[2].lines().count { it.contains("word") }, dumps[2])
        assertTrue(!dumps[2].contains("word60"), dumps[2])
        assertTrue(dumps[3].contains("line 30"), dumps[3])
    }
}
