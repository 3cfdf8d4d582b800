/*
 * Keeps 7TV emote sets in one lazily loaded static object mirrored to a JSON file. The first
 * access reads the file, and a missing or unreadable file gives an empty store. store merges new
 * sets into memory and rewrites the whole file; clear empties memory and deletes the file. Every
 * entry point synchronizes on the class, so reads, merges and writes never interleave.
 */
package ru.renvovio.customchat.layout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persisted 7TV metadata: the global set and one set per channel, in
 * config/custom-chat/7tv-cache.json. A set is fresh until its expiry; stale sets are still returned
 * by getGlobal/getChannel so a failed load can fall back to them.
 */
final class EmoteCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The file sits in a custom-chat folder under the Fabric config directory; write creates that
     * folder when it is missing.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("custom-chat").resolve("7tv-cache.json");

    /**
     * Null until first access, and never null again afterwards because clear swaps in an empty
     * Stored, so the file is read at most once per run.
     */
    private static Stored stored;

    private EmoteCache() {
    }

    private static final class Stored {
        EmoteSet global;
        /**
         * A record whose channels is explicitly null is rejected by read, so callers can rely on a
         * non-null map.
         */
        Map<String, EmoteSet> channels = new LinkedHashMap<>();
    }

    static synchronized EmoteSet getGlobal() {
        return stored().global;
    }

    static synchronized EmoteSet getChannel(String channel) {
        // The login is normalized the same way as in store, so keys match however the caller
        // spelled the channel.
        return stored().channels.get(TwitchSettings.normalizeChannelLogin(channel));
    }

    static synchronized EmoteSet getFreshGlobal(long now) {
        EmoteSet global = getGlobal();
        return global != null && global.isValidAt(now) ? global : null;
    }

    static synchronized EmoteSet getFreshChannel(String channel, long now) {
        EmoteSet set = getChannel(channel);
        return set != null && set.isValidAt(now) ? set : null;
    }

    /**
     * A null set keeps what is stored; a blank channel stores no channel set.
     */
    static synchronized void store(EmoteSet global, String channel, EmoteSet channelSet) {
        Stored current = stored();
        if (global != null) {
            current.global = global;
        }
        // The file is rewritten even when both sets are null and nothing changed.
        String login = TwitchSettings.normalizeChannelLogin(channel);
        if (channelSet != null && !login.isBlank()) {
            current.channels.put(login, channelSet);
        }
        write(current);
    }

    static synchronized void clear() {
        // Memory is emptied first, so even if the delete fails, lookups find nothing for the rest
        // of the run.
        stored = new Stored();
        try {
            Files.deleteIfExists(FILE);
        } catch (IOException exception) {
            LOGGER.warn("Failed to delete the 7TV cache {}", FILE, exception);
        }
    }

    /**
     * For example "global=fresh(12) channel=stale(3)"; a missing set reads "none".
     */
    static synchronized String status(long now, String channel) {
        return "global=" + describe(getGlobal(), now) + " channel=" + describe(getChannel(channel), now);
    }

    private static String describe(EmoteSet set, long now) {
        if (set == null) {
            return "none";
        }
        return (set.isValidAt(now) ? "fresh(" : "stale(") + set.getEmoteCount() + ")";
    }

    /**
     * Callers hold the class lock, which keeps two threads from both reading the file.
     */
    private static Stored stored() {
        if (stored == null) {
            stored = read();
        }
        return stored;
    }

    private static Stored read() {
        if (!Files.exists(FILE)) {
            return new Stored();
        }
        try {
            Stored loaded = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), Stored.class);
            // Gson yields null for an empty file.
            if (loaded != null && loaded.channels != null) {
                return loaded;
            }
        } catch (IOException | JsonParseException exception) {
            LOGGER.warn("Failed to read the 7TV cache {}; starting empty.", FILE, exception);
        }
        return new Stored();
    }

    private static void write(Stored value) {
        // Writing a .tmp sibling and moving it over the target replaces the cache with a fully
        // written file; an IOException is only logged, and memory keeps the new data.
        Path temp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(temp, GSON.toJson(value), StandardCharsets.UTF_8);
            Files.move(temp, FILE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            LOGGER.warn("Failed to write the 7TV cache {}", FILE, exception);
        }
    }
}
