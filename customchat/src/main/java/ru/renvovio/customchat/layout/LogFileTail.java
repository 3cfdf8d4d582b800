/*
 * Returns up to maxLines complete lines from the end of a file, in file order, reading only the
 * last maxBytes bytes. Lines are split on '\n', lose a trailing '\r', are decoded as UTF-8, and
 * are dropped when longer than maxLineLength bytes. A line cut by the start of the window is
 * skipped unless the byte before the window is a newline.
 */
package ru.renvovio.customchat.layout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class LogFileTail {
    private LogFileTail() {
    }

    static List<String> readLastLines(Path path, int maxLines, long maxBytes, int maxLineLength) throws IOException {
        // Any non-positive limit, or an empty file below, yields an empty list.
        if (maxLines <= 0 || maxBytes <= 0 || maxLineLength <= 0) {
            return List.of();
        }

        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long fileSize = channel.size();
            if (fileSize <= 0) {
                return List.of();
            }

            // maxBytes is capped at Integer.MAX_VALUE so toIntExact below cannot overflow; for
            // example, a 1000-byte file with maxBytes 100 reads bytes 900 to 999.
            long readStart = Math.max(0, fileSize - Math.min(maxBytes, Integer.MAX_VALUE));
            int readSize = Math.toIntExact(fileSize - readStart);
            boolean startsAtLineBoundary = readStart == 0 || readByteAt(channel, readStart - 1) == '\n';
            byte[] chunk = new byte[readSize];
            ByteBuffer buffer = ByteBuffer.wrap(chunk);
            channel.position(readStart);
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                // Keep reading until the requested tail window is filled or EOF is reached.
            }
            // This can be less than readSize if the file shrank and EOF came early; only bytes up
            // to here are parsed.
            int chunkEnd = buffer.position();

            // Initial capacity is capped at 256 so a large maxLines doesn't preallocate a huge
            // deque.
            ArrayDeque<String> lines = new ArrayDeque<>(Math.min(maxLines, 256));
            // A line cut off at the start of the window is skipped
            int lineStart = startsAtLineBoundary ? 0 : -1;
            for (int index = 0; index < chunkEnd; index++) {
                if (chunk[index] != '\n') {
                    continue;
                }
                if (lineStart >= 0) {
                    addLineToDeque(lines, chunk, lineStart, index, maxLines, maxLineLength);
                }
                lineStart = index + 1;
            }
            // Trailing bytes without a final '\n' still form the last line.
            if (lineStart >= 0 && lineStart < chunkEnd) {
                addLineToDeque(lines, chunk, lineStart, chunkEnd, maxLines, maxLineLength);
            }
            return new ArrayList<>(lines);
        }
    }

    private static byte readByteAt(FileChannel channel, long position) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        int read = channel.read(buffer, position);
        return read == 1 ? buffer.array()[0] : (byte) 0;
    }

    private static void addLineToDeque(ArrayDeque<String> lines, byte[] chunk, int start, int end,
                                       int maxLines, int maxLineLength) {
        int lineEnd = end;
        if (lineEnd > start && chunk[lineEnd - 1] == '\r') {
            lineEnd--;
        }
        int length = lineEnd - start;
        if (length > maxLineLength) {
            return;
        }
        // When the deque is full, the oldest line is evicted, so it keeps the last maxLines
        // accepted lines.
        if (lines.size() >= maxLines) {
            lines.removeFirst();
        }
        lines.addLast(new String(chunk, start, length, StandardCharsets.UTF_8));
    }
}
