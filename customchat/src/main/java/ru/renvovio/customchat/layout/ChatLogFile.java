/*
 * Immutable holder for one chat log: its read status, its path, the lines shown to the user and a
 * separate list of lines used for searching. The three-argument constructor reuses the display
 * lines as the search lines.
 */
package ru.renvovio.customchat.layout;

import java.nio.file.Path;
import java.util.List;

public final class ChatLogFile {
    public final ReadableLogStatus status;
    public final Path path;
    public final List<String> lines;
    public final List<String> searchableLines;

    public ChatLogFile(ReadableLogStatus status, Path path, List<String> lines) {
        this(status, path, lines, lines);
    }

    public ChatLogFile(ReadableLogStatus status, Path path, List<String> lines, List<String> searchableLines) {
        this.status = status;
        this.path = path;
        // List.copyOf takes unmodifiable snapshots, so later changes to the caller's lists do not
        // show here. It throws on a null list or any null element.
        this.lines = List.copyOf(lines);
        this.searchableLines = List.copyOf(searchableLines);
    }

    public ReadableLogStatus getStatus() {
        return status;
    }

    public Path getPath() {
        return path;
    }

    public List<String> getLines() {
        return lines;
    }

    public List<String> getSearchableLines() {
        return searchableLines;
    }
}
