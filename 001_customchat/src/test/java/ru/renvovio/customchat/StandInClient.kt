package ru.renvovio.customchat

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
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
