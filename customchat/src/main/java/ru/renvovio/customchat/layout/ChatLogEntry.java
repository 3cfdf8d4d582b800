/*
 * Immutable record of one chat log line, with public final fields, two identical sets of getters,
 * value equality over all eight fields, and ids taken from a shared counter. The two constructors
 * without an id take the next counter value and delegate to the full constructor. That constructor
 * replaces a null plainText with an empty string and a null text with one built from that string.
 * The remaining fields keep whatever was passed, null included.
 */
package ru.renvovio.customchat.layout;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2561;

public final class ChatLogEntry {
    /**
     * Shared by all entries in the process; AtomicLong keeps counter ids distinct when entries are
     * created from several threads, starting at 1.
     */
    private static final AtomicLong NEXT_LOCAL_ID = new AtomicLong(1);

    /**
     * Unique only among counter-assigned ids; the full constructor and copy accept any value, so
     * two entries can share an id.
     */
    public final long id;
    public final Instant timestamp;
    public final MessageType type;
    public final String plainText;
    public final class_2561 text;
    public final String formattedText;
    public final String source;
    public final String translationPlainText;

    public ChatLogEntry(Instant timestamp, MessageType type, String plainText, class_2561 text, String formattedText,
                        String source, String translationPlainText) {
        this(nextLocalId(), timestamp, type, plainText, text, formattedText, source, translationPlainText);
    }

    public ChatLogEntry(Instant timestamp, MessageType type, String plainText, String formattedText, String source,
                        String translationPlainText) {
        this(nextLocalId(), timestamp, type, plainText, class_2561.method_43470(plainText), formattedText, source, translationPlainText);
    }

    public ChatLogEntry(long id, Instant timestamp, MessageType type, String plainText, class_2561 text,
                        String formattedText, String source, String translationPlainText) {
        this.id = id;
        this.timestamp = timestamp;
        this.type = type;
        this.plainText = plainText == null ? "" : plainText;
        // Because plainText was normalized one line earlier, a fallback text is never built from
        // null.
        this.text = text == null ? class_2561.method_43470(this.plainText) : text;
        this.formattedText = formattedText;
        this.source = source;
        this.translationPlainText = translationPlainText;
    }

    /**
     * Each call uses up an id even if no entry is then created, so ids can have gaps.
     */
    public static long nextLocalId() {
        return NEXT_LOCAL_ID.getAndIncrement();
    }

    public long getId() {
        return this.id;
    }

    public Instant getTimestamp() {
        return this.timestamp;
    }

    public MessageType getType() {
        return this.type;
    }

    public String getPlainText() {
        return this.plainText;
    }

    public class_2561 getText() {
        return this.text;
    }

    public String getFormattedText() {
        return this.formattedText;
    }

    public String getSource() {
        return this.source;
    }

    public String getTranslationPlainText() {
        return this.translationPlainText;
    }

    /**
     * The getEntry* methods return the same fields as the plain getters above.
     */
    public long getEntryId() {
        return this.id;
    }

    public Instant getEntryTimestamp() {
        return this.timestamp;
    }

    public MessageType getEntryType() {
        return this.type;
    }

    public String getEntryPlainText() {
        return this.plainText;
    }

    public class_2561 getEntryText() {
        return this.text;
    }

    public String getEntryFormattedText() {
        return this.formattedText;
    }

    public String getEntrySource() {
        return this.source;
    }

    public String getEntryTranslationPlainText() {
        return this.translationPlainText;
    }

    /**
     * Ignores this instance's fields: every value comes from the arguments, and the id is kept as
     * given rather than taken from the counter.
     */
    public ChatLogEntry copy(long id, Instant timestamp, MessageType type, String plainText, class_2561 text,
                             String formattedText, String source, String translationPlainText) {
        return new ChatLogEntry(id, timestamp, type, plainText, text, formattedText, source, translationPlainText);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatLogEntry that)) {
            return false;
        }
        // Ids take part in equality, so two entries with identical content but different ids are
        // unequal; hashCode hashes the same eight fields to stay consistent with this.
        return this.id == that.id
                && Objects.equals(this.timestamp, that.timestamp)
                && this.type == that.type
                && Objects.equals(this.plainText, that.plainText)
                && Objects.equals(this.text, that.text)
                && Objects.equals(this.formattedText, that.formattedText)
                && Objects.equals(this.source, that.source)
                && Objects.equals(this.translationPlainText, that.translationPlainText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.timestamp, this.type, this.plainText, this.text, this.formattedText,
                this.source, this.translationPlainText);
    }

    @Override
    public String toString() {
        return "ChatLogEntry(id=" + this.id
                + ", timestamp=" + this.timestamp
                + ", type=" + this.type
                + ", plainText=" + this.plainText
                + ", text=" + this.text
                + ", formattedText=" + this.formattedText
                + ", source=" + this.source
                + ", translationPlainText=" + this.translationPlainText + ")";
    }
}
