package ru.renvovio.customchat.layout;

/**
 * One log record as the logs screen shows it: the display line, the text that search matches, and
 * whether it came from a Minecraft payload rather than a plain JSON record.
 */
public final class DecodedChatText {
    public final String displayLine;
    public final String searchableText;
    public final boolean fromPayload;

    public DecodedChatText(String displayLine, String searchableText, boolean fromPayload) {
        this.displayLine = displayLine;
        this.searchableText = searchableText;
        this.fromPayload = fromPayload;
    }

    public String getDisplayLine() {
        return displayLine;
    }

    public String getSearchableText() {
        return searchableText;
    }
}
