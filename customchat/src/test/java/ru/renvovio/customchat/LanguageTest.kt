/*
 * Checks the English language file against the code. Every key written as a quoted literal in the
 * main sources must be present, and so must the keys of every ChatInputStyle and SendStatus value.
 * A second test checks that screens, command replies and the HUD show translated text, not raw
 * keys.
 */
package ru.renvovio.customchat

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.renvovio.customchat.client.config.ChatInputStyle
import ru.renvovio.customchat.layout.SendStatus

class LanguageTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * Matches a quoted key with one of the five prefixes and at least one more character, ending
     * in a letter, digit or underscore. A literal ending in a dot, such as a prefix joined to a
     * name at runtime, is skipped.
     */
    private val keyPattern = Regex(""""((?:screen\.custom_chat|config\.custom_chat|customchat|key\.custom_chat|text\.custom_chat)\.[A-Za-z0-9_.]*[A-Za-z0-9_])"""")

    @Test
    fun everyKeyTheCodeNamesIsInTheLanguageFile() {
        val lang = JsonParser.parseString(Files.readString(Path.of("src/main/resources/assets/custom-chat/lang/en_us.json"))).asJsonObject
        val named = Files.walk(Path.of("src/main/java")).filter { it.extension == "kt" || it.extension == "java" }.toList()
            .flatMap { file -> keyPattern.findAll(Files.readString(file)).map { it.groupValues[1] } }.toSet() +
            ChatInputStyle.values().map { it.langKey } + SendStatus.values().map { it.translationKey }
        // Comparing against an empty list prints the sorted missing keys when this fails.
        assertEquals(emptyList(), named.filterNot(lang::has).sorted())
    }

    @Test
    fun screensAndRepliesShowTextNotKeys() {
        val output = launch(
            gameDir, "chat Alex hello", "key t", "dump", "clicktext right shift hello", "dump", "key escape", "key escape",
            "bind key.custom_chat.open_logs l", "key l", "dump", "key escape", "modmenu", "dump", "key escape", "key escape",
            *listOf("settings", "twitchhud status", "twitchhud test", "twitchhud 7tv status", "twitchhud send hi").flatMap {
                listOf("key t", "type /customchat $it", "key enter", "dump")
            }.toTypedArray(),
        )
        // Only lines that start with "| " or "hud " are shown text. The check for more than 50
        // lines keeps the next assert from passing on empty output.
        val shown = output.filter { it.startsWith("| ") || it.startsWith("hud ") }
        assertTrue(shown.size > 50, output.toString())
        assertEquals(emptyList(), shown.filter { it.contains(Regex("""(custom_chat|customchat)\.\w""")) })
    }
}
