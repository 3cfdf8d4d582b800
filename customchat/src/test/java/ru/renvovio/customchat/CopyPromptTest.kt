/*
 * Covers the copy prompt opened by right shift clicking a chat message. It translates the message,
 * copies the result, opens the web translator and inserts the result into the chat input. The
 * tests also check the translation cache, how translation settings are normalised on save, closing
 * with Escape, and the text each provider setup or failure shows. translating writes a config with
 * translation on and target ru, and each test adds its own settings.
 */
package ru.renvovio.customchat

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.servers.StandInServers

class CopyPromptTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * Each setting is a raw JSON member such as "key": value, joined with a leading comma each.
     * With no settings only the two base members are written. dir lets a case write to its own
     * directory.
     */
    private fun translating(vararg settings: String, dir: Path = gameDir) =
        writeConfig(dir, "custom-chat.json", """{"translationEnabled": true, "translationTargetLanguage": "ru"${settings.joinToString("") { ", $it" }}}""")

    @Test
    fun translationIsCopiedAndInsertedWithItsPrefix() {
        translating()
        // wait 1500 gives the translation request time to finish before Copy. Insert closes the
        // prompt and returns to the chat screen, which the last screen line checks.
        val output = launch(
            gameDir, "chat Alex hello world friends", "key t", "clicktext right shift hello world", "screen",
            "clicktext Translate", "wait 1500", "clicktext Copy", "clipboard", "clicktext Open Google", "opened",
            "clicktext Insert", "screen", "input",
        )
        assertContains(output, "screen ru.renvovio.customchat.layout.CopyPromptScreen")
        assertContains(output, "clipboard <Alex> привет мир друзья")
        // The opened address carries the whole line with its sender, URL-encoded, with source auto
        // and target ru.
        assertContains(output, "opened https://translate.google.com/?sl=auto&tl=ru&text=%3CAlex%3E+hello+world+friends&op=translate")
        assertEquals("screen ru.renvovio.customchat.layout.CustomChatScreen", output.last { it.startsWith("screen ") })
        assertContains(output, "input <Alex> привет мир друзья")
    }

    @Test
    fun theSameTextAgainComesFromTheCache() {
        translating()
        // The request count is taken before launch and subtracted afterwards, so only requests
        // from this run are counted.
        val before = StandInServers.https().requests().count { it.startsWith("api.mymemory.translated.net") }
        val output = launch(
            gameDir, "chat Alex hello world", "chat Bob hello world", "key t",
            "clicktext right shift Alex> hello", "clicktext Translate", "wait 1500", "dump", "key escape",
            "clicktext right shift Bob> hello", "clicktext Translate", "wait 300", "dump",
        )
        assertContains(output.drawn(), "<Alex> привет мир")
        assertContains(output.drawn(), "<Bob> привет мир")
        // Both lines are translated, but only one request is made. The Bob line has the same
        // message text and gets its result after only a 300 ms wait.
        assertEquals(1, StandInServers.https().requests().count { it.startsWith("api.mymemory.translated.net") } - before)
    }

    @Test
    fun translationSettingsAreNormalisedOnSave() {
        // Every value is out of range or in an odd form: a blank source, a mixed-case target,
        // timeout 500, cache size 0 and a capitalised provider.
        translating(
            "\"translationAdvancedSettings\": true", "\"translationSourceLanguage\": \"  \"", "\"translationTargetLanguage\": \"ZH_cn\"",
            "\"translationTimeoutSeconds\": 500", "\"translationCacheSize\": 0", "\"translationProvider\": \"MyMemory\"",
        )
        launch(gameDir, "key t", "type /customchat settings", "key enter", "clicktext Apply")
        val saved = JsonParser.parseString(Files.readString(configFile(gameDir, "custom-chat.json"))).asJsonObject
        // Traced: Apply saves the blank source as auto and ZH_cn as zh-CN. It clamps the timeout
        // 500 down to 60 and the cache size 0 up to 1, and lowercases the provider.
        assertEquals("auto", saved["translationSourceLanguage"].asString)
        assertEquals("zh-CN", saved["translationTargetLanguage"].asString)
        assertEquals(60, saved["translationTimeoutSeconds"].asInt)
        assertEquals(1, saved["translationCacheSize"].asInt)
        assertEquals("mymemory", saved["translationProvider"].asString)
    }

    @Test
    fun escapeClosesToTheChat() {
        val output = launch(gameDir, "chat Alex hello", "key t", "clicktext right shift hello", "key escape", "screen")
        assertContains(output, "screen ru.renvovio.customchat.layout.CustomChatScreen")
    }

    @Test
    fun providersAndTheirFailures() {
        // Each case runs in a new directory under the game dir, so configs and cached results do
        // not carry over. It returns the drawn line just after the Translation heading, which
        // holds the result or the error text.
        fun result(vararg settings: String): String {
            val dir = Files.createTempDirectory(gameDir, "run")
            translating(*settings, dir = dir)
            val drawn = launch(dir, "chat Alex hello world", "key t", "clicktext right shift hello world", "clicktext Translate", "wait 1500", "dump").drawn()
            return drawn[drawn.indexOf("Translation") + 1]
        }
        val advanced = arrayOf("\"translationAdvancedSettings\": true", "\"translationProvider\": \"libretranslate_compatible\"")
        assertEquals("<Alex> привет мир", result(*advanced, "\"translationLibreTranslateEndpoint\": \"https://localhost/translate\""))
        assertEquals("<Alex> привет мир", result(*advanced, "\"translationLibreTranslateEndpoint\": \"https://localhost/translate\"", "\"translationLibreTranslateApiKey\": \"key\""))
        // With no endpoint set, the LibreTranslate-compatible provider shows a setup message.
        assertEquals("Set a LibreTranslate endpoint in the settings first.", result(*advanced))
        assertEquals("Translation is disabled in the settings.", result("\"translationAdvancedSettings\": true", "\"translationProvider\": \"disabled\""))
        // A 1 second timeout against the slow path gives the timed-out text. The unknown target
        // xx, with no provider setting, gives the unavailable text.
        assertEquals("The translation timed out.", result(*advanced, "\"translationLibreTranslateEndpoint\": \"https://localhost/slow/translate\"", "\"translationTimeoutSeconds\": 1"))
        assertEquals("The translation service is unavailable.", result("\"translationTargetLanguage\": \"xx\""))
    }
}
