/*
 * Drives the mod's own settings screen, opened by the /customchat settings command or by a quick
 * action. It checks a known row on each category page, search across categories, keyboard and
 * wheel scrolling, that only Apply or Done saves edits, and Reset category. It also checks the
 * Twitch connection buttons, clearing stored secrets, and the action buttons with their status
 * lines. Steps click by text, by row label or by raw coordinates in the default window.
 */
package ru.renvovio.customchat

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsScreenTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * Opens the chat and sends the command. Spread at the start of a launch, it reaches the
     * settings screen.
     */
    private val open = arrayOf("key t", "type /customchat settings", "key enter")

    private fun json(name: String): JsonObject = JsonParser.parseString(Files.readString(configFile(gameDir, name))).asJsonObject

    /**
     * Every dump of this screen starts with its title, so splitting on it gives one string per
     * dump.
     */
    private fun dumps(output: List<String>) = output.joinToString("\n").split("| Custom Chat Settings").drop(1)

    @Test
    fun openedByCommandAndQuickActionWithRowsForEveryCategory() {
        // Maps each category tab's text to a row label expected on that page. mapOf keeps
        // insertion order, which the zip below relies on.
        val categories = mapOf(
            "General" to "Show timestamps", "Appearance" to "Background opacity", "Chat Interaction" to "Whisper command template",
            "History & Logs" to "History limit", "Translation" to "Target language", "Rank Tooltips" to "Show on glyphs",
            "Twitch HUD" to "Show while chat is open", "Twitch Connection" to "OAuth token", "7TV" to "Emote scale",
            "Debug & About" to "Debug translation",
        )
        writeConfig(gameDir, "custom-chat.json", """{"backgroundOpacity": 0.75}""")
        val output = launch(gameDir, *open, "screen", *categories.keys.flatMap { listOf("clicktext $it", "dump") }.toTypedArray(),
            "key escape", "key t", "click 306 312", "screen")
        // The command and the click at 306,312 each open the settings screen once.
        assertEquals(2, output.count { it == "screen ru.renvovio.customchat.layout.ChatSettingsScreen" })
        // No dump is taken before the first tab click, so the n-th dump pairs with the n-th
        // category, and index 1 is Appearance.
        dumps(output).zip(categories.values).forEach { (dump, row) -> assertTrue(dump.contains("| $row"), "$row in\n$dump") }
        // A decimal slider shows the stored value, not the step below it.
        assertContains(dumps(output)[1], "| 0.75")
    }

    @Test
    fun searchFiltersAcrossCategoriesAndKeysScroll() {
        // Ten backspaces erase "timestamps", which has ten letters, before zzzz is typed.
        val output = launch(
            gameDir, *open, "key f ctrl", "type timestamps", "dump", *Array(10) { "key backspace" }, "type zzzz", "dump",
            "key escape", "clicktext Twitch HUD", "key pagedown", "dump", "key home", "dump", *Array(4) { "scroll 400 200 -1" }, "dump",
        )
        val dumps = dumps(output)
        // The search shows the general timestamp row and the Twitch one, and their help texts are
        // wrapped across lines.
        assertTrue(dumps[0].contains("| Search results") && dumps[0].contains("the time of each message in the") &&
            dumps[0].contains("Show the time of each Twitch message."), dumps[0])
        assertContains(dumps[1], "No settings match.")
        // PageDown scrolls the Twitch HUD page past Show connection status to Mock mode. Home
        // brings the row back, and four wheel steps of -1 move it out of view again.
        assertTrue(!dumps[2].contains("| Show connection status") && dumps[2].contains("| Mock mode"), dumps[2])
        assertContains(dumps[3], "| Show connection status")
        assertFalse(dumps[4].contains("| Show connection status"), dumps[4])
    }

    @Test
    fun editsAreWrittenOnApplyAndDroppedOnBack() {
        launch(
            gameDir, *open,
            "clicktext Off", // General: compact mode
            "clicktext Appearance", "click 600 212", "click 590 110", // opacity to the top, next theme
            "clicktext Chat Interaction", "clicktext /msg %player%", "type !", // whisper template
            "clicktext Rank Tooltips", "click 560 110", // rank tooltips on
            "clicktext Apply",
            "clicktext Debug & About", "clicktext Off", "clicktext Back",
        )
        // Apply saves the first four edits. The Debug toggle made after Apply is dropped by Back,
        // so twitchHud.debug stays false. The slider click at its right end gives 0.9, and the
        // next theme is frost_cyan.
        val settings = json("custom-chat.json")
        assertEquals(true, settings["compactMode"].asBoolean)
        assertEquals(0.9, settings["backgroundOpacity"].asDouble, 1e-9)
        assertEquals("frost_cyan", settings["uiTheme"].asString)
        assertEquals("/msg %player% !", settings["whisperCommandTemplate"].asString)
        assertEquals(true, json("rank-tooltips.json")["enabled"].asBoolean)
        assertEquals(false, settings["twitchHud"].asJsonObject["debug"].asBoolean)
    }

    @Test
    fun resetCategoryRestoresDefaultsExceptForTheTwitchConnection() {
        // Starts with compactMode on and a channel login set.
        writeConfig(gameDir, "custom-chat.json", """{"compactMode": true, "twitchHud": {"channelLogin": "streamer"}}""")
        // Reset on General puts compactMode back to false, Reset on Twitch Connection keeps
        // channelLogin, and Done saves the result.
        launch(gameDir, *open, "clicktext Reset category", "clicktext Twitch Connection", "clicktext Reset category", "clicktext Done")
        assertEquals(false, json("custom-chat.json")["compactMode"].asBoolean)
        assertEquals("streamer", json("custom-chat.json")["twitchHud"].asJsonObject["channelLogin"].asString)
    }

    @Test
    fun twitchConnectionButtonsAndClearingSecrets() {
        // A stored API key and channel give the test a secret to clear and a channel to match in
        // the status line.
        writeConfig(gameDir, "custom-chat.json", """{"translationEnabled": true, "translationAdvancedSettings": true,
            "translationLibreTranslateApiKey": "secret", "twitchHud": {"enabled": true, "channelLogin": "streamer"}}""")
        // Connect uses the username and token typed on the page.
        val output = launch(
            gameDir, *open, "clicktext Twitch Connection", "clickrow Username", "type player", "clickrow OAuth token", "type oauth:standintoken",
            "key end", "clickrow Save and connect to the Twitch", "wait 1000", "key home", "dump",
            "key end", "clickrow Close the Twitch connection", "key home", "dump",
            "key end", "clickrow Save and connect again", "wait 1000", "key home", "dump",
            "key pagedown", "clickrow Clear token", "key f ctrl", "type api key", "clickrow Remove the stored API key", "clicktext Apply",
        )
        // Only the status lines end with the channel and no-error suffix. For example, "|
        // Connected · channel streamer · last error -" loses its prefix and everything from " ·"
        // on, which leaves Connected.
        assertEquals(
            listOf("Connected", "Disconnected", "Connected"),
            output.filter { it.endsWith("· channel streamer · last error -") }.map { it.removePrefix("| ").substringBefore(" ·") },
        )
        // Clear token and Remove the stored API key empty both secrets, and Apply writes them.
        assertEquals("", json("custom-chat.json")["twitchHud"].asJsonObject["oauthToken"].asString)
        assertEquals("", json("custom-chat.json")["translationLibreTranslateApiKey"].asString)
    }

    @Test
    fun actionButtonsAndStatusBadges() {
        val output = launch(
            gameDir, *open,
            "clicktext History & Logs", "key end", "clickrow Open logs folder", "opened",
            "clicktext Rank Tooltips", "key end", "clickrow Rank tooltip file", "opened",
            "clicktext Twitch HUD", "key end", "clickrow Add test messages", "clicktext Done", "dump",
            *open, "clicktext Twitch HUD", "key end", "clickrow Clear Twitch messages", "clicktext Done", "dump",
            *open, "clicktext 7TV", "key end", "clickrow Reload 7TV", "wait 1500", "clicktext General", "clicktext 7TV", "dump",
            "key end", "clickrow Clear 7TV cache", "key home", "dump",
            "clicktext History & Logs", "key end", "clickrow Chat Logs", "screen",
        )
        // The opened logs folder is the current server context's directory.
        assertTrue(output.any { it.startsWith("opened ") && it.contains("config/custom-chat/logs/server_play_standin_test") }, output.toString())
        assertTrue(output.any { it.startsWith("opened ") && it.endsWith("config/custom-chat/rank-tooltips.json") }, output.toString())
        val drawn = output.joinToString("\n")
        // The HUD draws each word on its own: the test messages show after Done, and not after Clear.
        val inGame = drawn.split("| Custom Chat Settings")
        assertTrue(inGame[inGame.size - 3].contains("| HUD!"), drawn)
        assertFalse(inGame[inGame.size - 2].contains("| HUD!"), drawn)
        // The status line's Global count is 3 after Reload 7TV and 0 after Clear 7TV cache, with
        // no error either time.
        assertContains(drawn, "| Global 3 · channel 0 · images 0 · last error -")
        assertContains(drawn, "| Global 0 · channel 0 · images 0 · last error -")
        // The Chat Logs row leaves the settings for the logs screen.
        assertEquals("screen ru.renvovio.customchat.layout.LogsScreen", output.last { it.startsWith("screen ") })
    }
}
