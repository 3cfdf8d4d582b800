/*
 * Mutable settings for the chat HUD, the connection and the emote options, with public fields that
 * may hold out-of-range raw values. Numeric getters clamp on each read without writing back.
 * normalize() rewrites the fields in place using the same clamps plus text cleanup for logins,
 * token, command and position. Limits and defaults live in the static constants, and the static
 * helpers can also be used alone to check or clean a single value.
 */
package ru.renvovio.customchat.layout;

import java.util.Locale;
import java.util.Set;

public class TwitchSettings {
    public boolean enabled = false;
    public String channelLogin = "";
    public String usernameLogin = "";
    public String oauthToken = "";
    public boolean allowSendingToTwitch = false;
    public boolean enableCustomTwitchCommand = true;
    public String customTwitchCommand = DEFAULT_CUSTOM_TWITCH_COMMAND;

    public boolean autoConnect = false;
    public boolean reconnectEnabled = true;
    public int reconnectDelaySeconds = DEFAULT_RECONNECT_DELAY_SECONDS;

    public boolean showConnectionStatus = true;
    public boolean showWhileChatOpen = true;
    public boolean showEmptyTwitchHudPanel = true;

    public boolean mockMode = true;

    public String position = DEFAULT_POSITION;
    public int maxVisibleMessages = DEFAULT_MAX_VISIBLE_MESSAGES;
    public int messageLifetimeSeconds = DEFAULT_MESSAGE_LIFETIME_SECONDS;
    public int width = DEFAULT_WIDTH;
    public double backgroundOpacity = DEFAULT_BACKGROUND_OPACITY;

    public boolean showTimestamps = true;
    public boolean showTitle = true;

    public boolean sevenTvEmotesEnabled = true;
    public boolean sevenTvGlobalEnabled = true;
    public boolean sevenTvChannelEnabled = true;
    public double sevenTvEmoteScale = DEFAULT_SEVEN_TV_EMOTE_SCALE;
    public int sevenTvCacheTtlMinutes = DEFAULT_SEVEN_TV_CACHE_TTL_MINUTES;
    public boolean sevenTvFallbackText = true;
    public boolean sevenTvAnimatedEmotes = false;
    public boolean sevenTvDebug = false;

    public boolean debug = false;

    /**
     * Fallbacks used as initial field values and as results for bad input: non-finite opacity or
     * emote scale, an invalid command, and an unknown position, which reads as TOP_RIGHT to match
     * top_right.
     */
    public static final String DEFAULT_POSITION = "top_right";
    public static final int DEFAULT_MAX_VISIBLE_MESSAGES = 6;
    public static final int DEFAULT_MESSAGE_LIFETIME_SECONDS = 12;
    public static final int DEFAULT_WIDTH = 260;
    public static final double DEFAULT_BACKGROUND_OPACITY = 0.45;
    public static final int DEFAULT_RECONNECT_DELAY_SECONDS = 5;
    public static final String DEFAULT_CUSTOM_TWITCH_COMMAND = "/t";
    public static final double DEFAULT_SEVEN_TV_EMOTE_SCALE = 1.15;
    public static final int DEFAULT_SEVEN_TV_CACHE_TTL_MINUTES = 360;

    /**
     * Inclusive bounds applied by the clamp helpers. A value at either bound is kept, so width 160
     * stays 160 while 100 becomes 160.
     */
    public static final int MIN_MAX_VISIBLE_MESSAGES = 1;
    public static final int MAX_MAX_VISIBLE_MESSAGES = 20;
    public static final int MIN_MESSAGE_LIFETIME_SECONDS = 1;
    public static final int MAX_MESSAGE_LIFETIME_SECONDS = 300;
    public static final int MIN_WIDTH = 160;
    public static final int MAX_WIDTH = 520;
    public static final int MIN_RECONNECT_DELAY_SECONDS = 1;
    public static final int MAX_RECONNECT_DELAY_SECONDS = 300;
    public static final int MIN_SEVEN_TV_CACHE_TTL_MINUTES = 5;
    public static final int MAX_SEVEN_TV_CACHE_TTL_MINUTES = 1440;
    public static final double MIN_SEVEN_TV_EMOTE_SCALE = 0.75;
    public static final double MAX_SEVEN_TV_EMOTE_SCALE = 2.0;
    /**
     * Command length bounds are counted after trimming.
     */
    public static final int MIN_CUSTOM_TWITCH_COMMAND_LENGTH = 2;
    public static final int MAX_CUSTOM_TWITCH_COMMAND_LENGTH = 32;

    /**
     * The login cap counts characters kept after filtering; the token cap counts non-whitespace
     * characters kept.
     */
    private static final int MAX_LOGIN_LENGTH = 25;
    private static final int MAX_TOKEN_LENGTH = 512;
    /**
     * A custom command must begin with one of these characters.
     */
    private static final Set<Character> CUSTOM_TWITCH_COMMAND_START_CHARS = Set.of('/', '.', '!', '#');

    /**
     * Unknown or empty position text reads as TOP_RIGHT.
     */
    public HudPosition getHudPosition() {
        return HudPosition.fromId(position);
    }

    /**
     * Each numeric getter clamps on read but leaves the field unchanged; only normalize() stores
     * the clamped value.
     */
    public int getMaxVisibleMessages() {
        return clampMaxVisibleMessages(maxVisibleMessages);
    }

    public int getMessageLifetimeSeconds() {
        return clampMessageLifetime(messageLifetimeSeconds);
    }

    public int getWidth() {
        return clampWidth(width);
    }

    public double getBackgroundOpacity() {
        return clampBackgroundOpacity(backgroundOpacity);
    }

    public int getReconnectDelaySeconds() {
        return clampReconnectDelay(reconnectDelaySeconds);
    }

    public double getSevenTvEmoteScale() {
        return clampSevenTvEmoteScale(sevenTvEmoteScale);
    }

    public int getSevenTvCacheTtlMinutes() {
        return clampSevenTvCacheTtl(sevenTvCacheTtlMinutes);
    }

    /**
     * Rewrites each text and numeric field in place and leaves boolean flags untouched.
     * usernameLogin goes through the same cleaning as channelLogin.
     */
    public void normalize() {
        channelLogin = normalizeChannelLogin(channelLogin);
        usernameLogin = normalizeChannelLogin(usernameLogin);
        oauthToken = normalizeOauthToken(oauthToken);
        customTwitchCommand = normalizeCustomTwitchCommand(customTwitchCommand);
        reconnectDelaySeconds = clampReconnectDelay(reconnectDelaySeconds);
        position = normalizePosition(position);
        maxVisibleMessages = clampMaxVisibleMessages(maxVisibleMessages);
        messageLifetimeSeconds = clampMessageLifetime(messageLifetimeSeconds);
        width = clampWidth(width);
        backgroundOpacity = clampBackgroundOpacity(backgroundOpacity);
        sevenTvEmoteScale = clampSevenTvEmoteScale(sevenTvEmoteScale);
        sevenTvCacheTtlMinutes = clampSevenTvCacheTtl(sevenTvCacheTtlMinutes);
    }

    public static String normalizePosition(String value) {
        return HudPosition.fromId(value).getId();
    }

    /**
     * Example: ' #My_Chan-Name! ' has doubled U+FFFD removed, is trimmed, loses the '#' and is
     * lowercased to 'my_chan-name!'. Keeping only letters, digits and '_' then gives
     * 'my_channame'. At most 25 kept chars are returned, and null gives empty. Non-ASCII letters
     * also pass Character.isLetterOrDigit.
     */
    public static String normalizeChannelLogin(String value) {
        String stripped = value == null ? "" : value.replace("\ufffd\ufffd", "").trim();
        if (stripped.startsWith("#")) {
            stripped = stripped.substring(1);
        }

        stripped = stripped.toLowerCase(Locale.ROOT);
        StringBuilder normalized = new StringBuilder(MAX_LOGIN_LENGTH);
        for (int i = 0; i < stripped.length() && normalized.length() < MAX_LOGIN_LENGTH; i++) {
            char character = stripped.charAt(i);
            if (Character.isLetterOrDigit(character) || character == '_') {
                normalized.append(character);
            }
        }
        return normalized.toString();
    }

    /**
     * A leading 'oauth:' in any letter case is cut off, then every whitespace character anywhere
     * is removed and at most 512 are kept, so 'OAuth:ab cd' gives 'abcd'.
     */
    public static String normalizeOauthToken(String value) {
        String stripped = (value == null ? "" : value).replace("\ufffd\ufffd", "").trim();
        String prefix = getOauthPrefix();
        if (stripped.regionMatches(true, 0, prefix, 0, prefix.length())) {
            // After a prefix match, the first ':' is the one that ends the prefix, so this cuts
            // exactly that prefix.
            stripped = stripped.substring(stripped.indexOf(':') + 1);
        }

        StringBuilder normalized = new StringBuilder(Math.min(MAX_TOKEN_LENGTH, stripped.length()));
        for (int i = 0; i < stripped.length() && normalized.length() < MAX_TOKEN_LENGTH; i++) {
            char character = stripped.charAt(i);
            if (!Character.isWhitespace(character)) {
                normalized.append(character);
            }
        }
        return normalized.toString();
    }

    /**
     * Stores the trimmed text when it is valid and '/t' otherwise, so null, '' or 'x' all become
     * '/t'.
     */
    public static String normalizeCustomTwitchCommand(String value) {
        String stripped = (value == null ? "" : value).replace("\ufffd\ufffd", "").trim();
        return isValidCustomTwitchCommand(stripped) ? stripped : DEFAULT_CUSTOM_TWITCH_COMMAND;
    }

    /**
     * Valid means no CR or LF anywhere, 2 to 32 chars after trimming, a first char of '/', '.',
     * '!' or '#', and no inner whitespace. '/tw' and ' !go ' pass, '/' is too short, and '/t x'
     * has a space.
     */
    public static boolean isValidCustomTwitchCommand(String value) {
        // CR and LF are checked before trimming, because trim would otherwise remove them at the
        // ends.
        if (value == null || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            return false;
        }
        String stripped = value.trim();
        if (stripped.length() < MIN_CUSTOM_TWITCH_COMMAND_LENGTH || stripped.length() > MAX_CUSTOM_TWITCH_COMMAND_LENGTH) {
            return false;
        }
        if (stripped.isEmpty() || !CUSTOM_TWITCH_COMMAND_START_CHARS.contains(stripped.charAt(0))) {
            return false;
        }
        for (int i = 0; i < stripped.length(); i++) {
            char character = stripped.charAt(i);
            if (Character.isWhitespace(character) || character == '\r' || character == '\n') {
                return false;
            }
        }
        return true;
    }

    public static int clampReconnectDelay(int value) {
        return clampInt(value, MIN_RECONNECT_DELAY_SECONDS, MAX_RECONNECT_DELAY_SECONDS);
    }

    public static int clampMaxVisibleMessages(int value) {
        return clampInt(value, MIN_MAX_VISIBLE_MESSAGES, MAX_MAX_VISIBLE_MESSAGES);
    }

    public static int clampMessageLifetime(int value) {
        return clampInt(value, MIN_MESSAGE_LIFETIME_SECONDS, MAX_MESSAGE_LIFETIME_SECONDS);
    }

    public static int clampWidth(int value) {
        return clampInt(value, MIN_WIDTH, MAX_WIDTH);
    }

    /**
     * NaN or infinity gives the default 0.45; other values are held to 0.0..1.0, so 1.3 becomes
     * 1.0.
     */
    public static double clampBackgroundOpacity(double value) {
        return Double.isFinite(value) ? clampDouble(value, 0.0, 1.0) : DEFAULT_BACKGROUND_OPACITY;
    }

    /**
     * Follows the same pattern as opacity: a non-finite value gives 1.15, and any other value is
     * held to 0.75..2.0, so 3.0 becomes 2.0.
     */
    public static double clampSevenTvEmoteScale(double value) {
        return Double.isFinite(value) ? clampDouble(value, MIN_SEVEN_TV_EMOTE_SCALE, MAX_SEVEN_TV_EMOTE_SCALE) : DEFAULT_SEVEN_TV_EMOTE_SCALE;
    }

    public static int clampSevenTvCacheTtl(int value) {
        return clampInt(value, MIN_SEVEN_TV_CACHE_TTL_MINUTES, MAX_SEVEN_TV_CACHE_TTL_MINUTES);
    }

    private static String getOauthPrefix() {
        return new String(new char[]{'o', 'a', 'u', 't', 'h', ':'});
    }

    /**
     * Applying the inner min and then the outer max assumes min <= max, which holds for every pair
     * of constants here.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
