/*
 * Reads chat history back from a per-context GardeLogStore. readContext and readHistory collect up
 * to a limit of records matching a LogType, scanning newest-first in batches, and convert them
 * through LogRecordConverter into display and searchable lines inside a ChatLogFile with a status;
 * loadLocalHistory converts the same records into ChatLogEntry objects. openStore decides whether
 * an open needs the store's verify and repair pass, caching per context the size, modified time
 * and file key of the history and index files seen after the last verified open. A failed read
 * returns an empty result and drops that cache entry, so the next open verifies again.
 */
package ru.renvovio.customchat.layout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renvovio.customchat.client.config.ChatSettings;
import ru.renvovio.customchat.client.config.ConfigHolder;
import ru.renvovio.logstore.GardeLogStore;
import ru.renvovio.logstore.core.LogRecord;
import ru.renvovio.logstore.core.LogStoreOptions;

public final class BinaryLogReader {
    /**
     * Each readLast/readBefore call asks for at most 500 records, and one read scans at most
     * 10000, i.e. 20 full batches, even if fewer than historyLimit records matched.
     */
    private static final int READ_BATCH_SIZE = 500;
    private static final int MAX_SCAN_RECORDS = 10000;
    private static final int MAX_VERIFIED_REVISIONS = 64;
    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
    private static final Object VERIFICATION_LOCK = new Object();
    /**
     * Access-ordered map (third constructor argument true) used as an LRU cache: once more than 64
     * contexts are stored, the least recently used one is evicted. get reorders an access-ordered
     * map, so every use happens under VERIFICATION_LOCK.
     */
    private static final LinkedHashMap<String, RevisionPair> VERIFIED_REVISIONS = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, RevisionPair> eldest) {
            return this.size() > MAX_VERIFIED_REVISIONS;
        }
    };

    private BinaryLogReader() {
    }

    /**
     * Uses a default history limit of 2000.
     */
    public static ChatLogFile readContext(ReadableLogs.LogContext context, LogType logType) {
        return readContext(context, logType, 2000);
    }

    /**
     * A null context returns NO_CONTEXTS without touching the disk.
     */
    public static ChatLogFile readContext(ReadableLogs.LogContext context, LogType logType, int historyLimit) {
        if (context == null) {
            return new ChatLogFile(ReadableLogStatus.NO_CONTEXTS, null, List.of());
        }
        return readHistory(context.getName(), logType, historyLimit);
    }

    public static ChatLogFile readHistory(String contextName, LogType logType) {
        return readHistory(contextName, logType, 2000);
    }

    /**
     * Status order: NOT_FOUND if the history file is absent, READ_ERROR on any exception, EMPTY if
     * no record decoded to a line, otherwise LOADED. A limit of 0 or below is raised to 1, and
     * records the converter returns null for are dropped, so fewer lines than the limit can come
     * back.
     */
    public static ChatLogFile readHistory(String contextName, LogType logType, int historyLimit) {
        String safeContext = BinaryLogPaths.normalizeContextName(contextName);
        Path historyFile = BinaryLogPaths.historyFile(safeContext);
        if (!Files.exists(historyFile)) {
            return new ChatLogFile(ReadableLogStatus.NOT_FOUND, historyFile, List.of());
        }
        // try-with-resources closes the store on both the success and the error path.
        try (GardeLogStore store = openStore(safeContext)) {
            List<LogRecord> records = readRecords(store, logType, Math.max(historyLimit, 1));

            List<DecodedChatText> lines = new ArrayList<>();
            for (LogRecord record : records) {
                DecodedChatText line = LogRecordConverter.buildLogLine(record);
                if (line != null) {
                    lines.add(line);
                }
            }

            List<String> displayLines = lines.stream().map(DecodedChatText::getDisplayLine).toList();
            List<String> searchableLines = lines.stream().map(DecodedChatText::getSearchableText).toList();
            return new ChatLogFile(
                    displayLines.isEmpty() ? ReadableLogStatus.EMPTY : ReadableLogStatus.LOADED,
                    historyFile,
                    displayLines,
                    searchableLines
            );
        } catch (Exception error) {
            forgetVerified(safeContext);
            LOGGER.warn("Failed to read Custom Chat binary log {}", historyFile, error);
            return new ChatLogFile(ReadableLogStatus.READ_ERROR, historyFile, List.of());
        }
    }

    /**
     * Always reads every category; a missing file or any read error yields an empty list.
     */
    public static List<ChatLogEntry> loadLocalHistory(String contextName, int limit) {
        String safeContext = BinaryLogPaths.normalizeContextName(contextName);
        Path historyFile = BinaryLogPaths.historyFile(safeContext);
        if (!Files.exists(historyFile)) {
            return List.of();
        }
        try (GardeLogStore store = openStore(safeContext)) {
            List<LogRecord> records = readRecords(store, LogType.ALL, Math.max(limit, 1));
            List<ChatLogEntry> entries = new ArrayList<>();
            for (LogRecord record : records) {
                ChatLogEntry entry = LogRecordConverter.toLogEntry(record);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            return entries;
        } catch (Exception error) {
            forgetVerified(safeContext);
            LOGGER.warn("Failed to load Custom Chat local history from binary log {}", historyFile, error);
            return List.of();
        }
    }

    private static GardeLogStore openStore(String contextName) {
        ChatSettings config = ConfigHolder.get();
        boolean verifyOnOpen = config.isBinaryLogsVerifyOnOpen();
        boolean repairOnOpen = config.isBinaryLogsRepairIndexOnOpen();
        // With neither flag set the cache is neither read nor written, so no lock is taken.
        if (!verifyOnOpen && !repairOnOpen) {
            return openRaw(contextName, false, false);
        }

        synchronized (VERIFICATION_LOCK) {
            // Files unchanged since the last verified open can skip verification.
            RevisionPair before = currentRevision(contextName);
            // A null revision (attributes unreadable) never counts as verified and forces the
            // verifying open.
            boolean alreadyVerified = before != null && Objects.equals(VERIFIED_REVISIONS.get(contextName), before);
            if (!alreadyVerified) {
                GardeLogStore store = openRaw(contextName, verifyOnOpen, repairOnOpen);
                rememberVerified(contextName);
                return store;
            }

            GardeLogStore store;
            try {
                store = openRaw(contextName, false, false);
            } catch (RuntimeException error) {
                VERIFIED_REVISIONS.remove(contextName);
                GardeLogStore retry = openRaw(contextName, verifyOnOpen, repairOnOpen);
                rememberVerified(contextName);
                return retry;
            }
            RevisionPair afterOpen = currentRevision(contextName);
            // Another writer, or the open itself, may have changed either file since the revision
            // was taken; then the quick open is closed and redone with verification.
            if (Objects.equals(before, afterOpen)) {
                return store;
            }

            store.close();
            VERIFIED_REVISIONS.remove(contextName);
            GardeLogStore slowPath = openRaw(contextName, verifyOnOpen, repairOnOpen);
            rememberVerified(contextName);
            return slowPath;
        }
    }

    /**
     * Opens the "history" store in the context directory, never read-only and without
     * flush-on-append.
     */
    private static GardeLogStore openRaw(String contextName, boolean verifyOnOpen, boolean repairOnOpen) {
        return GardeLogStore.open(
                BinaryLogPaths.contextDir(contextName),
                "history",
                buildOptions(false, verifyOnOpen, repairOnOpen, false)
        );
    }

    /**
     * The revision is read after the open, so changes made by a repair are what gets cached.
     */
    private static void rememberVerified(String contextName) {
        RevisionPair revision = currentRevision(contextName);
        if (revision == null) {
            VERIFIED_REVISIONS.remove(contextName);
        } else {
            VERIFIED_REVISIONS.put(contextName, revision);
        }
    }

    private static void forgetVerified(String contextName) {
        synchronized (VERIFICATION_LOCK) {
            VERIFIED_REVISIONS.remove(contextName);
        }
    }

    private static RevisionPair currentRevision(String contextName) {
        try {
            return new RevisionPair(
                    fileRevision(BinaryLogPaths.historyFile(contextName)),
                    fileRevision(BinaryLogPaths.indexFile(contextName))
            );
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * A missing file maps to MISSING so that absent and present files compare unequal; other
     * IOExceptions propagate and make currentRevision return null.
     */
    private static FileRevision fileRevision(Path path) throws IOException {
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            Object key = attributes.fileKey();
            return new FileRevision(
                    true,
                    attributes.size(),
                    attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS),
                    key == null ? null : key.toString()
            );
        } catch (NoSuchFileException missing) {
            return FileRevision.MISSING;
        }
    }

    // Reads backwards in batches until enough matching records are collected or the scan cap is reached.
    private static List<LogRecord> readRecords(GardeLogStore store, LogType logType, int historyLimit) {
        // Each batch is walked from its end and matches are added to the front, keeping the result
        // oldest-first; index 0 counts as the oldest record because its id is the cursor for the
        // next readBefore. Example: limit 3 and batch r1..r5 visits r5, r4, r3 and returns r3, r4,
        // r5.
        ArrayDeque<LogRecord> matching = new ArrayDeque<>();
        Long before = null;
        int scanned = 0;
        while (matching.size() < historyLimit && scanned < MAX_SCAN_RECORDS) {
            // Shrinks the last batch so the cap is not passed: after 9800 scanned, the next
            // request is for 200.
            int batchSize = Math.min(READ_BATCH_SIZE, MAX_SCAN_RECORDS - scanned);
            List<LogRecord> batch = before == null ? store.readLast(batchSize) : store.readBefore(before, batchSize);
            if (batch.isEmpty()) {
                break;
            }

            scanned += batch.size();
            for (int i = batch.size() - 1; i >= 0; i--) {
                LogRecord record = batch.get(i);
                if (!matches(record, logType)) {
                    continue;
                }

                matching.addFirst(record);
                if (matching.size() >= historyLimit) {
                    break;
                }
            }

            before = batch.get(0).getId();
            // A short batch means the start of the log was reached.
            if (batch.size() < batchSize) {
                break;
            }
        }
        return new ArrayList<>(matching);
    }

    private static boolean matches(LogRecord record, LogType logType) {
        if (logType == LogType.ALL) {
            return true;
        }
        // Codes without a category map to null and never match CHAT, COMMANDS or SYSTEM.
        return LogCategoryResolver.categoryForCode(record.getType()) == logType;
    }

    /**
     * Copies the default options, setting the third argument to true, passing repairIndexOnOpen in
     * two positions and keeping the default payload limit.
     */
    static LogStoreOptions buildOptions(
            boolean readableOnly,
            boolean verifyOnOpen,
            boolean repairIndexOnOpen,
            boolean flushOnAppend
    ) {
        LogStoreOptions defaults = new LogStoreOptions();
        return defaults.copy(
                readableOnly,
                verifyOnOpen,
                true,
                repairIndexOnOpen,
                repairIndexOnOpen,
                defaults.getMaxPayloadBytes(),
                flushOnAppend
        );
    }

    /**
     * Record equality compares both files, so a change to either the data or the index file
     * invalidates the cache entry.
     */
    private record RevisionPair(FileRevision data, FileRevision index) {}

    /**
     * modifiedNanos is the last-modified time in nanoseconds; fileKey is null where the file
     * system provides no key.
     */
    private record FileRevision(
            boolean exists,
            long size,
            long modifiedNanos,
            String fileKey
    ) {
        private static final FileRevision MISSING = new FileRevision(false, 0L, 0L, null);
    }
}
