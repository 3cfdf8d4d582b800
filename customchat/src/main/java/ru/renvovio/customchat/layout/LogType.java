/*
 * Four log views, each with its file name in a context's readable directory and the translation
 * key for its label.
 */
package ru.renvovio.customchat.layout;

public enum LogType {

    ALL("all.log", "screen.custom_chat.logs.type.all"),
    CHAT("chat.log", "screen.custom_chat.logs.type.chat"),
    COMMANDS("commands.log", "screen.custom_chat.logs.type.commands"),
    SYSTEM("system.log", "screen.custom_chat.logs.type.system");

    private final String fileName;
    private final String translationKey;

    LogType(String fileName, String translationKey) {
        this.fileName = fileName;
        this.translationKey = translationKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * Cycles in declaration order and wraps around, so SYSTEM.next() returns ALL.
     */
    public LogType next() {
        LogType[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
