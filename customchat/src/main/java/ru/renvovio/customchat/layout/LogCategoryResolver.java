/*
 * Maps chat entries to numeric record codes and codes to LogType: incoming is 100, outgoing is 103
 * when it starts with "/" and 101 otherwise, and any other type is 102.
 */
package ru.renvovio.customchat.layout;

public final class LogCategoryResolver {
    private LogCategoryResolver() {
    }

    public static int codeOf(ChatLogEntry entry) {
        MessageType messageType = entry.getType();
        if (messageType == MessageType.INCOMING) {
            return 100;
        }
        if (messageType == MessageType.OUTGOING) {
            return entry.getPlainText().startsWith("/") ? 103 : 101;
        }
        return 102;
    }

    /**
     * Any code outside the three listed groups returns null.
     */
    public static LogType categoryForCode(int code) {
        if (code == 100 || code == 101 || code == 104 || code == 105) {
            return LogType.CHAT;
        }
        if (code == 103) {
            return LogType.COMMANDS;
        }
        if (code == 102 || code == 106 || code == 107 || code == 108) {
            return LogType.SYSTEM;
        }
        return null;
    }
}
