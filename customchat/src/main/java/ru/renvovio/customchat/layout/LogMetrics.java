package ru.renvovio.customchat.layout;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;

/**
 * Process-wide counter that starts at 0. nextRevision returns the incremented value, so its first
 * call returns 1. After Integer.MAX_VALUE the counter wraps to negative values.
 */
public final class LogMetrics {
    @NotNull
    public static final LogMetrics INSTANCE = new LogMetrics();

    @NotNull
    private static final AtomicInteger revision = new AtomicInteger();

    private LogMetrics() {
    }

    @JvmStatic
    public static final int currentRevision() {
        return revision.get();
    }

    @JvmStatic
    public static final int nextRevision() {
        return revision.incrementAndGet();
    }
}
