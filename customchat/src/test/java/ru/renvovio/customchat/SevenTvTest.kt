/*
 * Drives 7TV emote loading through the customchat commands and the Twitch HUD: reload, status,
 * find and clearcache, what an unknown channel, a refused token and unreachable hosts leave
 * behind, and how emotes are drawn scaled or as their names. Each test writes a config, launches
 * the game with a script and checks HUD lines or a screenshot.
 */
package ru.renvovio.customchat

import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.servers.StandInServers

class SevenTvTest {
    @TempDir
    lateinit var gameDir: Path

    /**
     * Turns the Twitch HUD on for the given login with a fixed username and token; each extra
     * setting is appended as a further member, e.g. "\"sevenTvFallbackText\": false".
     */
    private fun channel(login: String, vararg settings: String) = writeConfig(
        gameDir, "custom-chat.json",
        """{"twitchHud": {"enabled": true, "channelLogin": "$login", "usernameLogin": "player", "oauthToken": "oauth:standintoken",
            "autoConnect": true${settings.joinToString("") { ", $it" }}}}""",
    )


    @Test
    fun reloadStatusFindAndClearCache() {
        channel("streamer")
        val hud = hud(launch(
            gameDir, *command("/customchat twitchhud 7tv reload"), "wait 1000", *command("/customchat twitchhud 7tv status"),
            *command("/customchat twitchhud 7tv find PogU"), "wait 500", *command("/customchat twitchhud 7tv find PogU"),
            *command("/customchat twitchhud 7tv find Nope"),
            *command("/customchat twitchhud 7tv clearcache"), *command("/customchat twitchhud 7tv status"),
        ))
        // One reload gives three global emotes and one channel emote; the second find, after a
        // wait, sees PogU's image loaded, and the static emote uses 1x.png.
        assertContains(hud, "7TV emotes reloaded.")
        assertContains(hud, "Global emotes: 3")
        assertContains(hud, "Channel emotes: 1")
        assertContains(hud, "Global: EZ, Clap, Gone")
        assertContains(hud, "Channel: PogU")
        assertContains(hud, "PogU found (channel)")
        assertContains(hud, "Channel: id=01chanpog size=28x28 static url=https://cdn.7tv.app/emote/01chanpog/1x.png")
        assertContains(hud, "Image: loaded")
        assertContains(hud, "No emote named Nope.")
        assertContains(hud, "7TV cache cleared.")
        // Clearing the cache brings the counts back to zero.
        assertContains(hud, "Global emotes: 0")
    }

    @Test
    fun unknownChannelAndUnreachableHostKeepTheStaleCache() {
        channel("nobody")
        val unknown = hud(launch(gameDir, *command("/customchat twitchhud 7tv reload"), "wait 1000", *command("/customchat twitchhud 7tv status")))
        // Twitch has no user "nobody", so the channel set is empty but the reload still succeeds.
        assertContains(unknown, "7TV emotes reloaded.")
        assertContains(unknown, "Channel emotes: 0")
        assertContains(unknown, "Global emotes: 3")

        // A token Twitch refuses is a channel load error.
        val refused = gameDir.resolve("refused")
        writeConfig(refused, "custom-chat.json", """{"twitchHud": {"channelLogin": "streamer", "oauthToken": "oauth:wrong"}}""")
        val refusedHud = hud(launch(refused, *command("/customchat twitchhud 7tv reload"), "wait 1000", *command("/customchat twitchhud 7tv status")))
        // The refused token surfaces as the validate host and its status, under the channel
        // prefix.
        assertContains(refusedHud, "Last error: channel:id.twitch.tv answered HTTP 401")

        // Unreachable: with no cache the reload ends in an error; with a cache the stale sets are kept.
        val servers = System.getProperty("standin.servers")
        // Stopping the servers named in standin.servers and clearing the property leaves the hosts
        // unreachable; the finally block restores the property.
        StandInServers.stop()
        System.clearProperty("standin.servers")
        try {
            val empty = gameDir.resolve("empty")
            writeConfig(empty, "custom-chat.json", """{"twitchHud": {"channelLogin": "streamer"}}""")
            // A fresh directory has no cache, so the reload fails with the global load as its
            // error.
            val failed = hud(launch(empty, *command("/customchat twitchhud 7tv reload"), "wait 1000", *command("/customchat twitchhud 7tv status")))
            assertTrue(failed.any { it.startsWith("7TV reload failed: ") }, failed.toString())
            assertTrue(failed.any { it.startsWith("Last error: global:") }, failed.toString())
            // gameDir still holds the sets from this test's first launch, so the failed reload
            // keeps three global emotes.
            val stale = hud(launch(gameDir, *command("/customchat twitchhud 7tv reload"), "wait 1000", *command("/customchat twitchhud 7tv status")))
            assertContains(stale, "Global emotes: 3")
        } finally {
            System.setProperty("standin.servers", servers)
        }
    }

    @Test
    fun emotesInHudMessagesDrawTheirImageOrFallbackText() {
        channel("streamer", "\"sevenTvEmoteScale\": 2.0")
        val output = launch(gameDir, "wait 1000", "twitch streamer Bob PogU and Gone EZ", "wait 300", "dump", "wait 500", "dump", "png emote.png")
        val dumps = output.joinToString("\n").split("| Twitch #streamer")
        assertTrue(dumps[1].contains("| EZ"), "pending images show their name: ${dumps[1]}")
        // At the first dump EZ's image is still pending and shows as text; by the second, EZ and
        // PogU are images and only Gone is text.
        assertTrue(dumps[2].contains("| Gone") && !dumps[2].contains("| EZ") && !dumps[2].contains("| PogU"), dumps[2])
        val image = ImageIO.read(gameDir.resolve("emote.png").toFile())
        // Counts pixels of exactly 0xF4B400 in the top 80 rows; at scale 2.0 and a 9-pixel font,
        // EZ should cover at least 18 by 18, i.e. 324 pixels.
        val yellow = (0 until image.width).sumOf { x -> (0 until 80).count { y -> image.getRGB(x, y) and 0xFFFFFF == 0xF4B400 } }
        assertTrue(yellow >= 18 * 18, "EZ is drawn at twice the font height: $yellow pixels")

        channel("streamer", "\"sevenTvFallbackText\": false")
        val noFallback = launch(gameDir, "wait 1000", "twitch streamer Bob Gone", "wait 800", "dump")
        // With fallback text off, Gone is not drawn even as its name.
        assertFalse(noFallback.drawn().contains("Gone"), noFallback.toString())
    }
}
