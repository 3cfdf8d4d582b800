/*
 * Drives the mod with scripted key, type and chat steps in a temporary game directory and checks
 * chat history in three ways: recalling sent lines with Ctrl+Up/Down, the per-context log files
 * under config/custom-chat, and the history list rebuilt on a new launch. That list comes from the
 * binary logs, or from the JSON lines once the binary files are deleted. Each test passes step
 * strings to launch and filters the returned lines by prefixes such as "sent ", "input " or the
 * drawn dump lines.
 */
package ru.renvovio.customchat

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChatHistoryTest {
    /**
     * JUnit gives each test method a fresh directory here, so contexts and logs from one test
     * never reach another.
     */
    @TempDir
    lateinit var gameDir: Path

    /**
     * Returns the one directory under the given root whose name starts with prefix. single throws
     * if none or more than one matches.
     */
    private fun contextDir(root: String, prefix: String): Path =
        gameDir.resolve("config/custom-chat").resolve(root).listDirectoryEntries().single { it.name.startsWith(prefix) }

    @Test
    fun sentLinesAreRecalledWithCtrlUpAndDown() {
        // The third chat is opened and sent empty, and it adds no sent line. In the last chat,
        // draft is typed, the two Ctrl+Up steps walk back from the newest sent line to the older
        // one, and the two Ctrl+Down steps return to the typed draft.
        val output = launch(
            gameDir,
            "key t", "type hello there", "key enter",
            "key slash", "type spawn", "key enter",
            "key t", "key enter",
            "key t", "type draft", "key up ctrl", "input", "key up ctrl", "input", "key down ctrl", "key down ctrl", "input",
        )
        assertEquals(listOf("sent hello there", "sent /spawn"), output.filter { it.startsWith("sent ") })
        // Traced: the first Ctrl+Up gives /spawn, the second gives hello there, and going down
        // past the newest line gives draft back.
        assertEquals(listOf("input /spawn", "input hello there", "input draft"), output.filter { it.startsWith("input ") })
    }

    @Test
    fun messagesEnterTheHistoryAndEachContextsLogs() {
        launch(
            gameDir,
            "key t", "type hello there", "key enter",
            "key slash", "type login secret123", "key enter",
            "chat Alex first", "chat Alex first", "game Welcome to the server",
            "join singleplayer My World", "chat Steve in world",
        )
        val server = contextDir("logs", "server_play_standin_test")
        val readable = Files.readAllLines(server.resolve("readable/all.log")).map { it.substringAfter("] ") }
        // The /login argument is logged as [REDACTED], and the two identical Alex lines appear
        // once. substringAfter drops the leading bracketed prefix of each line.
        assertEquals(listOf("[COMMAND] /login [REDACTED]", "[CHAT] <Alex> first", "[SYSTEM] Welcome to the server"), readable.filterNot { it.contains("hello there") })
        // The raw password must not reach the JSON lines file either.
        assertFalse(Files.readString(server.resolve("all.jsonl")).contains("secret123"))
        assertTrue(Files.exists(contextDir("binary-logs", "server_play_standin_test").resolve("history.glog")))
        assertTrue(Files.exists(contextDir("binary-logs", "server_play_standin_test").resolve("history.gidx")))
        // After the join, Steve's line goes only to the world's context, whose directory starts
        // with the lowercased world name joined by an underscore.
        val world = contextDir("logs", "singleplayer_my_world")
        assertEquals(listOf("[CHAT] <Steve> in world"), Files.readAllLines(world.resolve("readable/all.log")).map { it.substringAfter("] ") })
    }

    @Test
    fun historyShowsOneCopyOfDuplicatesAndEchoesAndComesBackAfterARestart() {
        val first = launch(gameDir, "key t", "type hello there", "key enter", "chat Alex first", "chat Alex first", "key t", "dump")
        val history = first.drawn().filter { it.startsWith("[") }.map { it.substringAfter("] ") }
        // The two identical Alex messages show as one history entry.
        assertEquals(listOf("<Player> hello there", "<Alex> first"), history)

        // Binary logs are read first; without them the JSON lines give the same history.
        val again = launch(gameDir, "key t", "dump").drawn().filter { it.startsWith("[") }.map { it.substringAfter("] ") }
        assertTrue(again.containsAll(listOf("<Player> hello there", "<Alex> first")), again.toString())
        // Deletes only files and keeps the directories, so the next launch finds empty binary log
        // folders.
        Files.walk(gameDir.resolve("config/custom-chat/binary-logs")).filter { !it.isDirectory() }.forEach(Files::delete)
        val fromJson = launch(gameDir, "key t", "dump").drawn().filter { it.startsWith("[") }.map { it.substringAfter("] ") }
        assertTrue(fromJson.containsAll(listOf("<Player> hello there", "<Alex> first")), fromJson.toString())
    }
}
