/*
 * Holds the client chat preferences as public mutable fields, with bean-style accessors, constant
 * bounds and static normalizers. sanitize() runs those normalizers over a loaded or edited
 * instance and writes the results back, so values set directly or through setters stay raw until
 * it is called. The clamped* accessors give bounded values on read without touching the fields.
 * copy() builds an independent instance, including a field-by-field TwitchSettings copy, and
 * equals/hashCode compare every stored field, which makes two instances comparable by value.
 */
package ru.renvovio.customchat.client.config;

import java.util.Map;
import java.util.Objects;

import ru.renvovio.customchat.layout.TwitchSettings;

public class ChatSettings {
    public boolean showTimestamps = true;
    public boolean showHelpText = true;
    public double backgroundOpacity = 0.72;
    /**
     * The field initializers below can refer to static constants declared further down because
     * those constants are compile-time constants and are inlined.
     */
    public String uiTheme = ChatInputStyle.DEFAULT.id;
    public boolean compactMode = false;
    public boolean localHighlighting = true;
    /**
     * Stored as a literal equal to MAX_HISTORY_LIMIT, so a fresh instance already sits at the
     * upper bound and clampHistoryLimit leaves it unchanged.
     */
    public int historyLimit = 10000;
    public boolean saveChatLogs = true;
    public boolean loadHistoryFromLogs = true;
    public boolean separateChatLogs = true;
    public boolean showHistoryInCustomChat = true;
    public boolean binaryLogsEnabled = true;
    public boolean binaryLogsPrimaryInLogsViewer = true;
    public boolean binaryLogsWriteLegacyJsonlCopy = true;
    public boolean binaryLogsWriteReadableCopy = true;
    public boolean binaryLogsFlushOnAppend = false;
    public boolean binaryLogsVerifyOnOpen = true;
    public boolean binaryLogsRepairIndexOnOpen = true;
    public boolean debugHistoryClickStyles = false;
    public boolean enableNicknameWhisperSuggestions = false;
    /**
     * Must contain the %player% placeholder to survive sanitize(). Otherwise it is replaced by
     * DEFAULT_WHISPER_COMMAND_TEMPLATE.
     */
    public String whisperCommandTemplate = DEFAULT_WHISPER_COMMAND_TEMPLATE;
    public boolean translationEnabled = false;
    public boolean translationAdvancedSettings = false;
    /**
     * Holds one of the three TRANSLATION_PROVIDER_* ids after sanitize(). Any other text
     * normalizes to mymemory.
     */
    public String translationProvider = DEFAULT_TRANSLATION_PROVIDER;
    public String translationLibreTranslateEndpoint = DEFAULT_LIBRETRANSLATE_ENDPOINT;
    /**
     * Reset to empty by resetTranslationSettings() whenever translationAdvancedSettings is false
     * at sanitize time.
     */
    public String translationLibreTranslateApiKey = "";
    public String translationSourceLanguage = DEFAULT_TRANSLATION_SOURCE_LANGUAGE;
    /**
     * The target language is the one translation value that resetTranslationSettings() does not
     * restore. It keeps its normalized value even when advanced settings are off.
     */
    public String translationTargetLanguage = DEFAULT_TRANSLATION_TARGET_LANGUAGE;
    public int translationTimeoutSeconds = DEFAULT_TRANSLATION_TIMEOUT_SECONDS;
    public boolean translationCache = true;
    public int translationCacheSize = DEFAULT_TRANSLATION_CACHE_SIZE;
    public boolean debugTranslation = false;
    /**
     * Never null after sanitize(), setTwitchHud or copyWithTwitchHud. Each of them substitutes a
     * new TwitchSettings for null.
     */
    public TwitchSettings twitchHud = new TwitchSettings();

    public static final int DEFAULT_HISTORY_LIMIT = 10_000;
    public static final int MIN_HISTORY_LIMIT = 1;
    public static final int MAX_HISTORY_LIMIT = 10_000;
    public static final String DEFAULT_WHISPER_COMMAND_TEMPLATE = "/msg %player% ";
    public static final String TRANSLATION_PROVIDER_DISABLED = "disabled";
    public static final String TRANSLATION_PROVIDER_MYMEMORY = "mymemory";
    public static final String TRANSLATION_PROVIDER_LIBRETRANSLATE_COMPATIBLE = "libretranslate_compatible";
    public static final String DEFAULT_TRANSLATION_PROVIDER = TRANSLATION_PROVIDER_MYMEMORY;
    public static final String DEFAULT_LIBRETRANSLATE_ENDPOINT = "";
    public static final String DEFAULT_TRANSLATION_SOURCE_LANGUAGE = "auto";
    public static final String DEFAULT_TRANSLATION_TARGET_LANGUAGE = "ru";
    public static final int DEFAULT_TRANSLATION_TIMEOUT_SECONDS = 8;
    public static final int MIN_TRANSLATION_TIMEOUT_SECONDS = 1;
    public static final int MAX_TRANSLATION_TIMEOUT_SECONDS = 60;
    public static final int DEFAULT_TRANSLATION_CACHE_SIZE = 200;
    public static final int MIN_TRANSLATION_CACHE_SIZE = 1;
    public static final int MAX_TRANSLATION_CACHE_SIZE = 1_000;

    /**
     * Caps applied by sanitizeText to the endpoint and API key, counted in UTF-16 chars after
     * trimming.
     */
    private static final int MAX_TRANSLATION_ENDPOINT_CHARS = 512;
    private static final int MAX_TRANSLATION_API_KEY_CHARS = 512;
    /**
     * Lookup keys are compared after normalizeLanguage lowercases the input and turns '_' into
     * '-'. Values are the canonical codes written back to the settings. Map.ofEntries builds an
     * immutable map and throws at class initialization if a key appears twice.
     */
    private static final Map<String, String> LANGUAGE_ALIASES = Map.ofEntries(
            Map.entry("auto", "auto"),
            Map.entry("ru", "ru"),
            Map.entry("en", "en"),
            Map.entry("de", "de"),
            Map.entry("es", "es"),
            Map.entry("fr", "fr"),
            Map.entry("pl", "pl"),
            Map.entry("pt", "pt"),
            Map.entry("pt-br", "pt"),
            Map.entry("zh-cn", "zh-CN"),
            Map.entry("zh_cn", "zh-CN"),
            Map.entry("zh-hans", "zh-CN"),
            Map.entry("zh-tw", "zh-TW"),
            Map.entry("zh_tw", "zh-TW"),
            Map.entry("zh-hant", "zh-TW"),
            Map.entry("uk", "uk"),
            Map.entry("ua", "uk"),
            Map.entry("ja", "ja"),
            Map.entry("jp", "ja"),
            Map.entry("ko", "ko"),
            Map.entry("kr", "ko")
    );

    /**
     * Reads the stored limit through clampHistoryLimit without changing the field. This gives a
     * usable value even before sanitize() has run.
     */
    public int clampedHistoryLimit() {
        return clampHistoryLimit(historyLimit);
    }

    /**
     * Bounded to 1..60 seconds on read. A stored 0 yields 1, and 120 yields 60.
     */
    public int clampedTranslationTimeoutSeconds() {
        return clampTranslationTimeout(translationTimeoutSeconds);
    }

    /**
     * Bounded to 1..1000 entries on read. The field keeps whatever was stored.
     */
    public int clampedTranslationCacheSize() {
        return clampTranslationCacheSize(translationCacheSize);
    }

    /**
     * Resolves the theme through ChatInputStyle.fromId on each call. uiTheme itself is only
     * rewritten by sanitize().
     */
    public ChatInputStyle resolveTheme() { return ChatInputStyle.fromId(uiTheme); }

    /**
     * Rewrites every normalizable field in place and is meant to run after loading or editing. The
     * translation clamps run before the optional reset, so the reset always wins: with
     * translationAdvancedSettings false, a provider of "libretranslate_compatible" first stays as
     * is, then becomes mymemory.
     */
    public void sanitize() {
        backgroundOpacity = clampBackgroundOpacity(backgroundOpacity);
        // Stores the id of the style fromId resolves, so a later resolveTheme() returns the same
        // style.
        uiTheme = ChatInputStyle.fromId(uiTheme).id;

        historyLimit = clampHistoryLimit(historyLimit);

        whisperCommandTemplate = sanitizeWhisperTemplate(whisperCommandTemplate);

        translationProvider = normalizeTranslationProvider(translationProvider);
        translationLibreTranslateEndpoint = sanitizeText(translationLibreTranslateEndpoint, MAX_TRANSLATION_ENDPOINT_CHARS);
        translationLibreTranslateApiKey = sanitizeText(translationLibreTranslateApiKey, MAX_TRANSLATION_API_KEY_CHARS);
        // normalizeLanguage returns "" for blank or null input, and firstNonBlank turns that into
        // "auto". A source language of "  " therefore becomes "auto".
        translationSourceLanguage = firstNonBlank(normalizeLanguage(translationSourceLanguage), DEFAULT_TRANSLATION_SOURCE_LANGUAGE);
        // Same path as the source language, but a blank target falls back to "ru".
        translationTargetLanguage = firstNonBlank(normalizeLanguage(translationTargetLanguage), DEFAULT_TRANSLATION_TARGET_LANGUAGE);
        translationTimeoutSeconds = clampTranslationTimeout(translationTimeoutSeconds);
        translationCacheSize = clampTranslationCacheSize(translationCacheSize);

        // Replaces a null hud, for example one missing from a loaded file, before normalize() is
        // called on it.
        if (twitchHud == null) twitchHud = new TwitchSettings();
        twitchHud.normalize();

        // When advanced settings are off, every provider, endpoint, key, source, timeout and cache
        // value is forced to its default. Only translationEnabled and the target language carry
        // the user's choice.
        if (!translationAdvancedSettings) {
            resetTranslationSettings();
        }
    }

    /**
     * Restores only the advanced translation fields. translationEnabled,
     * translationAdvancedSettings and translationTargetLanguage are left untouched.
     */
    public void resetTranslationSettings() {
        translationProvider = DEFAULT_TRANSLATION_PROVIDER;
        translationLibreTranslateEndpoint = DEFAULT_LIBRETRANSLATE_ENDPOINT;
        translationLibreTranslateApiKey = "";
        translationSourceLanguage = DEFAULT_TRANSLATION_SOURCE_LANGUAGE;
        translationTimeoutSeconds = DEFAULT_TRANSLATION_TIMEOUT_SECONDS;
        translationCache = true;
        translationCacheSize = DEFAULT_TRANSLATION_CACHE_SIZE;
        debugTranslation = false;
    }

    /**
     * Gives the copy its own TwitchSettings built by copyTwitchHud, so replacing a field on the
     * copy's hud does not alter this instance's hud.
     */
    public ChatSettings copy() {
        return copyWithTwitchHud(copyTwitchHud(twitchHud));
    }

    /**
     * Copies every top-level field but installs the given hud object as it is, without copying it,
     * so the caller and the new instance share it. A null hud becomes a fresh TwitchSettings. The
     * field list here must stay in step with equals, hashCode and the field declarations, or a
     * copy will silently drop a setting.
     */
    public ChatSettings copyWithTwitchHud(TwitchSettings hud) {
        ChatSettings copy = new ChatSettings();
        copy.showTimestamps = showTimestamps;
        copy.showHelpText = showHelpText;
        copy.backgroundOpacity = backgroundOpacity;
        copy.uiTheme = uiTheme;
        copy.compactMode = compactMode;
        copy.localHighlighting = localHighlighting;
        copy.historyLimit = historyLimit;
        copy.saveChatLogs = saveChatLogs;
        copy.loadHistoryFromLogs = loadHistoryFromLogs;
        copy.separateChatLogs = separateChatLogs;
        copy.showHistoryInCustomChat = showHistoryInCustomChat;
        copy.binaryLogsEnabled = binaryLogsEnabled;
        copy.binaryLogsPrimaryInLogsViewer = binaryLogsPrimaryInLogsViewer;
        copy.binaryLogsWriteLegacyJsonlCopy = binaryLogsWriteLegacyJsonlCopy;
        copy.binaryLogsWriteReadableCopy = binaryLogsWriteReadableCopy;
        copy.binaryLogsFlushOnAppend = binaryLogsFlushOnAppend;
        copy.binaryLogsVerifyOnOpen = binaryLogsVerifyOnOpen;
        copy.binaryLogsRepairIndexOnOpen = binaryLogsRepairIndexOnOpen;
        copy.debugHistoryClickStyles = debugHistoryClickStyles;
        copy.enableNicknameWhisperSuggestions = enableNicknameWhisperSuggestions;
        copy.whisperCommandTemplate = whisperCommandTemplate;
        copy.translationEnabled = translationEnabled;
        copy.translationAdvancedSettings = translationAdvancedSettings;
        copy.translationProvider = translationProvider;
        copy.translationLibreTranslateEndpoint = translationLibreTranslateEndpoint;
        copy.translationLibreTranslateApiKey = translationLibreTranslateApiKey;
        copy.translationSourceLanguage = translationSourceLanguage;
        copy.translationTargetLanguage = translationTargetLanguage;
        copy.translationTimeoutSeconds = translationTimeoutSeconds;
        copy.translationCache = translationCache;
        copy.translationCacheSize = translationCacheSize;
        copy.debugTranslation = debugTranslation;
        copy.twitchHud = hud == null ? new TwitchSettings() : hud;
        return copy;
    }

    /**
     * Values below 1 map to 1000 rather than to the minimum, and values above 10000 map to 10000.
     * For example, 0 gives 1000, 500 stays 500 and 25000 gives 10000.
     */
    public static int clampHistoryLimit(int value) {
        if (value < MIN_HISTORY_LIMIT) return 1_000;
        return Math.min(value, MAX_HISTORY_LIMIT);
    }

    /**
     * NaN and infinities fall back to 0.72, and finite values are bounded to 0.15..0.9. For
     * example, 1.0 gives 0.9 and 0.05 gives 0.15.
     */
    public static double clampBackgroundOpacity(double value) {
        return Double.isFinite(value) ? clampDouble(value, 0.15, 0.9) : 0.72;
    }

    /**
     * Null becomes empty. The fixed two-character sequence is removed, then the text is cut to 128
     * chars, and only then is %player% checked. A placeholder that starts past the 128th char is
     * therefore cut away and the default template is returned. Surrounding spaces are kept, so a
     * trailing space survives.
     */
    public static String sanitizeWhisperTemplate(String template) {
        String sanitized = truncate((template == null ? "" : template).replace("\ufffd\ufffd", ""), 128);
        if (!sanitized.contains("%player%")) return DEFAULT_WHISPER_COMMAND_TEMPLATE;
        return sanitized;
    }

    /**
     * Matching trims the input but is case-sensitive. " disabled " gives "disabled", while
     * "MyMemory", null or any unknown id gives mymemory.
     */
    public static String normalizeTranslationProvider(String provider) {
        return switch (provider == null ? "" : provider.trim()) {
            case TRANSLATION_PROVIDER_DISABLED -> TRANSLATION_PROVIDER_DISABLED;
            case TRANSLATION_PROVIDER_MYMEMORY -> TRANSLATION_PROVIDER_MYMEMORY;
            case TRANSLATION_PROVIDER_LIBRETRANSLATE_COMPATIBLE -> TRANSLATION_PROVIDER_LIBRETRANSLATE_COMPATIBLE;
            default -> DEFAULT_TRANSLATION_PROVIDER;
        };
    }

    /**
     * Removes the fixed two-character sequence, trims, and cuts to 16 chars before the lookup. The
     * key is lowercased with '_' turned into '-'. If no alias matches, the trimmed input is
     * returned with its case and underscores kept. For example, "PT_BR" looks up "pt-br" and gives
     * "pt", "Zh-Hant" gives "zh-TW", and "It_IT" is returned unchanged.
     */
    public static String normalizeLanguage(String language) {
        String trimmed = truncate((language == null ? "" : language).replace("\ufffd\ufffd", "").trim(), 16);
        if (trimmed.isBlank()) return "";
        String normalized = trimmed.replace('_', '-').toLowerCase();
        return LANGUAGE_ALIASES.getOrDefault(normalized, trimmed);
    }

    /**
     * Delegates to clamp with the public 1..60 bounds, so -5 gives 1.
     */
    public static int clampTranslationTimeout(int value) {
        return clamp(value, MIN_TRANSLATION_TIMEOUT_SECONDS, MAX_TRANSLATION_TIMEOUT_SECONDS);
    }

    /**
     * Delegates to clamp with the public 1..1000 bounds, so 5000 gives 1000.
     */
    public static int clampTranslationCacheSize(int value) {
        return clamp(value, MIN_TRANSLATION_CACHE_SIZE, MAX_TRANSLATION_CACHE_SIZE);
    }

    public boolean isShowTimestamps() {
        return showTimestamps;
    }

    public void setShowTimestamps(boolean showTimestamps) {
        this.showTimestamps = showTimestamps;
    }

    public boolean isShowHelpText() {
        return showHelpText;
    }

    public void setShowHelpText(boolean showHelpText) {
        this.showHelpText = showHelpText;
    }

    public double getBackgroundOpacity() {
        return backgroundOpacity;
    }

    /**
     * Stores the value unchecked. Range limits apply only when sanitize() or
     * clampBackgroundOpacity is called.
     */
    public void setBackgroundOpacity(double backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public String getUiTheme() {
        return uiTheme;
    }

    /**
     * An unknown id is kept until sanitize() rewrites it. resolveTheme() still resolves it through
     * fromId on read.
     */
    public void setUiTheme(String uiTheme) {
        this.uiTheme = uiTheme;
    }

    public boolean isCompactMode() {
        return compactMode;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public boolean isLocalHighlighting() {
        return localHighlighting;
    }

    public void setLocalHighlighting(boolean localHighlighting) {
        this.localHighlighting = localHighlighting;
    }

    public int getHistoryLimit() {
        return historyLimit;
    }

    /**
     * Stores the value unclamped. Readers that need a bounded value should use
     * clampedHistoryLimit().
     */
    public void setHistoryLimit(int historyLimit) {
        this.historyLimit = historyLimit;
    }

    public boolean isSaveChatLogs() {
        return saveChatLogs;
    }

    public void setSaveChatLogs(boolean saveChatLogs) {
        this.saveChatLogs = saveChatLogs;
    }

    public boolean isLoadHistoryFromLogs() {
        return loadHistoryFromLogs;
    }

    public void setLoadHistoryFromLogs(boolean loadHistoryFromLogs) {
        this.loadHistoryFromLogs = loadHistoryFromLogs;
    }

    public boolean isSeparateChatLogs() {
        return separateChatLogs;
    }

    public void setSeparateChatLogs(boolean separateChatLogs) {
        this.separateChatLogs = separateChatLogs;
    }

    public boolean isShowHistoryInCustomChat() {
        return showHistoryInCustomChat;
    }

    public void setShowHistoryInCustomChat(boolean showHistoryInCustomChat) {
        this.showHistoryInCustomChat = showHistoryInCustomChat;
    }

    public boolean isBinaryLogsEnabled() {
        return binaryLogsEnabled;
    }

    public void setBinaryLogsEnabled(boolean binaryLogsEnabled) {
        this.binaryLogsEnabled = binaryLogsEnabled;
    }

    public boolean isBinaryLogsPrimaryInLogsViewer() {
        return binaryLogsPrimaryInLogsViewer;
    }

    public void setBinaryLogsPrimaryInLogsViewer(boolean binaryLogsPrimaryInLogsViewer) {
        this.binaryLogsPrimaryInLogsViewer = binaryLogsPrimaryInLogsViewer;
    }

    public boolean isBinaryLogsWriteLegacyJsonlCopy() {
        return binaryLogsWriteLegacyJsonlCopy;
    }

    public void setBinaryLogsWriteLegacyJsonlCopy(boolean binaryLogsWriteLegacyJsonlCopy) {
        this.binaryLogsWriteLegacyJsonlCopy = binaryLogsWriteLegacyJsonlCopy;
    }

    public boolean isBinaryLogsWriteReadableCopy() {
        return binaryLogsWriteReadableCopy;
    }

    public void setBinaryLogsWriteReadableCopy(boolean binaryLogsWriteReadableCopy) {
        this.binaryLogsWriteReadableCopy = binaryLogsWriteReadableCopy;
    }

    public boolean isBinaryLogsFlushOnAppend() {
        return binaryLogsFlushOnAppend;
    }

    public void setBinaryLogsFlushOnAppend(boolean binaryLogsFlushOnAppend) {
        this.binaryLogsFlushOnAppend = binaryLogsFlushOnAppend;
    }

    public boolean isBinaryLogsVerifyOnOpen() {
        return binaryLogsVerifyOnOpen;
    }

    public void setBinaryLogsVerifyOnOpen(boolean binaryLogsVerifyOnOpen) {
        this.binaryLogsVerifyOnOpen = binaryLogsVerifyOnOpen;
    }

    public boolean isBinaryLogsRepairIndexOnOpen() {
        return binaryLogsRepairIndexOnOpen;
    }

    public void setBinaryLogsRepairIndexOnOpen(boolean binaryLogsRepairIndexOnOpen) {
        this.binaryLogsRepairIndexOnOpen = binaryLogsRepairIndexOnOpen;
    }

    public boolean isDebugHistoryClickStyles() {
        return debugHistoryClickStyles;
    }

    public void setDebugHistoryClickStyles(boolean debugHistoryClickStyles) {
        this.debugHistoryClickStyles = debugHistoryClickStyles;
    }

    public boolean isEnableNicknameWhisperSuggestions() {
        return enableNicknameWhisperSuggestions;
    }

    public void setEnableNicknameWhisperSuggestions(boolean enableNicknameWhisperSuggestions) {
        this.enableNicknameWhisperSuggestions = enableNicknameWhisperSuggestions;
    }

    public String getWhisperCommandTemplate() {
        return whisperCommandTemplate;
    }

    /**
     * A template without %player% is accepted here and replaced by the default only at the next
     * sanitize().
     */
    public void setWhisperCommandTemplate(String whisperCommandTemplate) {
        this.whisperCommandTemplate = whisperCommandTemplate;
    }

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    public void setTranslationEnabled(boolean translationEnabled) {
        this.translationEnabled = translationEnabled;
    }

    public boolean isTranslationAdvancedSettings() {
        return translationAdvancedSettings;
    }

    /**
     * The next sanitize() resets the advanced translation values whenever this is false, so edits
     * to those values persist only while it is true.
     */
    public void setTranslationAdvancedSettings(boolean translationAdvancedSettings) {
        this.translationAdvancedSettings = translationAdvancedSettings;
    }

    public String getTranslationProvider() {
        return translationProvider;
    }

    /**
     * Accepts any string. normalizeTranslationProvider maps unknown ids to mymemory during
     * sanitize().
     */
    public void setTranslationProvider(String translationProvider) {
        this.translationProvider = translationProvider;
    }

    public String getTranslationLibreTranslateEndpoint() {
        return translationLibreTranslateEndpoint;
    }

    public void setTranslationLibreTranslateEndpoint(String translationLibreTranslateEndpoint) {
        this.translationLibreTranslateEndpoint = translationLibreTranslateEndpoint;
    }

    public String getTranslationLibreTranslateApiKey() {
        return translationLibreTranslateApiKey;
    }

    /**
     * Stored untrimmed and uncapped until sanitize() applies sanitizeText with the 512-char limit.
     */
    public void setTranslationLibreTranslateApiKey(String translationLibreTranslateApiKey) {
        this.translationLibreTranslateApiKey = translationLibreTranslateApiKey;
    }

    public String getTranslationSourceLanguage() {
        return translationSourceLanguage;
    }

    public void setTranslationSourceLanguage(String translationSourceLanguage) {
        this.translationSourceLanguage = translationSourceLanguage;
    }

    public String getTranslationTargetLanguage() {
        return translationTargetLanguage;
    }

    public void setTranslationTargetLanguage(String translationTargetLanguage) {
        this.translationTargetLanguage = translationTargetLanguage;
    }

    public int getTranslationTimeoutSeconds() {
        return translationTimeoutSeconds;
    }

    /**
     * Consumers that need a bounded value use clampedTranslationTimeoutSeconds(), because this
     * setter does not clamp.
     */
    public void setTranslationTimeoutSeconds(int translationTimeoutSeconds) {
        this.translationTimeoutSeconds = translationTimeoutSeconds;
    }

    public boolean isTranslationCache() {
        return translationCache;
    }

    public void setTranslationCache(boolean translationCache) {
        this.translationCache = translationCache;
    }

    public int getTranslationCacheSize() {
        return translationCacheSize;
    }

    /**
     * The 1..1000 bound is applied by clampedTranslationCacheSize() or sanitize(), not here.
     */
    public void setTranslationCacheSize(int translationCacheSize) {
        this.translationCacheSize = translationCacheSize;
    }

    public boolean isDebugTranslation() {
        return debugTranslation;
    }

    public void setDebugTranslation(boolean debugTranslation) {
        this.debugTranslation = debugTranslation;
    }

    public TwitchSettings getTwitchHud() {
        return twitchHud;
    }

    /**
     * Substitutes a new TwitchSettings for null, so getTwitchHud() does not return null after this
     * call. A non-null hud is stored as is, not copied.
     */
    public void setTwitchHud(TwitchSettings hud) {
        this.twitchHud = hud == null ? new TwitchSettings() : hud;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatSettings other)) return false;
        // Compares every stored field, using Double.compare for the opacity so NaN equals NaN and
        // 0.0 differs from -0.0. The hud comparison relies on TwitchSettings.equals.
        return showTimestamps == other.showTimestamps
                && showHelpText == other.showHelpText
                && Double.compare(backgroundOpacity, other.backgroundOpacity) == 0
                && compactMode == other.compactMode
                && localHighlighting == other.localHighlighting
                && historyLimit == other.historyLimit
                && saveChatLogs == other.saveChatLogs
                && loadHistoryFromLogs == other.loadHistoryFromLogs
                && separateChatLogs == other.separateChatLogs
                && showHistoryInCustomChat == other.showHistoryInCustomChat
                && binaryLogsEnabled == other.binaryLogsEnabled
                && binaryLogsPrimaryInLogsViewer == other.binaryLogsPrimaryInLogsViewer
                && binaryLogsWriteLegacyJsonlCopy == other.binaryLogsWriteLegacyJsonlCopy
                && binaryLogsWriteReadableCopy == other.binaryLogsWriteReadableCopy
                && binaryLogsFlushOnAppend == other.binaryLogsFlushOnAppend
                && binaryLogsVerifyOnOpen == other.binaryLogsVerifyOnOpen
                && binaryLogsRepairIndexOnOpen == other.binaryLogsRepairIndexOnOpen
                && debugHistoryClickStyles == other.debugHistoryClickStyles
                && enableNicknameWhisperSuggestions == other.enableNicknameWhisperSuggestions
                && translationEnabled == other.translationEnabled
                && translationAdvancedSettings == other.translationAdvancedSettings
                && translationTimeoutSeconds == other.translationTimeoutSeconds
                && translationCache == other.translationCache
                && translationCacheSize == other.translationCacheSize
                && debugTranslation == other.debugTranslation
                && Objects.equals(uiTheme, other.uiTheme)
                && Objects.equals(whisperCommandTemplate, other.whisperCommandTemplate)
                && Objects.equals(translationProvider, other.translationProvider)
                && Objects.equals(translationLibreTranslateEndpoint, other.translationLibreTranslateEndpoint)
                && Objects.equals(translationLibreTranslateApiKey, other.translationLibreTranslateApiKey)
                && Objects.equals(translationSourceLanguage, other.translationSourceLanguage)
                && Objects.equals(translationTargetLanguage, other.translationTargetLanguage)
                && Objects.equals(twitchHud, other.twitchHud);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. The boxed Double hash follows the same
        // bit-level equality as Double.compare, which keeps it consistent with equals.
        return Objects.hash(showTimestamps, showHelpText, backgroundOpacity, uiTheme, compactMode,
                localHighlighting, historyLimit, saveChatLogs, loadHistoryFromLogs, separateChatLogs, showHistoryInCustomChat,
                binaryLogsEnabled, binaryLogsPrimaryInLogsViewer, binaryLogsWriteLegacyJsonlCopy,
                binaryLogsWriteReadableCopy, binaryLogsFlushOnAppend, binaryLogsVerifyOnOpen, binaryLogsRepairIndexOnOpen,
                debugHistoryClickStyles, enableNicknameWhisperSuggestions,
                whisperCommandTemplate, translationEnabled, translationAdvancedSettings,
                translationProvider, translationLibreTranslateEndpoint,
                translationLibreTranslateApiKey, translationSourceLanguage, translationTargetLanguage,
                translationTimeoutSeconds, translationCache, translationCacheSize, debugTranslation,
                twitchHud);
    }

    /**
     * Builds a new TwitchSettings and assigns each listed field from the source by plain
     * assignment. A null source yields a default instance. Any field added to TwitchSettings must
     * be added here, or copy() will give it the default value.
     */
    private static TwitchSettings copyTwitchHud(TwitchSettings source) {
        TwitchSettings copy = new TwitchSettings();
        if (source == null) {
            return copy;
        }
        copy.enabled = source.enabled;
        copy.channelLogin = source.channelLogin;
        copy.usernameLogin = source.usernameLogin;
        copy.oauthToken = source.oauthToken;
        copy.allowSendingToTwitch = source.allowSendingToTwitch;
        copy.enableCustomTwitchCommand = source.enableCustomTwitchCommand;
        copy.customTwitchCommand = source.customTwitchCommand;
        copy.autoConnect = source.autoConnect;
        copy.reconnectEnabled = source.reconnectEnabled;
        copy.reconnectDelaySeconds = source.reconnectDelaySeconds;
        copy.showConnectionStatus = source.showConnectionStatus;
        copy.showWhileChatOpen = source.showWhileChatOpen;
        copy.showEmptyTwitchHudPanel = source.showEmptyTwitchHudPanel;
        copy.mockMode = source.mockMode;
        copy.position = source.position;
        copy.maxVisibleMessages = source.maxVisibleMessages;
        copy.messageLifetimeSeconds = source.messageLifetimeSeconds;
        copy.width = source.width;
        copy.backgroundOpacity = source.backgroundOpacity;
        copy.showTimestamps = source.showTimestamps;
        copy.showTitle = source.showTitle;
        copy.sevenTvEmotesEnabled = source.sevenTvEmotesEnabled;
        copy.sevenTvGlobalEnabled = source.sevenTvGlobalEnabled;
        copy.sevenTvChannelEnabled = source.sevenTvChannelEnabled;
        copy.sevenTvEmoteScale = source.sevenTvEmoteScale;
        copy.sevenTvCacheTtlMinutes = source.sevenTvCacheTtlMinutes;
        copy.sevenTvFallbackText = source.sevenTvFallbackText;
        copy.sevenTvAnimatedEmotes = source.sevenTvAnimatedEmotes;
        copy.sevenTvDebug = source.sevenTvDebug;
        copy.debug = source.debug;
        return copy;
    }

    /**
     * Null becomes empty, the fixed two-character sequence is removed, the text is trimmed and
     * then truncated. A 600-char key of spaces and text is trimmed first and then cut to its first
     * 512 chars.
     */
    private static String sanitizeText(String text, int maxLength) {
        String sanitized = (text == null ? "" : text).replace("\ufffd\ufffd", "").trim();
        return truncate(sanitized, maxLength);
    }

    /**
     * Treats whitespace-only text as blank. Callers pass normalizeLanguage results, which are
     * never null.
     */
    private static String firstNonBlank(String text, String fallback) {
        return text.isBlank() ? fallback : text;
    }

    /**
     * Cuts by UTF-16 char count with substring. Text at or under the limit is returned as the same
     * object.
     */
    private static String truncate(String text, int maxLength) {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * Applies the upper bound first, then the lower one, so with min 1 and max 60 an input of 0
     * gives 1 and 99 gives 60.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same ordering as clamp. NaN is screened out by clampBackgroundOpacity before this is called,
     * because Math.max and Math.min would pass NaN through.
     */
    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
