// Stand-in for Minecraft's Util (intermediary class_156): the clock and the operating system's "open" (recorded, not run).
package net.minecraft;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class class_156 {
    private class_156() {
    }

    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    public static class_158 method_668() {
        return class_158.LINUX;
    }

    public enum class_158 {
        LINUX;

        /** What was asked to be opened, in order. */
        public static final List<String> OPENED = new ArrayList<>();

        public void method_60932(Path path) {
            OPENED.add(path.toString());
        }

        public void method_673(URI uri) {
            OPENED.add(uri.toString());
        }
    }
}
