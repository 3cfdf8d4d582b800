// Stand-in for Minecraft's HoverEvent (intermediary class_2568).
package net.minecraft;

public interface class_2568 {
    /** ShowText */
    record class_10613(class_2561 value) implements class_2568 {
    }

    /** ShowEntity */
    record class_10611(Object entity) implements class_2568 {
    }

    /** ShowItem */
    record class_10612(Object item) implements class_2568 {
    }
}
