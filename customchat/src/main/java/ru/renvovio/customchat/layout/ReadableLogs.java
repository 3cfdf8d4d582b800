/*
 * Reads the text logs under the config directory's custom-chat/logs/<context>/readable folder for
 * display. listContexts lists contexts. readLines picks the file for a LogType, loads a clamped
 * number of trailing lines through LogFileTail, and wraps them with a status and the path read.
 * When all.log exists, the chat, command and system views are filtered out of its tail instead of
 * being read from their own files. Each line is cleaned and capped in length, and read failures
 * become statuses instead of exceptions.
 */
package ru.renvovio.customchat.layout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public final class ReadableLogs {

    /**
     * Also the upper bound for any requested limit.
     */
    public static final int DEFAULT_LOADED_LINE_LIMIT = 2000;

    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
    private static final String READABLE_DIRECTORY = "readable";
    /**
     * Byte limits handed to LogFileTail.readLastLines with every tail read.
     */
    private static final long MAX_TAIL_BYTES = 8 * 1024 * 1024;
    private static final int MAX_STORED_LINE_BYTES = 32 * 1024;
    /**
     * Character cap applied to each returned line in sanitizeLine.
     */
    private static final int MAX_LINE_CHARS = 4096;

    private static final Path LOGS_ROOT = FabricLoader.getInstance().getConfigDir()
        .resolve("custom-chat")
        .resolve("logs");

    public static Path getLogsRoot() {
        return LOGS_ROOT;
    }

    /**
     * Any subdirectory counts as a context, with no file check. A listing error is logged and
     * gives an empty list.
     */
    public static List<LogContext> listContexts() {
        if (!Files.isDirectory(LOGS_ROOT)) {
            return Collections.emptyList();
        }

        try (Stream<Path> paths = Files.list(LOGS_ROOT)) {
            return paths
                .filter(Files::isDirectory)
                .map(path -> new LogContext(path.getFileName().toString(), path))
                .sorted(Comparator.comparing(LogContext::getName))
                .toList();
        } catch (Exception e) {
            LOGGER.warn("Failed to list Custom Chat readable log contexts in {}", LOGS_ROOT, e);
            return Collections.emptyList();
        }
    }

    public static ReadableLogLoadResult readLines(LogContext context, LogType logType) {
        return readLines(context, logType, DEFAULT_LOADED_LINE_LIMIT);
    }

    /**
     * A null context gives NO_CONTEXTS with a null path, and a missing file gives NOT_FOUND with
     * the path tried. Otherwise the status is EMPTY or LOADED, or READ_ERROR if reading throws.
     */
    public static ReadableLogLoadResult readLines(LogContext context, LogType logType, int lineLimit) {
        if (context == null) {
            return new ReadableLogLoadResult(ReadableLogStatus.NO_CONTEXTS, null, Collections.emptyList());
        }

        Path readableDirectory = context.getContextPath().resolve(READABLE_DIRECTORY);
        Path path = readableDirectory.resolve(logType.getFileName());
        boolean derivedFromAll = false;

        // When the combined log exists, typed views are filtered out of it instead of their own files
        if (logType != LogType.ALL) {
            Path allPath = readableDirectory.resolve(LogType.ALL.getFileName());
            if (Files.exists(allPath)) {
                path = allPath;
                derivedFromAll = true;
            }
        }

        // For a typed view, NOT_FOUND occurs only when both all.log and the typed file are
        // missing.
        if (!Files.exists(path)) {
            return new ReadableLogLoadResult(ReadableLogStatus.NOT_FOUND, path, Collections.emptyList());
        }

        try {
            // For example, 0 becomes 1 and 5000 becomes 2000.
            int effectiveLimit = clamp(lineLimit, 1, DEFAULT_LOADED_LINE_LIMIT);
            List<String> lines = derivedFromAll
                ? readFilteredLines(path, logType, effectiveLimit)
                : readTailLines(path, effectiveLimit);
            ReadableLogStatus status = lines.isEmpty() ? ReadableLogStatus.EMPTY : ReadableLogStatus.LOADED;
            return new ReadableLogLoadResult(status, path, lines);
        } catch (Exception e) {
            LOGGER.warn("Failed to read Custom Chat readable log {}", path, e);
            return new ReadableLogLoadResult(ReadableLogStatus.READ_ERROR, path, Collections.emptyList());
        }
    }

    /**
     * Every line from the tail is cleaned with sanitizeLine before it is returned.
     */
    private static List<String> readTailLines(Path path, int lineLimit) throws IOException {
        List<String> rawLines = LogFileTail.readLastLines(path, lineLimit, MAX_TAIL_BYTES, MAX_STORED_LINE_BYTES);
        List<String> lines = new ArrayList<>(rawLines.size());
        for (String line : rawLines) {
            lines.add(sanitizeLine(line));
        }
        return lines;
    }

    /**
     * Scans the last 10000 lines of all.log, since min(2000 * 5, 10000) is 10000. It keeps lines
     * where the marker starts right after the first ']', so "[x] [CHAT] hi" matches CHAT. Only
     * matches inside that scanned window are found, so fewer than lineLimit lines may come back
     * even when older matches exist.
     */
    private static List<String> readFilteredLines(Path path, LogType logType, int lineLimit) throws IOException {
        int scanLimit = Math.min(DEFAULT_LOADED_LINE_LIMIT * 5, 10000);
        String marker = switch (logType) {
            case CHAT -> " [CHAT] ";
            case COMMANDS -> " [COMMAND] ";
            case SYSTEM -> " [SYSTEM] ";
            case ALL -> "";
        };

        ArrayDeque<String> matchingLines = new ArrayDeque<>(lineLimit);
        for (String line : readTailLines(path, scanLimit)) {
            // A line without ']' cannot carry a type tag and is skipped.
            int messageStart = line.indexOf(']');
            if (messageStart < 0 || !line.startsWith(marker, messageStart + 1)) {
                continue;
            }

            // Sliding window that keeps the newest matches; with a limit of 2 and matches a, b, c,
            // the result is b, c.
            if (matchingLines.size() >= lineLimit) {
                matchingLines.removeFirst();
            }
            matchingLines.addLast(line);
        }

        return new ArrayList<>(matchingLines);
    }

    /**
     * Deletes each adjacent pair of U+FFFD characters but leaves a single one in place, then cuts
     * the line to 4096 characters.
     */
    private static String sanitizeLine(String line) {
        String sanitized = line.replace("\uFFFD\uFFFD", "");
        return sanitized.length() > MAX_LINE_CHARS ? sanitized.substring(0, MAX_LINE_CHARS) : sanitized;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Name and directory of a log context; equality uses both. getName and getContextName return
     * the same field, as do getContextPath and getPath.
     */
    public static final class LogContext {
        private final String name;
        private final Path path;

        public LogContext(String name, Path path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {return name;}
        public Path getContextPath() {return path;}
        public String getContextName() {return name;}
        public Path getPath() {return path;}

        /**
         * Builds a new instance from the arguments alone; nothing is taken over from this one.
         */
        public LogContext copy(String name, Path path) {
            return new LogContext(name, path);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LogContext that)) return false;
            return Objects.equals(name, that.name) && Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, path);
        }

        @Override
        public String toString() {
            return "LogContext(name=" + name + ", path=" + path + ")";
        }
    }

    /**
     * Status, path read and lines of one load. Each field has two getters that return the same
     * value. The path is null only for NO_CONTEXTS, and the lines list is stored as passed in.
     */
    public static final class ReadableLogLoadResult {
        private final ReadableLogStatus status;
        private final Path path;
        private final List<String> lines;

        public ReadableLogLoadResult(ReadableLogStatus status, Path path, List<String> lines) {
            this.status = status;
            this.path = path;
            this.lines = lines;
        }

        public ReadableLogStatus getStatus() {return status;}
        public Path getPath() {return path;}
        public List<String> getLines() {return lines;}
        public ReadableLogStatus getLoadStatus() {return status;}
        public Path getResultPath() {return path;}
        public List<String> getResultLines() {return lines;}

        public ReadableLogLoadResult copy(ReadableLogStatus status, Path path, List<String> lines) {
            return new ReadableLogLoadResult(status, path, lines);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ReadableLogLoadResult that)) return false;
            return status == that.status && Objects.equals(path, that.path) && Objects.equals(lines, that.lines);
        }

        @Override
        public int hashCode() {
            return Objects.hash(status, path, lines);
        }

        @Override
        public String toString() {
            return "ReadableLogLoadResult(status=" + status + ", path=" + path + ", lines=" + lines + ")";
        }
    }
}
