/*
 * Keeps a size-capped, in-memory deque of chat entries for the current server, singleplayer world
 * or global context, and persists each recorded message. Every public accessor first re-resolves
 * the context from the client; when the directory changes, the deque is cleared, the version
 * counter is bumped and, if enabled, history is reloaded. The reload merges the binary log tail,
 * the JSONL tail and still-queued writes, deduplicated as multisets and sorted by time.
 * recordMessage truncates the entry, removes a local outgoing echo, writes the binary record
 * synchronously and hands JSONL and readable copies to one background thread, which flush stops
 * and drains.
 */
package ru.renvovio.customchat.layout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_5348;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renvovio.customchat.client.config.ChatSettings;
import ru.renvovio.customchat.client.config.ConfigHolder;

/**
 * Фасад локальной истории сообщений плагина Custom Chat.
 * Бинарные логи остаются основным источником данных; legacy JSONL и
 * readable текстовые копии пишутся в фоновом потоке, если они включены
 * в настройках или бинарная запись не удалась.
 */
public final class ChatHistory {

    public static final int MAX_HISTORY_LIMIT = 10_000;
    public static final int INVALID_HISTORY_LIMIT_FALLBACK = 1_000;
    /**
     * Per-field character caps applied by normalizeEntry before an entry enters history or any
     * log.
     */
    private static final int MAX_MESSAGE_CHARS = 8_192;
    private static final int MAX_SOURCE_CHARS = 128;
    private static final int MAX_CONTEXT_NAME_CHARS = 80;
    /**
     * Byte caps handed to LogFileTail.readLastLines: one stored JSONL line, and the tail region
     * read from all.jsonl (16 MiB).
     */
    private static final int MAX_STORED_JSONL_LINE_BYTES = 196_608;
    private static final long MAX_JSONL_TAIL_BYTES = 16L * 1024L * 1024L;
    /**
     * Six digest bytes become twelve lowercase hex characters in hashed context directory names.
     */
    private static final int CONTEXT_HASH_BYTES = 6;
    private static final String READABLE_DIRECTORY = "readable";
    private static final String GLOBAL_CONTEXT_NAME = "global";
    /**
     * An outgoing entry counts as the echo of an incoming one only if their timestamps differ by
     * at most this much in either direction.
     */
    private static final Duration DEDUPE_WINDOW = Duration.ofSeconds(2);

    /**
     * Applied after lowercasing, so each run of characters outside a-z and 0-9 collapses into a
     * single underscore.
     */
    private static final Pattern UNSAFE_CONTEXT_CHARS = Pattern.compile("[^a-z0-9]+");
    /**
     * Matched against the lowercased command name after any namespace before the last colon is
     * dropped, so "/Minecraft:LOGIN x" matches "login".
     */
    private static final Set<String> SENSITIVE_COMMANDS = Set.of(
            "2fa",
            "auth",
            "authenticate",
            "changepass",
            "changepassword",
            "l",
            "log",
            "login",
            "otp",
            "passwd",
            "password",
            "pin",
            "reg",
            "register",
            "setpass",
            "setpassword",
            "setpin",
            "totp",
            "verify"
    );

    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
    /**
     * HTML escaping is off so characters such as '<' and '=' are stored literally in JSONL lines
     * rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter READABLE_TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Oldest entry at the head, newest at the tail; bounded by clampedHistoryLimit through
     * addEntry and trimHistory.
     */
    private static final ArrayDeque<ChatLogEntry> ENTRIES = new ArrayDeque<>();
    /**
     * Root under the Fabric config directory; each context gets one subdirectory below it.
     */
    private static final Path LOGS_ROOT = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("custom-chat")
            .resolve("logs");
    /**
     * Created during class initialization, so its daemon worker thread is already running before
     * the first message is recorded.
     */
    private static final CompatibilityLogWriter COMPATIBILITY_LOG_WRITER = new CompatibilityLogWriter();

    /**
     * Only the first ensureInitialized call logs and resolves the context; later calls return at
     * once.
     */
    private static boolean initialized = false;
    /**
     * Null means no world or server is active; accessors then report the global directory and
     * name.
     */
    private static Path activeLogDirectory = null;
    /**
     * Incremented whenever the deque or the active context changes, so a caller can compare two
     * getVersion results to detect a change.
     */
    private static long version = 0;

    // Cache for resolveContextDirectory, keyed by context kind and raw server/world name.
    private static boolean contextResolutionCached = false;
    /**
     * NONE with a null value is a real cached result, which is why contextResolutionCached is
     * tracked separately from these three fields.
     */
    private static ContextKind cachedContextKind = ContextKind.NONE;
    private static String cachedContextValue = null;
    private static Path cachedContextDirectory = null;

    private ChatHistory() {
    }

    public static void ensureInitialized() {
        if (initialized) {
            return;
        }

        // Set before refreshContext runs, so a reentrant call made during the first refresh does
        // not initialize twice.
        initialized = true;
        LOGGER.info("Initializing Custom Chat local history.");
        refreshContext();
    }

    /** Stops accepting compatibility log writes and waits for queued ones to be written. */
    public static void flush() {
        // Sets accepting to false and joins the worker for up to ten seconds; any later enqueue is
        // dropped with a single warning.
        COMPATIBILITY_LOG_WRITER.shutdown();
    }

    public static void recordMessage(ChatLogEntry entry) {
        ensureInitialized();
        refreshContext();
        // Normalizing first means the blank check sees the text after truncation and sequence
        // removal, not the raw input.
        ChatLogEntry normalizedEntry = normalizeEntry(entry);
        if (normalizedEntry.getPlainText().isBlank()) {
            return;
        }
        // The entry always stays in memory; disk writes happen only when saveChatLogs is on.
        if (addToHistory(normalizedEntry) && getConfig().isSaveChatLogs()) {
            writeToLogs(normalizedEntry);
        }
    }

    public static List<ChatLogEntry> getEntries() {
        ensureInitialized();
        refreshContext();
        trimHistory();
        // A copy is returned, so callers can iterate it while new messages mutate ENTRIES.
        return new ArrayList<>(ENTRIES);
    }

    public static List<ChatLogEntry> getRecentEntries(int maxEntries) {
        ensureInitialized();
        refreshContext();
        trimHistory();
        if (maxEntries <= 0) {
            return List.of();
        }

        // Avoid materializing the whole deque just to return the most recent tail.
        int skip = Math.max(0, ENTRIES.size() - maxEntries);
        List<ChatLogEntry> result = new ArrayList<>(Math.min(maxEntries, ENTRIES.size()));
        int index = 0;
        for (ChatLogEntry entry : ENTRIES) {
            if (index++ >= skip) {
                result.add(entry);
            }
        }
        return result;
    }

    public static int getEntryCount() {
        ensureInitialized();
        refreshContext();
        // Trimming here applies a history limit that was lowered in the settings since the last
        // insertion.
        trimHistory();
        return ENTRIES.size();
    }

    public static long getVersion() {
        return version;
    }

    public static Path getActiveLogDirectory() {
        ensureInitialized();
        refreshContext();
        // Falls back to logs/global when no context is active, so callers always receive a path.
        return activeLogDirectory == null ? getGlobalLogDirectory() : activeLogDirectory;
    }

    public static String getActiveLogContextName() {
        ensureInitialized();
        refreshContext();
        return activeLogDirectory == null ? GLOBAL_CONTEXT_NAME : activeLogDirectory.getFileName().toString();
    }

    /**
     * Runs at the start of every public accessor; the cached resolution in resolveContextDirectory
     * keeps repeated calls cheap when nothing changed.
     */
    private static void refreshContext() {
        Path nextDirectory = resolveCurrentContextDirectory();

        if (nextDirectory == null) {
            // The clear and version bump happen only on the transition from a context to none, not
            // on every call while no world is loaded.
            if (activeLogDirectory != null) {
                activeLogDirectory = null;
                ENTRIES.clear();
                version++;
                LOGGER.info("Custom Chat local history context cleared; no active world or server.");
            }
            return;
        }

        if (nextDirectory.equals(activeLogDirectory)) {
            return;
        }

        activeLogDirectory = nextDirectory;
        // Entries from the previous server or world are dropped before loading, so contexts never
        // mix in memory.
        ENTRIES.clear();
        version++;
        LOGGER.info("Custom Chat local history logs path: {}", nextDirectory);
        if (getConfig().isLoadHistoryFromLogs()) {
            loadHistoryFromDisk(nextDirectory);
        } else {
            LOGGER.info("Custom Chat history loading from logs is disabled.");
        }
    }

    private static void loadHistoryFromDisk(Path directory) {
        // The same limit is passed to both readers, so the merged list can hold up to twice the
        // limit plus pending writes; addToHistory later evicts the oldest ones.
        int limit = getConfig().clampedHistoryLimit();

        // Writes still queued on the background thread are not yet on disk, so they are taken from
        // the writer to avoid losing them on a quick context switch back.
        List<ChatLogEntry> pendingEntries = COMPATIBILITY_LOG_WRITER.pendingEntriesFor(directory);
        List<ChatLogEntry> merged = new ArrayList<>();

        // Read the most recent binary tail first. Binary records are the
        // primary format, so they may override optional JSONL copies.
        List<ChatLogEntry> binaryEntries = getConfig().isBinaryLogsEnabled()
                ? readBinaryHistory(directory, limit) : List.of();
        merged.addAll(binaryEntries);

        // JSONL serves only as the optional legacy compatibility stream.
        List<ChatLogEntry> jsonlEntries = loadJsonlHistory(directory, limit);
        // Multiset matching: each binary copy cancels one equal JSONL copy. With key K twice in
        // binary and three times in JSONL, two JSONL copies are skipped and one is added.
        Map<DedupeKey, Integer> binaryKeys = new HashMap<>();
        for (ChatLogEntry e : binaryEntries) {
            // Equal keys are counted rather than stored in a set, so genuine repeats such as two
            // identical messages in the same millisecond survive.
            binaryKeys.merge(toDedupeKey(e), 1, Integer::sum);
        }
        int crossFormatDupes = 0;
        for (ChatLogEntry e : jsonlEntries) {
            DedupeKey key = toDedupeKey(e);
            Integer remaining = binaryKeys.getOrDefault(key, 0);
            if (remaining > 0) {
                crossFormatDupes++;
                if (remaining == 1) {
                    binaryKeys.remove(key);
                } else {
                    binaryKeys.put(key, remaining - 1);
                }
            } else {
                merged.add(e);
            }
        }

        // Skip pending write-queue entries already present on disk. This check runs
        // across JSONL and binary together so each duplicate is removed only once,
        // avoiding double counting between formats.
        Map<DedupeKey, Integer> diskKeys = new HashMap<>();
        // Counts cover binary entries plus the JSONL entries that survived the previous step.
        for (ChatLogEntry e : merged) {
            diskKeys.merge(toDedupeKey(e), 1, Integer::sum);
        }
        int pendingDupes = 0;
        for (ChatLogEntry pending : pendingEntries) {
            DedupeKey key = toDedupeKey(pending);
            Integer remaining = diskKeys.getOrDefault(key, 0);
            if (remaining > 0) {
                pendingDupes++;
                if (remaining == 1) {
                    diskKeys.remove(key);
                } else {
                    diskKeys.put(key, remaining - 1);
                }
            } else {
                merged.add(pending);
            }
        }

        // List.sort is stable, so entries with equal timestamps keep the binary, JSONL, pending
        // order built above.
        merged.sort(Comparator.comparing(ChatLogEntry::getTimestamp));

        int loaded = 0;
        for (ChatLogEntry entry : merged) {
            // addToHistory also drops outgoing echoes and evicts the oldest entries beyond the
            // limit, so the loaded count can exceed what finally remains in ENTRIES.
            if (addToHistory(entry)) {
                loaded++;
            }
        }
        LOGGER.info("Loaded {} merged Custom Chat history messages for {}. " +
                        "Skipped {} cross-format and {} pending duplicates.",
                loaded, contextNameOf(directory), crossFormatDupes, pendingDupes);
    }

    private static DedupeKey toDedupeKey(ChatLogEntry entry) {
        // Millisecond precision matches what JSONL stores, so a binary record and its JSONL copy
        // produce equal keys. The entry id is left out for the same reason.
        return new DedupeKey(entry.getTimestamp().toEpochMilli(), entry.getType(),
                entry.getPlainText(), entry.getSource());
    }

    /** Returns up to {@code limit} of the most recent binary log messages for the directory's context. */
    private static List<ChatLogEntry> readBinaryHistory(Path directory, int limit) {
        String contextName = contextNameOf(directory);
        // The context name is the directory's last path element, so a legacy unhashed directory
        // maps to a binary context of the same legacy name.
        List<ChatLogEntry> entries = BinaryLogReader.loadLocalHistory(contextName, limit);

        if (entries.isEmpty()) {
            return List.of();
        }

        LOGGER.info("Read {} Custom Chat history messages from binary log context {}.",
                entries.size(), contextName);
        return entries;
    }

    /** Parses the last {@code limit} lines of the JSONL log, skipping malformed ones. */
    private static List<ChatLogEntry> loadJsonlHistory(Path directory, int limit) {
        Path historyFile = directory.resolve("all.jsonl");

        if (!Files.exists(historyFile)) {
            LOGGER.info("Custom Chat history log not found at {}; starting with empty history.", historyFile);
            return List.of();
        }

        // Declared outside the try, so if reading fails midway the lines parsed before the failure
        // are still returned.
        List<ChatLogEntry> entries = new ArrayList<>(limit);
        int skippedLines = 0;

        try {
            for (String line : readJsonlLines(historyFile, limit)) {
                ChatLogEntry entry = parseJsonLine(line);
                // Blank, non-object or incomplete lines, and unknown type names, all come back as
                // null and are only counted.
                if (entry == null) {
                    skippedLines++;
                    continue;
                }
                entries.add(entry);
            }

            LOGGER.info("Read {} Custom Chat history messages from {}. Skipped {} malformed lines.",
                    entries.size(), historyFile, skippedLines);
        } catch (Exception e) {
            LOGGER.warn("Failed to load Custom Chat history from {}", historyFile, e);
        }

        return entries;
    }

    private static List<String> readJsonlLines(Path file, int limit) throws Exception {
        // Hands the line limit and both byte caps to LogFileTail.readLastLines.
        return LogFileTail.readLastLines(file, limit,
                MAX_JSONL_TAIL_BYTES, MAX_STORED_JSONL_LINE_BYTES);
    }

    private static void addEntry(ChatLogEntry entry) {
        int limit = getConfig().clampedHistoryLimit();
        // Evicts oldest entries until there is room for one more. With a limit of 3 and 3 stored
        // entries, one is removed before the new entry is appended.
        while (ENTRIES.size() >= limit) {
            ENTRIES.removeFirst();
        }
        ENTRIES.addLast(entry);
        version++;
    }

    private static boolean addToHistory(ChatLogEntry entry) {
        if (entry.getType() == MessageType.INCOMING) {
            // Runs before the incoming entry is added, so the backwards scan starts at the
            // previous newest entry.
            removePendingOutgoingEcho(entry);
        }

        addEntry(entry);
        return true;
    }

    private static void removePendingOutgoingEcho(ChatLogEntry incomingEntry) {
        class_310 client = class_310.method_1551();
        // Without a local player there is no name to compare, and the method returns without
        // touching history.
        String localPlayerName = client.field_1724 == null ? null : client.field_1724.method_7334().name();
        String source = incomingEntry.getSource();

        // Only an incoming line whose source equals the local player name, ignoring case, can be
        // the echo of something this client sent.
        if (localPlayerName == null
                || source == null
                || !localPlayerName.equalsIgnoreCase(source)) {
            return;
        }

        // The incoming text goes through ChatLineParser.stripPrefix before comparison, while the
        // stored outgoing text is compared as is.
        String incomingText = normalizeMessageKey(incomingEntry.getPlainText());
        Iterator<ChatLogEntry> iterator = ENTRIES.descendingIterator();
        while (iterator.hasNext()) {
            ChatLogEntry existing = iterator.next();
            // The absolute difference is used because ENTRIES is in insertion order, which need
            // not be timestamp order after a reload. The scan stops at the first entry outside the
            // window.
            Duration distance = Duration.between(existing.getTimestamp(), incomingEntry.getTimestamp()).abs();
            if (distance.compareTo(DEDUPE_WINDOW) > 0) {
                return;
            }

            // Commands are never treated as echoes; other entry types inside the window are
            // skipped without ending the scan.
            if (existing.getType() != MessageType.OUTGOING || existing.getPlainText().startsWith("/")) {
                continue;
            }

            if (existing.getPlainText().equals(incomingText)) {
                // Only the newest matching outgoing entry is removed, so two identical sends
                // followed by one echo leave one outgoing copy.
                iterator.remove();
                version++;
                return;
            }
        }
    }

    private static void trimHistory() {
        int limit = getConfig().clampedHistoryLimit();
        boolean changed = false;
        // Unlike addEntry, this only shrinks and bumps version only if something was removed.
        while (ENTRIES.size() > limit) {
            ENTRIES.removeFirst();
            changed = true;
        }
        if (changed) {
            version++;
        }
    }

    private static void writeToLogs(ChatLogEntry entry) {
        // Recomputes the directory if no context is active, and falls back to global when that
        // also yields none, so every saved message has a target.
        Path directory = activeLogDirectory == null ? resolveCurrentContextDirectory() : activeLogDirectory;
        if (directory == null) {
            directory = getGlobalLogDirectory();
        }
        // Redaction happens before the readable line is formatted, so neither binary, JSONL nor
        // text copies hold the secret argument; the in-memory entry keeps the original text.
        ChatLogEntry persistedEntry = redactSensitiveCommand(entry);
        String readableLine = formatReadableLine(persistedEntry);
        ChatSettings settings = getConfig();

        // Primary storage, written synchronously on the calling thread.
        boolean binaryWritten = false;
        if (settings.isBinaryLogsEnabled()) {
            // Writes on the calling thread; false means the record was not persisted and both
            // compatibility copies are forced below.
            binaryWritten = BinaryLogManager.appendRecord(persistedEntry, contextNameOf(directory), readableLine);
        }

        // Off-thread compatibility copies. Drained by a single background writer so
        // the client thread never pays JSON encoding or file IO for these.
        // The readable copy may only be skipped when the binary record was actually persisted.
        boolean writeLegacyJsonl = !binaryWritten || settings.isBinaryLogsWriteLegacyJsonlCopy();
        boolean writeReadable = !binaryWritten || settings.isBinaryLogsWriteReadableCopy();
        // Captured now so a settings change before the worker runs does not alter where this line
        // goes.
        boolean separateReadableLogs = settings.isSeparateChatLogs();
        if (writeLegacyJsonl || writeReadable) {
            // The StoredEntry is built here on the caller thread; only its JSON encoding happens
            // on the worker.
            PendingWrite pendingWrite = new PendingWrite(directory,
                    new StoredEntry(persistedEntry), persistedEntry, readableLine,
                    writeLegacyJsonl, writeReadable, separateReadableLogs);
            COMPATIBILITY_LOG_WRITER.enqueue(pendingWrite);
        }
    }

    private static ChatLogEntry parseJsonLine(String line) {
        if (line.isBlank()) {
            return null;
        }

        try {
            JsonElement element = JsonParser.parseString(line);
            if (!element.isJsonObject()) {
                return null;
            }

            JsonObject object = element.getAsJsonObject();
            // getJsonLong returns null for a missing or unreadable value, and such a line is
            // rejected.
            Long timestamp = getJsonLong(object, "timestamp");
            if (timestamp == null) {
                return null;
            }

            String typeName = getJsonString(object, "type");
            if (typeName == null) {
                return null;
            }

            // An unknown name makes valueOf throw, which the catch below turns into a skipped
            // line.
            MessageType type = Enum.valueOf(MessageType.class, typeName.toUpperCase(Locale.ROOT));

            // "message" is the field written by StoredEntry; "plainText" is accepted as an
            // alternative name.
            String plainText = getJsonString(object, "message");
            if (plainText == null) {
                plainText = getJsonString(object, "plainText");
            }
            if (plainText == null) {
                return null;
            }
            // A SYSTEM line whose text ChatLineParser recognizes as a chat line is loaded as
            // INCOMING, so it displays like live chat.
            MessageType displayType = type == MessageType.SYSTEM && ChatLineParser.isChatLine(plainText)
                    ? MessageType.INCOMING
                    : type;

            // The component is rebuilt as a literal of the plain text, so styling is not restored
            // from JSONL; the last argument is the stripped message key.
            return normalizeEntry(new ChatLogEntry(
                    Instant.ofEpochMilli(timestamp),
                    displayType,
                    plainText,
                    class_2561.method_43470(plainText),
                    getJsonString(object, "formattedText"),
                    getJsonString(object, "source")
                    , normalizeMessageKey(plainText)
            ));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static ChatLogEntry normalizeEntry(ChatLogEntry entry) {
        // Id, timestamp and type are copied unchanged; every text field is capped at its limit,
        // and null optional fields stay null.
        String plainText = truncateText(entry.getPlainText(), MAX_MESSAGE_CHARS);
        return entry.copy(
                entry.getId(),
                entry.getTimestamp(),
                entry.getType(),
                plainText,
                truncateComponent(entry.getText(), MAX_MESSAGE_CHARS),
                truncateOrNull(entry.getFormattedText(), MAX_MESSAGE_CHARS),
                truncateOrNull(entry.getSource(), MAX_SOURCE_CHARS),
                truncateOrNull(entry.getTranslationPlainText(), MAX_MESSAGE_CHARS)
        );
    }

    private static ChatLogEntry redactSensitiveCommand(ChatLogEntry entry) {
        if (entry.getType() != MessageType.OUTGOING) {
            return entry;
        }

        String plainText = entry.getPlainText();
        // A lone "/" or text without a leading slash is returned unchanged.
        if (!plainText.startsWith("/") || plainText.length() <= 1) {
            return entry;
        }

        int commandEnd = 1;
        // commandEnd stops at the first whitespace, so "/login  pw" gives the command "login" and
        // the argument starting at "pw".
        while (commandEnd < plainText.length() && !Character.isWhitespace(plainText.charAt(commandEnd))) {
            commandEnd++;
        }

        int argumentStart = commandEnd;
        while (argumentStart < plainText.length() && Character.isWhitespace(plainText.charAt(argumentStart))) {
            argumentStart++;
        }

        // A sensitive command with no argument, such as "/login", carries nothing to hide and is
        // stored unchanged.
        if (argumentStart >= plainText.length()) {
            return entry;
        }

        String command = plainText.substring(1, commandEnd).toLowerCase(Locale.ROOT);
        int namespaceEnd = command.lastIndexOf(':');
        // Only a colon followed by at least one character is treated as a namespace; "/foo:" keeps
        // "foo:" and does not match.
        if (namespaceEnd >= 0 && namespaceEnd + 1 < command.length()) {
            command = command.substring(namespaceEnd + 1);
        }

        if (!SENSITIVE_COMMANDS.contains(command)) {
            return entry;
        }

        // Keeps the typed command including its namespace: "/minecraft:login secret" becomes
        // "/minecraft:login [REDACTED]". Every text field of the copy gets the redacted form.
        String redactedText = plainText.substring(0, commandEnd) + " [REDACTED]";
        return entry.copy(
                entry.getId(),
                entry.getTimestamp(),
                entry.getType(),
                redactedText,
                class_2561.method_43470(redactedText),
                redactedText,
                entry.getSource(),
                redactedText
        );
    }

    private static String truncateOrNull(String value, int maxChars) {
        return value == null ? null : truncateText(value, maxChars);
    }

    private static String truncateText(String value, int maxChars) {
        // The fixed two-character sequence is removed before the length check, so the limit
        // applies to the text after removal.
        String sanitized = value.replace("\ufffd\ufffd", "");
        if (sanitized.length() <= maxChars) {
            return sanitized;
        }

        int end = maxChars;
        // Never splits a surrogate pair. With maxChars 4 and "abc" followed by one pair (length
        // 5), index 3 is high and index 4 is low, so only "abc" is kept.
        if (end > 0 && Character.isHighSurrogate(sanitized.charAt(end - 1)) && Character.isLowSurrogate(sanitized.charAt(end))) {
            end--;
        }
        return sanitized.substring(0, end);
    }

    private static class_2561 truncateComponent(class_2561 text, int maxChars) {
        // Returns a new class_2561.method_43473() result, the same value the loop below starts
        // from and appends to.
        if (text == null || maxChars <= 0) {
            return class_2561.method_43473();
        }

        class_5250 truncated = class_2561.method_43473();
        // A one-element array so the lambda can decrement the shared character budget across
        // literals.
        int[] remaining = new int[]{maxChars};
        text.method_27658((style, literal) -> {
            if (remaining[0] <= 0) {
                return class_5348.field_25309;
            }

            String sanitized = literal.replace("\ufffd\ufffd", "");

            // The budget spans all literals: with 10 characters left and literals of 6 and 8
            // characters, the second is cut to 4.
            int end = Math.min(sanitized.length(), remaining[0]);
            boolean highPartial = end > 0 && end < sanitized.length()
                    && Character.isHighSurrogate(sanitized.charAt(end - 1))
                    && Character.isLowSurrogate(sanitized.charAt(end));
            if (highPartial) {
                end--;
            }
            if (end > 0) {
                // Each kept piece is rebuilt as a literal carrying the visited style, so styling
                // survives truncation.
                truncated.method_10852(class_2561.method_43470(sanitized.substring(0, end)).method_10862(style));
                remaining[0] -= end;
            }
            if (highPartial) {
                // The cut fell inside a surrogate pair: stop here so no later literal is appended.
                remaining[0] = 0;
            }
            // Optional.empty() continues to the next literal; class_5348.field_25309 is returned
            // once the budget is used up.
            return remaining[0] <= 0
                    ? class_5348.field_25309
                    : Optional.empty();
        }, class_2583.field_24360);
        return truncated;
    }

    private static String normalizeMessageKey(String value) {
        return ChatLineParser.stripPrefix(value);
    }

    private static String getJsonString(JsonObject object, String fieldName) {
        JsonElement value = object.get(fieldName);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            // Gson reads numbers and booleans as strings too; values it cannot read as a string
            // throw and become null.
            return value.getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Long getJsonLong(JsonObject object, String fieldName) {
        JsonElement value = object.get(fieldName);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        try {
            // Gson also parses a numeric string such as "42"; non-numeric values throw and become
            // null.
            return value.getAsLong();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String jsonlFileName(MessageType type) {
        // Per-type JSONL files written next to all.jsonl; the switch covers every MessageType
        // constant.
        return switch (type) {
            case INCOMING -> "incoming.jsonl";
            case OUTGOING -> "outgoing.jsonl";
            case SYSTEM -> "system.jsonl";
        };
    }

    private static String readableFileName(MessageType type, boolean command) {
        return switch (type) {
            case INCOMING -> "chat.log";
            // Outgoing chat shares chat.log with incoming chat; only slash-prefixed outgoing text
            // goes to commands.log.
            case OUTGOING -> command ? "commands.log" : "chat.log";
            case SYSTEM -> "system.log";
        };
    }

    private static String formatReadableLine(ChatLogEntry entry) {
        // Formatted in the system default time zone, giving lines like "[yyyy-MM-dd HH:mm:ss]
        // [COMMAND] /home".
        String timestamp = READABLE_TIMESTAMP_FORMATTER.format(
                entry.getTimestamp().atZone(ZoneId.systemDefault())
        );
        String category = switch (entry.getType()) {
            case INCOMING -> "CHAT";
            case OUTGOING -> entry.getPlainText().startsWith("/") ? "COMMAND" : "CHAT";
            case SYSTEM -> "SYSTEM";
        };
        return "[" + timestamp + "] [" + category + "] " + stripLineBreaks(entry.getPlainText());
    }

    private static String stripLineBreaks(String value) {
        // Each line break, including NEL and the Unicode line and paragraph separators, becomes a
        // space, so one message is always one line of a readable log.
        return value.replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\u0085', ' ')
                .replace('\u2028', ' ')
                .replace('\u2029', ' ');
    }

    private static Path resolveCurrentContextDirectory() {
        class_310 client = class_310.method_1551();
        class_642 serverInfo = client.method_1558();
        // A server entry with a non-blank address wins over every other context, even when an
        // integrated server is also running.
        String serverAddress = serverInfo == null ? null : serverInfo.field_3761.trim();

        if (serverAddress != null && !serverAddress.isBlank()) {
            return resolveContextDirectory(ContextKind.SERVER, serverAddress);
        }

        // Only when the client's method_1542 or method_1496 check passes is the integrated
        // server's world name looked up.
        if (client.method_1542() || client.method_1496()) {
            class_1132 integratedServer = client.method_1576();
            String worldName = integratedServer == null ? null : integratedServer.method_27728().method_150().trim();

            if (worldName != null && !worldName.isBlank()) {
                return resolveContextDirectory(ContextKind.SINGLEPLAYER, worldName);
            }

            // No usable world name but a world or player present means chat is still happening, so
            // the global context is used.
            if (client.field_1687 != null || client.field_1724 != null) {
                return resolveContextDirectory(ContextKind.GLOBAL, null);
            }
        }

        // Neither a world nor a player is loaded: NONE makes refreshContext clear the in-memory
        // history.
        if (client.field_1687 == null && client.field_1724 == null) {
            return resolveContextDirectory(ContextKind.NONE, null);
        }

        return resolveContextDirectory(ContextKind.GLOBAL, null);
    }

    /** Returns the cached resolved context dir, recomputing only when (kind, value) changed. */
    private static Path resolveContextDirectory(ContextKind kind, String value) {
        // Caching avoids hashing and directory checks on every accessor call; a directory created
        // later for the same kind and value does not change the cached result.
        if (contextResolutionCached
                && cachedContextKind == kind
                && Objects.equals(cachedContextValue, value)) {
            return cachedContextDirectory;
        }

        Path resolved = switch (kind) {
            case NONE -> null;
            case GLOBAL -> getGlobalLogDirectory();
            // server addresses are case-insensitive
            case SERVER -> resolveContextPath("server_", value,
                    value.toLowerCase(Locale.ROOT));
            // singleplayer names are user-chosen world/file names — keep exact
            case SINGLEPLAYER -> resolveContextPath("singleplayer_", value, value);
        };

        cachedContextKind = kind;
        cachedContextValue = value;
        cachedContextDirectory = resolved;
        contextResolutionCached = true;
        return resolved;
    }

    /**
     * The hash covers the prefix, the fixed sequence and identityValue, so "a.b" and "a-b", which
     * both sanitize to "a_b", still get distinct directories.
     */
    private static Path resolveContextPath(String prefix, String contextValue, String identityValue) {
        String legacyName = prefix + sanitizeContextName(contextValue);
        String hash = hashPrefix(prefix + "\ufffd\ufffd" + identityValue);
        // Length is capped at 80: for "server_" (7 characters) the sanitized value gets 80 - 7 -
        // 12 - 1 = 60 characters, then "_" and the 12-character hash.
        String contextName = prefix
                + sanitizeAndTruncate(contextValue, MAX_CONTEXT_NAME_CHARS - prefix.length()
                - hash.length() - 1)
                + "_" + hash;

        // An existing hashed context is resumed; otherwise an existing legacy
        // directory is reused, and only then the hashed name is used for new logs.
        Path modern = LOGS_ROOT.resolve(contextName);
        if (hasLogDirectory(contextName, modern)) {
            return modern;
        }

        Path legacy = LOGS_ROOT.resolve(legacyName);
        if (hasLogDirectory(legacyName, legacy)) {
            LOGGER.info("Using legacy Custom Chat log context {} for compatibility; new contexts use collision-safe IDs.",
                    legacyName);
            return legacy;
        }
        return modern;
    }

    private static boolean hasLogDirectory(String contextName, Path compatibilityDirectory) {
        // A context counts as existing if either its compatibility directory or its binary log
        // directory is present.
        return Files.isDirectory(compatibilityDirectory)
                || Files.isDirectory(BinaryLogPaths.contextDir(contextName));
    }

    private static String hashPrefix(String value) {
        // SHA-256 is a required JDK algorithm and yields a stable, compact ID.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            // Two hex characters per byte, high nibble first: the byte 0xA3 becomes "a3".
            char[] result = new char[CONTEXT_HASH_BYTES * 2];
            for (int i = 0; i < CONTEXT_HASH_BYTES; i++) {
                int b = bytes[i] & 0xFF;
                result[i * 2] = HEX[b >>> 4];
                result[i * 2 + 1] = HEX[b & 0x0F];
            }
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static Path getGlobalLogDirectory() {
        return LOGS_ROOT.resolve(GLOBAL_CONTEXT_NAME);
    }

    private static String contextNameOf(Path path) {
        // A path without a final element, such as a filesystem root, is reported as the global
        // context.
        return path.getFileName() == null ? GLOBAL_CONTEXT_NAME : path.getFileName().toString();
    }

    private static String sanitizeContextName(String value) {
        return sanitizeAndTruncate(value, MAX_CONTEXT_NAME_CHARS);
    }

    private static String sanitizeAndTruncate(String value, int maxLength) {
        // Lowercasing before the pattern keeps uppercase letters: "Play.Example.NET:25565" becomes
        // "play_example_net_25565".
        String lower = value.toLowerCase(Locale.ROOT);
        String collapsed = UNSAFE_CONTEXT_CHARS.matcher(lower).replaceAll("_");
        String trimmed = trimUnderscores(collapsed);
        if (trimmed.length() > maxLength) {
            // The cut happens after underscore trimming, so a truncated name can end in an
            // underscore.
            trimmed = trimmed.substring(0, maxLength);
        }
        // A value made only of unsafe characters trims to empty and is replaced by "unknown".
        return trimmed.isBlank() ? "unknown" : trimmed;
    }

    private static String trimUnderscores(String value) {
        int start = 0;
        int end = value.length();

        while (start < end && value.charAt(start) == '_') {
            start++;
        }
        while (end > start && value.charAt(end - 1) == '_') {
            end--;
        }

        return value.substring(start, end);
    }

    private static ChatSettings getConfig() {
        return ConfigHolder.get();
    }

    private enum ContextKind {
        NONE, GLOBAL, SERVER, SINGLEPLAYER
    }

    /**
     * Record equality over all four components makes this usable as a HashMap key for counting
     * copies.
     */
    private record DedupeKey(long timestampMillis, MessageType type, String plainText, String source) {
    }

    /**
     * Holds everything the worker needs, captured on the calling thread, so it never reads
     * settings or mutable history. The entry field feeds pendingEntriesFor.
     */
    private static final class PendingWrite {
        private final Path directory;
        private final StoredEntry storedEntry;
        private final ChatLogEntry entry;
        private final MessageType type;
        private final boolean command;
        private final String readableLine;
        private final boolean writeLegacyJsonl;
        private final boolean writeReadable;
        private final boolean separateReadableLogs;

        private PendingWrite(Path directory, StoredEntry storedEntry, ChatLogEntry entry, String readableLine,
                             boolean writeLegacyJsonl, boolean writeReadable,
                             boolean separateReadableLogs) {
            this.directory = directory;
            this.storedEntry = storedEntry;
            this.entry = entry;
            this.type = entry.getType();
            // Same slash-prefix rule formatReadableLine uses for its COMMAND category, so the
            // category and the target file agree.
            this.command = entry.getType() == MessageType.OUTGOING
                    && entry.getPlainText().startsWith("/");
            this.readableLine = readableLine;
            this.writeLegacyJsonl = writeLegacyJsonl;
            this.writeReadable = writeReadable;
            this.separateReadableLogs = separateReadableLogs;
        }
    }

    /**
     * One daemon thread drains a bounded queue in batches. lifecycleLock guards accepting changes,
     * pendingByDirectory and the warning flags. failedPaths is touched only by the worker.
     */
    private static final class CompatibilityLogWriter {
        private static final int QUEUE_CAPACITY = 512;
        private static final int MAX_BATCH_SIZE = 64;
        private static final long SHUTDOWN_TIMEOUT_MILLIS = 10_000L;
        private static final String LINE_SEPARATOR = System.lineSeparator();

        private final Object lifecycleLock = new Object();
        private final ArrayBlockingQueue<PendingWrite> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
        private final Map<Path, ArrayDeque<PendingWrite>> pendingByDirectory = new HashMap<>();
        private final Set<Path> failedPaths = new HashSet<>();
        private final Thread worker;
        /**
         * Volatile so the worker loop sees shutdown without taking lifecycleLock.
         */
        private volatile boolean accepting = true;
        private boolean backpressureWarningLogged = false;
        private boolean shutdownRejectionLogged = false;

        private CompatibilityLogWriter() {
            worker = new Thread(this::runWorker, "Custom Chat compatibility log writer");
            worker.setDaemon(true);
            worker.start();
        }

        private void enqueue(PendingWrite write) {
            synchronized (lifecycleLock) {
                if (!accepting) {
                    if (!shutdownRejectionLogged) {
                        shutdownRejectionLogged = true;
                        LOGGER.warn("Custom Chat compatibility log writer rejected a write after shutdown started.");
                    }
                    return;
                }

                // Recorded as pending before it is queued, so a history reload running at the same
                // time already sees this write.
                pendingByDirectory.computeIfAbsent(write.directory, ignored -> new ArrayDeque<>())
                        .addLast(write);
                // A fast non-blocking attempt; only a full queue falls through to the blocking
                // put.
                if (queue.offer(write)) {
                    return;
                }

                if (!backpressureWarningLogged) {
                    backpressureWarningLogged = true;
                    LOGGER.warn("Custom Chat compatibility log queue reached {} entries; applying backpressure to preserve log order.",
                            QUEUE_CAPACITY);
                }
                try {
                    // Blocks while still holding lifecycleLock. This finishes because the worker
                    // polls and drains the queue before it needs that lock in releasePending.
                    queue.put(write);
                } catch (InterruptedException e) {
                    // The write never reached the queue, so it must leave the pending map too.
                    removePending(write);
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Interrupted while queueing a Custom Chat compatibility log entry.", e);
                }
            }
        }

        private List<ChatLogEntry> pendingEntriesFor(Path directory) {
            synchronized (lifecycleLock) {
                ArrayDeque<PendingWrite> pending = pendingByDirectory.get(directory);
                if (pending == null || pending.isEmpty()) {
                    return List.of();
                }

                // Returned in enqueue order, the same order the worker writes them.
                List<ChatLogEntry> entries = new ArrayList<>(pending.size());
                for (PendingWrite write : pending) {
                    entries.add(write.entry);
                }
                return entries;
            }
        }

        private void shutdown() {
            synchronized (lifecycleLock) {
                // Taken under the lock so no enqueue can pass the accepting check after this point
                // and still add work.
                accepting = false;
            }
            try {
                worker.join(SHUTDOWN_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while flushing Custom Chat compatibility logs.", e);
                return;
            }

            if (worker.isAlive()) {
                LOGGER.warn("Timed out flushing Custom Chat compatibility logs; {} queued entries remain.",
                        queue.size());
            }
        }

        private void runWorker() {
            // Keeps running after shutdown until the queue is empty, so work accepted before flush
            // is still written.
            while (accepting || !queue.isEmpty()) {
                PendingWrite first;
                try {
                    // The 250 ms timeout lets the loop recheck accepting instead of blocking
                    // forever on an empty queue.
                    first = queue.poll(250, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored) {
                    continue;
                }

                if (first == null) {
                    continue;
                }

                List<PendingWrite> batch = new ArrayList<>(MAX_BATCH_SIZE);
                batch.add(first);
                // At most 64 writes per batch: the polled one plus up to 63 drained.
                queue.drainTo(batch, MAX_BATCH_SIZE - 1);

                try {
                    writeBatch(batch);
                } finally {
                    // Released in finally so the entries leave the pending map even if writing
                    // throws, letting reloads stop treating them as queued.
                    releasePending(batch);
                }
            }
        }

        private void releasePending(List<PendingWrite> batch) {
            synchronized (lifecycleLock) {
                for (PendingWrite write : batch) {
                    removePending(write);
                }
            }
        }

        private void removePending(PendingWrite write) {
            ArrayDeque<PendingWrite> pending = pendingByDirectory.get(write.directory);
            if (pending == null) {
                return;
            }

            // ArrayDeque.remove uses equals, which PendingWrite does not override, so this removes
            // the exact instance.
            pending.remove(write);
            if (pending.isEmpty()) {
                pendingByDirectory.remove(write.directory);
            }
        }

        private void writeBatch(List<PendingWrite> batch) {
            // Lines are grouped per file in first-seen order, so each file gets one append per
            // batch with its lines in enqueue order.
            Map<Path, StringBuilder> byFile = new LinkedHashMap<>();
            for (PendingWrite write : batch) {
                if (write.writeLegacyJsonl) {
                    try {
                        // Each JSON line goes to both all.jsonl and the per-type file.
                        String json = GSON.toJson(write.storedEntry);
                        appendLine(byFile, write.directory.resolve("all.jsonl"), json);
                        appendLine(byFile, write.directory.resolve(jsonlFileName(write.type)), json);
                    } catch (Exception e) {
                        LOGGER.warn("Failed to serialize a Custom Chat JSONL compatibility entry.", e);
                    }
                }

                if (write.writeReadable) {
                    Path readableDirectory = write.directory.resolve(READABLE_DIRECTORY);
                    appendLine(byFile, readableDirectory.resolve("all.log"), write.readableLine);
                    if (write.separateReadableLogs) {
                        appendLine(byFile, readableDirectory.resolve(readableFileName(write.type, write.command)),
                                write.readableLine);
                    }
                }
            }

            Set<Path> createdDirectories = new HashSet<>();
            for (Map.Entry<Path, StringBuilder> fileEntry : byFile.entrySet()) {
                Path file = fileEntry.getKey();
                try {
                    Path parent = file.getParent();
                    // Each parent directory is created at most once per batch.
                    if (parent != null && !createdDirectories.contains(parent)) {
                        Files.createDirectories(parent);
                        createdDirectories.add(parent);
                    }
                    Files.writeString(file, fileEntry.getValue(), StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
                    // A success clears the failure mark, so a later failure of the same file is
                    // logged again.
                    failedPaths.remove(file);
                } catch (Exception e) {
                    // Repeated failures of the same file are logged only on the first one.
                    if (failedPaths.add(file)) {
                        LOGGER.warn("Failed to write Custom Chat compatibility log {}", file, e);
                    }
                }
            }
        }

        private static void appendLine(Map<Path, StringBuilder> byFile, Path file, String line) {
            byFile.computeIfAbsent(file, ignored -> new StringBuilder())
                    .append(line)
                    .append(LINE_SEPARATOR);
        }
    }

    private static final class StoredEntry {
        private final long timestamp;
        private final String type;
        private final String message;
        private final String formattedText;
        private final String source;

        /**
         * Field names match what parseJsonLine reads. Gson omits null fields by default, so a null
         * formattedText or source is left out of the JSON line.
         */
        private StoredEntry(ChatLogEntry entry) {
            this.timestamp = entry.getTimestamp().toEpochMilli();
            this.type = entry.getType().name();
            this.message = entry.getPlainText();
            this.formattedText = entry.getFormattedText();
            this.source = entry.getSource();
        }
    }
}
