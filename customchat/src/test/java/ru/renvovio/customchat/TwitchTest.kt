package ru.renvovio.customchat

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.servers.StandInServers

class TwitchTest {
    @TempDir
    lateinit var gameDir: Path

    private fun twitch(vararg settings: String) = writeConfig(
        gameDir, "custom-chat.json",
        """{"twitchHud": {"enabled": true, "channelLogin": "streamer", "usernameLogin": "player", "oauthToken": "oauth:standintoken",
            "allowSendingToTwitch": true${settings.joinToString("") { ", $it" }}}}""",
    )


    @Test
    fun connectStatusDisconnectReconnectAndAutoConnect() {
        twitch()
        val output = launch(
            gameDir, *command("/customchat twitchhud connect streamer"), "wait 1000", *command("/customchat twitchhud status"),
            *command("/customchat twitchhud disconnect"), *command("/customchat twitchhud status"),
            *command("/customchat twitchhud connect"), "wait 1000", *command("/customchat twitchhud status"),
            *command("/customchat twitchhud reconnect"), "wait 1000", *command("/customchat twitchhud status"),
        )
        val hud = hud(output)
        assertEquals(2, hud.count { it == "Connecting to #streamer: Connecting" }, "connect without a channel uses the configured one")
        assertEquals(listOf("IRC: Connected", "IRC: Disconnected", "IRC: Connected", "IRC: Connected"), hud.filter { it.startsWith("IRC: ") })
        assertContains(hud, "Disconnected from Twitch.")

        twitch("\"autoConnect\": true")
        assertContains(hud(launch(gameDir, "wait 1000", *command("/customchat twitchhud status"))), "IRC: Connected")
    }

    @Test
    fun wrongTokenAndUnreachableServerEndInErrors() {
        twitch("\"oauthToken\": \"oauth:wrong\"", "\"reconnectEnabled\": false")
        val refused = hud(launch(gameDir, *command("/customchat twitchhud connect"), *command("/customchat twitchhud connect streamer"), "wait 1000", *command("/customchat twitchhud status")))
        assertContains(refused, "IRC: Authentication failed")

        twitch("\"reconnectEnabled\": false")
        val servers = System.getProperty("standin.servers")
        StandInServers.stop()
        System.clearProperty("standin.servers")
        try {
            val unreachable = hud(launch(gameDir, *command("/customchat twitchhud connect streamer"), "wait 1000", *command("/customchat twitchhud status")))
            assertContains(unreachable, "IRC: Network error", unreachable.toString())
        } finally {
            System.setProperty("standin.servers", servers)
        }
    }

    @Test
    fun aDroppedConnectionIsRetriedWithGrowingDelays() {
        twitch("\"autoConnect\": true", "\"reconnectDelaySeconds\": 1")
        val output = launch(
            gameDir, "wait 1000", "servers stop", "wait 300", *command("/customchat twitchhud status"),
            "wait 3500", "servers start", "wait 4500", *command("/customchat twitchhud status"),
        )
        val irc = hud(output).filter { it.startsWith("IRC: ") }
        assertEquals(listOf("IRC: Reconnecting", "IRC: Connected"), irc)
    }

    @Test
    fun channelMessagesShowInTheHudUntilTheyExpire() {
        twitch("\"autoConnect\": true", "\"maxVisibleMessages\": 2", "\"messageLifetimeSeconds\": 2")
        val output = launch(
            gameDir, "wait 1000",
            "twitch streamer Bob color=#FF4500;display-name=Bob;badges=moderator/1 first one",
            "twitch streamer Ann second one", "twitch streamer Cid third one", "wait 300", "dump", "png hud.png",
            "key t", "dump", "key escape", "wait 2500", "dump",
        )
        val dumps = output.joinToString("\n").split("| Twitch #streamer")
        assertTrue(dumps[1].contains("| ann:") && dumps[1].contains("| cid:") && !dumps[1].contains("| Bob:"), dumps[1])
        assertTrue(dumps[2].contains("| cid:"), dumps[2])
        assertFalse(dumps[3].contains("| cid:"), dumps[3])

        twitch("\"autoConnect\": true")
        val quoted = launch(
            gameDir, "wait 1000", "twitch streamer Bob color=#FF4500;display-name=Bob hi", "wait 300", "png hud.png",
            "twitch streamer Ann Error logging in is a chat line", "wait 300", *command("/customchat twitchhud status"),
        )
        val image = ImageIO.read(gameDir.resolve("hud.png").toFile())
        assertTrue((0 until image.width).any { x -> (0 until 60).any { y -> image.getRGB(x, y) and 0xFFFFFF == 0xFF4500 } }, "Bob's colour is drawn")
        assertContains(hud(quoted), "IRC: Connected", "a chat line quoting a login failure is no login failure")
    }

    @Test
    fun sendingAndItsRefusals() {
        twitch("\"autoConnect\": true")
        val output = launch(
            gameDir, "wait 1000", *command("/customchat twitchhud send hi all"), *command("/t hello from minecraft"), *command("/t"),
            "wait 300", *command("/customchat twitchhud disconnect"), *command("/t after"),
        )
        assertEquals(listOf("twitch received #streamer player: hi all", "twitch received #streamer player: hello from minecraft"),
            output.filter { it.startsWith("twitch received") })
        val hud = hud(output)
        assertEquals(2, hud.count { it == "Sent to Twitch." })
        assertContains(hud, "The message is empty.")
        assertContains(hud, "Not connected to Twitch.")
        assertFalse(output.contains("sent /t hello from minecraft"), "the custom command never reaches the server")

        twitch("\"autoConnect\": true", "\"allowSendingToTwitch\": false")
        assertContains(hud(launch(gameDir, "wait 1000", *command("/t hello"))), "Sending to Twitch is turned off in the settings.")
    }

    @Test
    fun hudCommands() {
        twitch("\"enabled\": false")
        val output = launch(
            gameDir, *command("/customchat twitchhud add Bob hi"), *command("/customchat twitchhud on"), *command("/customchat twitchhud toggle"),
            *command("/customchat twitchhud toggle"), *command("/customchat twitchhud test"), *command("/customchat twitchhud add Bob mock hello"),
            "dump", *command("/customchat twitchhud clear"), "dump", *command("/customchat settings"), "screen",
        )
        val hud = hud(output)
        assertEquals("The Twitch HUD is turned off.", hud[0])
        assertEquals(listOf("Twitch HUD turned on.", "Twitch HUD turned off.", "Twitch HUD turned on."),
            hud.filter { it.startsWith("Twitch HUD turned") })
        assertContains(hud, "Message from Bob added.")
        val dumps = output.joinToString("\n").split("| Twitch #streamer")
        assertTrue(dumps[1].contains("| mock") && dumps[1].contains("| HUD!"), dumps[1])
        assertFalse(dumps[2].contains("| mock"), dumps[2])
        assertEquals("screen ru.renvovio.customchat.layout.ChatSettingsScreen", output.last { it.startsWith("screen ") })
        assertTrue(JsonParser.parseString(Files.readString(configFile(gameDir, "custom-chat.json"))).asJsonObject["twitchHud"].asJsonObject["enabled"].asBoolean)
    }
}
