/*
 * Maps chat context names to directories under the config directory's custom-chat/binary-logs
 * folder and finds which contexts hold a binary log. Every public path method runs its argument
 * through normalizeContextName, so callers may pass either raw or already normalized names.
 * contextOf pairs a normalized name with the readable-log directory from ReadableLogs, not with
 * the binary-log directory.
 */
package ru.renvovio.customchat.layout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import net.fabricmc.loader.api.FabricLoader;

@UtilityClass
public final class BinaryLogPaths {

    /**
     * Base name shared by the .glog history file and the .gidx index file inside each context
     * directory.
     */
    public static final String STORE_NAME = "history";

    private static final Path ROOT_PATH = FabricLoader.getInstance().getConfigDir()
        .resolve("custom-chat")
        .resolve("binary-logs");
    /**
     * Matches runs of anything other than lowercase ASCII letters and digits; it is applied after
     * lowercasing.
     */
    private static final Pattern UNSAFE_CONTEXT_CHARS = Pattern.compile("[^a-z0-9]+");
    private static final int MAX_CONTEXT_NAME_CHARS = 80;

    public static Path getRootPath() {
        return ROOT_PATH;
    }

    public static Path contextDir(String contextName) {
        return ROOT_PATH.resolve(normalizeContextName(contextName));
    }

    public static Path historyFile(String contextName) {
        return contextDir(contextName).resolve(STORE_NAME + ".glog");
    }

    public static Path indexFile(String contextName) {
        return contextDir(contextName).resolve(STORE_NAME + ".gidx");
    }

    public static Path exportsDir(String contextName) {
        return contextDir(contextName).resolve("exports");
    }

    public static ReadableLogs.LogContext contextOf(String contextName) {
        String normalized = normalizeContextName(contextName);
        return new ReadableLogs.LogContext(normalized, ReadableLogs.getLogsRoot().resolve(normalized));
    }

    /**
     * A subdirectory counts only if it holds the history or index file. Results are sorted by
     * name, and a missing root or any I/O error gives an empty list without logging.
     */
    public static List<ReadableLogs.LogContext> listContexts() {
        if (!Files.isDirectory(ROOT_PATH)) {
            return List.of();
        }

        try (Stream<Path> paths = Files.list(ROOT_PATH)) {
            return paths
                .filter(Files::isDirectory)
                .filter(path -> Files.exists(path.resolve(STORE_NAME + ".glog")) || Files.exists(path.resolve(STORE_NAME + ".gidx")))
                .map(path -> contextOf(path.getFileName().toString()))
                .sorted(Comparator.comparing(ReadableLogs.LogContext::getName))
                .toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Lowercases, turns each unsafe run into one underscore, trims edge underscores, then cuts to
     * 80 characters. For example, "My Server!" becomes "my_server_" and then "my_server". Null,
     * empty or all-symbol names such as "!!" give "default".
     */
    public static String normalizeContextName(String contextName) {
        String normalized = contextName == null ? "" : contextName.toLowerCase(Locale.ROOT);
        normalized = trimChar(UNSAFE_CONTEXT_CHARS.matcher(normalized).replaceAll("_"), '_');
        if (normalized.length() > MAX_CONTEXT_NAME_CHARS) {
            normalized = normalized.substring(0, MAX_CONTEXT_NAME_CHARS);
        }
        return normalized.isBlank() ? "default" : normalized;
    }

    /**
     * Strips ch from both ends; a string made only of ch gives an empty string.
     */
    private static String trimChar(String value, char ch) {
        int start = 0;
        int end = value.length();

        while (start < end && value.charAt(start) == ch) {
            start++;
        }
        while (end > start && value.charAt(end - 1) == ch) {
            end--;
        }
        return value.substring(start, end);
    }
}
