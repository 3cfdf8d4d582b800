/*
 * Keeps at most one open binary log store and reuses it across appends and exports, reopening it
 * when the normalized context or the store settings in the config change. appendRecord, exportLog
 * and closeSession all run under one lock, so opening, writing, exporting and closing never
 * interleave between threads. Write failures are counted, and a success resets the count. After
 * the third failure in a row, appendRecord returns false without touching the store. Exports flush
 * the store, then write a timestamped file into the context's exports directory.
 */
package ru.renvovio.customchat.layout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.renvovio.customchat.client.config.ChatSettings;
import ru.renvovio.customchat.client.config.ConfigHolder;
import ru.renvovio.logstore.GardeLogStore;
import ru.renvovio.logstore.core.LogStoreOptions;
import ru.renvovio.logstore.export.GardeLogExporter;
import ru.renvovio.logstore.export.LogExportOptions;
import ru.renvovio.logstore.export.LogExportRange;

public final class BinaryLogManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
    /**
     * Guards the active-store fields and failureCount, which are only read or changed while it is
     * held.
     */
    private static final Object LOCK = new Object();
    /**
     * Millisecond precision gives two exports in the same second different file names, for example
     * history-yyyyMMdd-HHmmss-SSS.jsonl.
     */
    private static final DateTimeFormatter EXPORT_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * Counts consecutive failures only, because every successful append sets failureCount back to
     * zero.
     */
    private static final int MAX_FAILURES_BEFORE_DISABLE = 3;

    /**
     * Normalized id of the context the open store belongs to; it is null whenever activeStore is
     * null.
     */
    private static String activeContextId;
    /**
     * Snapshot of the settings the store was opened with, compared on each open to spot config
     * changes.
     */
    private static ExportOptions activeOptions;
    private static GardeLogStore activeStore;
    private static int failureCount;
    /**
     * Once set by recordFailure, nothing shown clears it; closeSession does not re-enable writes.
     */
    private static boolean writesDisabledForSession;

    private BinaryLogManager() {
    }

    /**
     * Returns true only when the entry was written. It returns false when binary logs are off in
     * the config, when writes were disabled after repeated failures, or when any exception occurs,
     * which recordFailure counts. The enabled check runs before the lock is taken.
     */
    public static boolean appendRecord(ChatLogEntry entry, String contextName, String serverAddress) {
        if (!ConfigHolder.get().isBinaryLogsEnabled() || writesDisabledForSession) {
            return false;
        }

        synchronized (LOCK) {
            try {
                GardeLogStore store = openStore(contextName);
                BinaryLogPayloadBuilder.appendEntry(store, entry, contextName, serverAddress);
                // For example, fail, fail, succeed, fail leaves the count at 1, so logging stays
                // on.
                failureCount = 0;
                return true;
            } catch (Exception e) {
                recordFailure(contextName, e);
                return false;
            }
        }
    }

    public static Path exportJsonLines(String contextName) {
        // A null limit exports every record.
        return exportJsonLines(contextName, null);
    }

    /**
     * A null limit exports all records; otherwise only the last max(limit, 0) are exported.
     * Returns the written file, or null when there is no history or the export fails. exportText
     * differs only in the extension and the exporter call; both pass the same LogExportOptions.
     */
    public static Path exportJsonLines(String contextName, Integer limit) {
        return exportLog(contextName, "jsonl", limit, (store, path, range) -> GardeLogExporter.INSTANCE.exportJsonLines(store, path, range, new LogExportOptions(
            StandardCharsets.UTF_8,
            500,
            false,
            true,
            false
        )));
    }

    public static Path exportText(String contextName) {
        return exportText(contextName, null);
    }

    public static Path exportText(String contextName, Integer limit) {
        return exportLog(contextName, "txt", limit, (store, path, range) -> GardeLogExporter.INSTANCE.exportText(store, path, range, new LogExportOptions(
            StandardCharsets.UTF_8,
            500,
            false,
            true,
            false
        )));
    }

    /**
     * Closes and forgets the store; the next append or export opens it again.
     */
    public static void closeSession() {
        synchronized (LOCK) {
            closeActiveStore();
        }
    }

    /**
     * Must be called with LOCK held. The settings are re-read from ConfigHolder on every call, so
     * changing the verify, repair or flush setting closes and reopens the store on the next append
     * or export.
     */
    private static GardeLogStore openStore(String contextName) {
        String contextId = BinaryLogPaths.normalizeContextName(contextName);
        ExportOptions options = ExportOptions.fromConfig();
        if (activeStore != null && Objects.equals(activeContextId, contextId) && Objects.equals(activeOptions, options)) {
            return activeStore;
        }

        // Closing first means only one store handle is held at a time. The new store is opened
        // with createIfMissing set to true.
        closeActiveStore();
        activeStore = GardeLogStore.open(
            BinaryLogPaths.contextDir(contextId),
            BinaryLogPaths.STORE_NAME,
            options.toStoreOptions(true)
        );
        activeContextId = contextId;
        activeOptions = options;
        return activeStore;
    }

    /**
     * The history file check runs before the lock, so a context without a history file returns
     * null without opening a store.
     */
    private static Path exportLog(String contextName, String extension, Integer limit, LogExporter exporter) {
        String contextId = BinaryLogPaths.normalizeContextName(contextName);
        if (!Files.exists(BinaryLogPaths.historyFile(contextId))) {
            return null;
        }

        synchronized (LOCK) {
            try {
                // If the open store belonged to another context, it is replaced here, and the next
                // append for that context reopens its own.
                GardeLogStore store = openStore(contextId);
                // Flushing first lets records still buffered by earlier appends be part of the
                // export.
                store.flush();

                Path exportsDir = BinaryLogPaths.exportsDir(contextId);
                Files.createDirectories(exportsDir);
                Path output = exportsDir.resolve("history-" + EXPORT_TIMESTAMP_FORMATTER.format(LocalDateTime.now()) + "." + extension);
                // A negative limit becomes Last(0); for example, -5 requests zero records.
                LogExportRange range = limit == null ? LogExportRange.All.INSTANCE : new LogExportRange.Last(Math.max(limit, 0));
                exporter.export(store, output, range);
                return output;
            } catch (Exception e) {
                LOGGER.warn("Failed to export Custom Chat binary log for context {}", contextId, e);
                return null;
            }
        }
    }

    /**
     * Closes the store after every failure, so the next append starts with a freshly opened store.
     * The third call in a row sets writesDisabledForSession and logs the disabled message instead
     * of the count.
     */
    private static void recordFailure(String contextName, Exception exception) {
        failureCount++;
        if (failureCount >= MAX_FAILURES_BEFORE_DISABLE) {
            writesDisabledForSession = true;
            LOGGER.warn("Custom Chat binary logging failed {} times and is disabled for this session. Context: {}", failureCount, contextName, exception);
        } else {
            LOGGER.warn("Custom Chat binary logging failed ({}/{}). Context: {}", failureCount, MAX_FAILURES_BEFORE_DISABLE, contextName, exception);
        }
        closeActiveStore();
    }

    /**
     * Errors from close are logged and swallowed. The fields are cleared either way, so a failed
     * close never leaves a stale handle to be reused.
     */
    private static void closeActiveStore() {
        if (activeStore != null) {
            try {
                activeStore.close();
            } catch (Exception e) {
                LOGGER.warn("Failed to close Custom Chat binary log store", e);
            }
        }
        activeStore = null;
        activeContextId = null;
        activeOptions = null;
    }

    /**
     * Lets exportLog share opening, naming and range handling between the JSON-lines and text
     * formats.
     */
    private interface LogExporter {
        void export(GardeLogStore store, Path output, LogExportRange range);
    }

    /**
     * Value snapshot of the three store settings. equals and hashCode compare by value, so
     * openStore can tell whether the config changed since the store was opened.
     */
    private static final class ExportOptions {
        private final boolean verifyOnOpen;
        private final boolean repairIndexOnOpen;
        private final boolean flushOnAppend;

        private ExportOptions(boolean verifyOnOpen, boolean repairIndexOnOpen, boolean flushOnAppend) {
            this.verifyOnOpen = verifyOnOpen;
            this.repairIndexOnOpen = repairIndexOnOpen;
            this.flushOnAppend = flushOnAppend;
        }

        private LogStoreOptions toStoreOptions(boolean createIfMissing) {
            return BinaryLogReader.buildOptions(createIfMissing, verifyOnOpen, repairIndexOnOpen, flushOnAppend);
        }

        private static ExportOptions fromConfig() {
            ChatSettings settings = ConfigHolder.get();
            return new ExportOptions(
                settings.isBinaryLogsVerifyOnOpen(),
                settings.isBinaryLogsRepairIndexOnOpen(),
                settings.isBinaryLogsFlushOnAppend()
            );
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ExportOptions that)) return false;
            return verifyOnOpen == that.verifyOnOpen
                && repairIndexOnOpen == that.repairIndexOnOpen
                && flushOnAppend == that.flushOnAppend;
        }

        @Override
        public int hashCode() {
            return Objects.hash(verifyOnOpen, repairIndexOnOpen, flushOnAppend);
        }
    }
}
