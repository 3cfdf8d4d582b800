package ru.renvovio.logstore

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.renvovio.logstore.tools.GardeLogStoreCli

class GardeLogStoreCliTest {
    @TempDir
    lateinit var dir: Path

    private class Run(val exit: Int, val out: String, val err: String)

    /** Runs the CLI in its own JVM, as a user runs it. */
    private fun cli(vararg args: String): Run {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val command = listOf(java, "-cp", System.getProperty("java.class.path"), GardeLogStoreCli::class.java.name) + args
        val out = dir.resolve("out.txt").toFile()
        val err = dir.resolve("err.txt").toFile()
        val process = ProcessBuilder(command).redirectOutput(out).redirectError(err).start()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return Run(process.exitValue(), out.readText(), err.readText())
    }

    @Test
    fun viewExportAndVerify() {
        GardeLogStore.open(dir, "chat").use { store ->
            store.appendText(text = "first", timestampMillis = 10)
            store.appendText(type = 2, text = "line\nbreak", timestampMillis = 20)
        }

        val view = cli("view", dir.toString(), "chat", "--last", "1")
        assertEquals(0, view.exit)
        assertEquals("[id=2 timestampMillis=20 type=2 flags=0 size=10] line\\nbreak\n", view.out)

        val jsonl = dir.resolve("chat.jsonl")
        assertEquals("Exported 2 records to $jsonl\n", cli("export-jsonl", dir.toString(), "chat", jsonl.toString()).out)
        assertEquals(2, Files.readAllLines(jsonl).size)

        val txt = dir.resolve("chat.txt")
        cli("export-txt", dir.toString(), "chat", txt.toString())
        assertEquals("[id=1 timestampMillis=10 type=0 flags=0 size=5] first", Files.readAllLines(txt)[0])

        assertEquals("valid=true records=2 indexEntries=2\n", cli("verify", dir.toString(), "chat").out)
    }

    @Test
    fun usageAndBadLast() {
        for (args in listOf(arrayOf(), arrayOf("nope"))) {
            val run = cli(*args)
            assertEquals(0, run.exit)
            assertTrue(run.err.startsWith("Usage:"))
        }
        val negative = cli("view", dir.toString(), "chat", "--last", "-1")
        assertEquals(1, negative.exit)
        assertEquals("--last must not be negative.\n", negative.err)
        assertEquals(1, cli("view", dir.toString(), "chat", "--last").exit)
    }
}
