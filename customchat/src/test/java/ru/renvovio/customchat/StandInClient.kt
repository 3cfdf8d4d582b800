package ru.renvovio.customchat

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import standin.boot.Main

/** Starts the mod in the stand-in client, as stubs/run-client does, and returns what the client printed. */
fun launch(gameDir: Path, vararg actions: String): List<String> {
    val output = ByteArrayOutputStream()
    PrintStream(output, true, Charsets.UTF_8).use { out ->
        Main.run(gameDir, StringReader(actions.joinToString("\n")), out)
    }
    return output.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }
}

/** The drawn text lines of every dump in the output. */
fun List<String>.drawn(): List<String> = filter { it.startsWith("| ") }.map { it.removePrefix("| ") }

/** The actions that type a line into the custom chat and send it. */
fun command(text: String) = arrayOf("key t", "type $text", "key enter")

/** The chat HUD lines the client printed: command replies and server messages. */
fun hud(output: List<String>) = output.filter { it.startsWith("hud ") }.map { it.removePrefix("hud ") }

/** Writes config/custom-chat/NAME under the game directory. */
fun writeConfig(gameDir: Path, name: String, json: String): Path {
    val file = gameDir.resolve("config/custom-chat").resolve(name)
    Files.createDirectories(file.parent)
    Files.writeString(file, json)
    return file
}

fun configFile(gameDir: Path, name: String): Path = gameDir.resolve("config/custom-chat").resolve(name)
