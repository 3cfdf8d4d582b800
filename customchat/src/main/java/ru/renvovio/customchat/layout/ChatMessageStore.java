/*
 * Keeps one bounded, oldest-first list of HUD messages shared by every caller. Each public add
 * method builds a HudMessage for its source (outgoing, incoming, test or mock) and hands it to a
 * single synchronized add. Readers get an unmodifiable copy, so later adds or clears don't change
 * a list already returned.
 */
package ru.renvovio.customchat.layout;

import java.util.ArrayDeque;
import java.util.List;

/**
 * The Twitch HUD's messages, oldest first; at most 100 are kept.
 */
public final class ChatMessageStore {
    private static final int MAX_MESSAGES = 100;
    private static final ArrayDeque<HudMessage> MESSAGES = new ArrayDeque<>();

    private ChatMessageStore() {
    }

    public static synchronized List<HudMessage> getMessages() {
        return List.copyOf(MESSAGES);
    }

    /** The echo of a line this client sent. */
    public static void addOutgoingMessage(String username, String message, String channel) {
        add(new HudMessage(username, message, System.currentTimeMillis(), username, null, "", channel, MessageSource.OUTGOING, true, null, ""));
    }

    public static void addIncomingMessageAt(String username, String displayName, String message, String channel,
                                            Integer color, String rawBadges, long createdAtMillis) {
        add(new HudMessage(username, message, createdAtMillis, displayName, color, rawBadges, channel, MessageSource.INCOMING, false, null, ""));
    }

    /** Two sample lines that show how the HUD looks. */
    public static void addHudTestMessage() {
        // Both sample lines share one timestamp.
        long now = System.currentTimeMillis();
        add(new HudMessage("customchat", "Twitch HUD test message", now, "CustomChat", 0x9146FF, "", "", MessageSource.TEST, false, null, ""));
        add(new HudMessage("viewer", "Hello from the Twitch HUD!", now, "Viewer", 0x1E90FF, "", "", MessageSource.TEST, false, null, ""));
    }

    /** A mock-mode message; false when the username or the message is blank. */
    public static boolean addMessage(String username, String message) {
        if (username == null || username.isBlank() || message == null || message.isBlank()) {
            return false;
        }
        // Stores trimmed text; whitespace-only input was already rejected above.
        add(new HudMessage(username.trim(), message.trim()));
        return true;
    }

    public static synchronized void clearMessages() {
        MESSAGES.clear();
    }

    /**
     * Synchronized with the reader and clear, so eviction and append happen as one step: with 100
     * held, a new message first drops the oldest, leaving 100.
     */
    private static synchronized void add(HudMessage message) {
        if (MESSAGES.size() >= MAX_MESSAGES) {
            MESSAGES.removeFirst();
        }
        MESSAGES.addLast(message);
    }
}
