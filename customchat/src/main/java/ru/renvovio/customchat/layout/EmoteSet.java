/*
 * A named collection of emotes keyed by emote name, marked as global or channel, with its load
 * time, its expiry time and a free-form source note. The constructor replaces null arguments with
 * empty defaults, and equality covers every field, including the contents of the map.
 */
package ru.renvovio.customchat.layout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class EmoteSet {

    public String id = "";
    public String name = "";
    public SetType type = SetType.GLOBAL;
    /**
     * Lookups use the exact emote name; the field is public, so other code can replace the map or
     * set it to null.
     */
    public Map<String, Emote> emotesByName = new LinkedHashMap<>();
    public long loadedAtMillis = 0L;
    public long expiresAtMillis = 0L;
    public String sourceInfo = "";

    public EmoteSet() {
    }

    public EmoteSet(String id, String name, SetType type, Map<String, Emote> emotesByName, long loadedAtMillis, long expiresAtMillis, String sourceInfo) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.type = type == null ? SetType.GLOBAL : type;
        // The map passed in is stored as is, not copied, so later changes the caller makes to it
        // show up in this set.
        this.emotesByName = emotesByName == null ? new LinkedHashMap<>() : emotesByName;
        this.loadedAtMillis = loadedAtMillis;
        this.expiresAtMillis = expiresAtMillis;
        this.sourceInfo = sourceInfo == null ? "" : sourceInfo;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SetType getType() {
        return type;
    }

    public Map<String, Emote> getEmotesByName() {
        return emotesByName;
    }

    public long getLoadedAtMillis() {
        return loadedAtMillis;
    }

    public long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    public String getSourceInfo() {
        return sourceInfo;
    }

    /**
     * Reports zero when the public map field has been set to null, instead of throwing.
     */
    public int getEmoteCount() {
        return emotesByName == null ? 0 : emotesByName.size();
    }

    /**
     * The comparison is strict, so a set is already invalid at the exact millisecond it expires.
     * For example, a set expiring at 1000 is valid at 999 but not at 1000.
     */
    public boolean isValidAt(long epochMillis) {
        return expiresAtMillis > epochMillis;
    }

    public static EmoteSet createEmpty(SetType type) {
        return createEmptyWithSource(type, "");
    }

    /**
     * The load time and the expiry time are both the current time, so isValidAt reports the new
     * empty set as expired from the moment it is made.
     */
    public static EmoteSet createEmptyWithSource(SetType type, String sourceInfo) {
        long now = System.currentTimeMillis();
        return new EmoteSet("", "", type, new LinkedHashMap<>(), now, now, sourceInfo);
    }

    /**
     * The map is compared by contents, so two sets with equal emotes under the same names still
     * match. The pattern-matching instanceof also returns false for null.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof EmoteSet other)) {
            return false;
        }
        return loadedAtMillis == other.loadedAtMillis
            && expiresAtMillis == other.expiresAtMillis
            && Objects.equals(id, other.id)
            && Objects.equals(name, other.name)
            && type == other.type
            && Objects.equals(emotesByName, other.emotesByName)
            && Objects.equals(sourceInfo, other.sourceInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type, emotesByName, loadedAtMillis, expiresAtMillis, sourceInfo);
    }
}
