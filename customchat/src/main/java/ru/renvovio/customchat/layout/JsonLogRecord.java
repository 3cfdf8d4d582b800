/*
 * Immutable value holding one log entry in eleven fields, exposed both as public final fields and
 * through getters. equals and hashCode cover all eleven, so two records are equal exactly when
 * every field matches, with null fields equal only to null.
 */
package ru.renvovio.customchat.layout;

import java.util.Objects;

public final class JsonLogRecord {
    /**
     * The constructor does not apply this constant; the schema field holds whatever the caller
     * passes.
     */
    public static final int SCHEMA_VERSION = 1;

    public final int schema;
    public final String kind;
    public final String direction;
    public final long timestampMillis;
    public final String server;
    public final String world;
    public final String player;
    public final String plainText;
    public final String rawTextJson;
    public final String readableLine;
    public final String source;

    public JsonLogRecord(
            int schema,
            String kind,
            String direction,
            long timestampMillis,
            String server,
            String world,
            String player,
            String plainText,
            String rawTextJson,
            String readableLine,
            String source
    ) {
        this.schema = schema;
        this.kind = kind;
        this.direction = direction;
        this.timestampMillis = timestampMillis;
        this.server = server;
        this.world = world;
        this.player = player;
        this.plainText = plainText;
        this.rawTextJson = rawTextJson;
        this.readableLine = readableLine;
        this.source = source;
    }

    public int getSchema() {
        return this.schema;
    }

    public String getKind() {
        return this.kind;
    }

    public String getDirection() {
        return this.direction;
    }

    public long getTimestampMillis() {
        return this.timestampMillis;
    }

    public String getServer() {
        return this.server;
    }

    public String getWorld() {
        return this.world;
    }

    public String getPlayer() {
        return this.player;
    }

    public String getPlainText() {
        return this.plainText;
    }

    public String getRawTextJson() {
        return this.rawTextJson;
    }

    public String getReadableLine() {
        return this.readableLine;
    }

    public String getSource() {
        return this.source;
    }

    /**
     * The class is final, so the pattern test accepts only JsonLogRecord instances; a null
     * argument fails it and returns false. Primitives are compared with ==, and the string fields
     * with Objects.equals, which treats two nulls as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JsonLogRecord record)) {
            return false;
        }
        return this.schema == record.schema
                && this.timestampMillis == record.timestampMillis
                && Objects.equals(this.kind, record.kind)
                && Objects.equals(this.direction, record.direction)
                && Objects.equals(this.server, record.server)
                && Objects.equals(this.world, record.world)
                && Objects.equals(this.player, record.player)
                && Objects.equals(this.plainText, record.plainText)
                && Objects.equals(this.rawTextJson, record.rawTextJson)
                && Objects.equals(this.readableLine, record.readableLine)
                && Objects.equals(this.source, record.source);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal records always get equal
        // hashes; Objects.hash accepts null fields.
        return Objects.hash(
                this.schema,
                this.kind,
                this.direction,
                this.timestampMillis,
                this.server,
                this.world,
                this.player,
                this.plainText,
                this.rawTextJson,
                this.readableLine,
                this.source
        );
    }
}
