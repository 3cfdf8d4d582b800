/*
 * Keeps a process-wide revision counter starting at zero; nextRevision increments it atomically,
 * so concurrent callers each get a distinct value.
 */
package ru.renvovio.customchat.layout;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public final class LogMetrics {
    @NotNull
    private static final AtomicInteger revision = new AtomicInteger();

    private LogMetrics() {
    }

    public static int currentRevision() {
        return revision.get();
    }

    public static int nextRevision() {
        return revision.incrementAndGet();
    }
}
