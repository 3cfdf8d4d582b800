/*
 * Each frame, messages are filtered by age and trimmed to the newest few. Each becomes segments
 * (optional timestamp, name, tokenized body) laid out by MessageLayout at the panel's inner width.
 * The summed heights size a background panel anchored to a screen corner. renderHud and
 * renderChatScreen both end in render, which returns at once while the config is disabled.
 */
package ru.renvovio.customchat.layout

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332

/**
 * Draws the Twitch HUD from ChatMessageStore: a panel at the configured corner and width with the
 * newest unexpired messages (at most maxVisibleMessages), an optional title with the connection
 * status, and timestamps when enabled. In game it is drawn by the HUD callback; while the custom
 * chat is open, the chat screen draws it when showWhileChatOpen is set.
 */
object TwitchHudRenderer {
    private const val MARGIN = 6
    private const val PADDING = 4
    private const val TIMESTAMP_COLOR = 0xFF9CA3AF.toInt()
    private const val TITLE_COLOR = 0xFFB794F4.toInt()
    private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

    /** The in-game HUD; skipped under the custom chat, which draws the HUD itself. */
    @JvmStatic
    fun renderHud(g: class_332) {
        // Any screen other than CustomChatScreen, or none, still gets the in-game HUD.
        if (class_310.method_1551().field_1755 !is CustomChatScreen) {
            render(g)
        }
    }

    fun renderChatScreen(g: class_332) {
        if (ChatConfigAccess.getConfig().showWhileChatOpen) {
            render(g)
        }
    }

    private fun render(g: class_332) {
        val settings = ChatConfigAccess.getConfig()
        if (!settings.enabled) {
            return
        }
        val client = class_310.method_1551()
        val textRenderer = client.field_1772
        val now = System.currentTimeMillis()
        val lifetimeMillis = settings.messageLifetimeSeconds * 1000L
        val messages = ChatMessageStore.getMessages()
            .filter { now - it.createdAtMillis <= lifetimeMillis }
            .takeLast(settings.maxVisibleMessages)
        if (messages.isEmpty() && !settings.showEmptyTwitchHudPanel) {
            return
        }
        val width = settings.width
        val contentWidth = width - PADDING * 2
        val title = titleText(settings)
        val layouts = messages.map { message ->
            val segments = ArrayList<MessageSegment>()
            if (settings.showTimestamps) {
                segments += StyledText("[" + TIME_FORMAT.format(Instant.ofEpochMilli(message.createdAtMillis)) + "] ", TIMESTAMP_COLOR)
            }
            // A null color falls back to white, given as 0xFFFFFF without an alpha byte.
            segments += StyledText(message.displayName + ": ", message.color ?: 0xFFFFFF, true)
            segments += MessageTokenizer.tokenize(message.message, 0xFFFFFF)
            MessageLayout.layout(segments, contentWidth, textRenderer, settings)
        }
        // Two extra pixels separate the title from the first message.
        val titleHeight = if (title != null) textRenderer.field_2000 + 2 else 0
        val height = PADDING * 2 + titleHeight + layouts.sumOf { it.totalHeight }
        val position = HudPosition.fromId(settings.position)
        val screenWidth = g.method_51421()
        val screenHeight = g.method_51443()
        // Example: screen 400 wide, width 200, a right-hand corner gives left = 400 - 200 - 6 =
        // 194.
        val left = if (position == HudPosition.TOP_LEFT || position == HudPosition.BOTTOM_LEFT) MARGIN else screenWidth - width - MARGIN
        val top = if (position == HudPosition.TOP_LEFT || position == HudPosition.TOP_RIGHT) MARGIN else screenHeight - height - MARGIN
        // Opacity is clamped to 0..1 and shifted into the top byte over black; 0.5 gives 127, i.e.
        // 0x7F000000.
        val alpha = (settings.backgroundOpacity.coerceIn(0.0, 1.0) * 255).toInt()
        g.method_25294(left, top, left + width, top + height, alpha shl 24)
        var y = top + PADDING
        if (title != null) {
            g.method_27535(textRenderer, title, left + PADDING, y, TITLE_COLOR)
            y += titleHeight
        }
        for (layout in layouts) {
            // The panel's bottom edge, top + height, is passed as a limit for each message.
            MessageLayout.draw(g, textRenderer, layout, left + PADDING, y, top + height)
            y += layout.totalHeight
        }
    }

    private fun titleText(settings: TwitchSettings): class_2561? {
        if (!settings.showTitle && !settings.showConnectionStatus) {
            return null
        }
        val title = class_2561.method_43473()
        if (settings.showTitle) {
            val channel = TwitchSettings.normalizeChannelLogin(settings.channelLogin)
            // A blank normalized channel shows as "-", otherwise the login prefixed with #.
            title.method_10852(class_2561.method_43469("customchat.twitchHud.title", if (channel.isBlank()) "-" else "#$channel"))
        }
        if (settings.showConnectionStatus) {
            // The separator appears only when both the title and the status are shown.
            if (settings.showTitle) title.method_27693(" · ")
            title.method_10852(class_2561.method_43471(TwitchChatManager.getStatus().translationKey))
        }
        return title
    }
}
