/*
 * Keeps one load state per emote id in STATES. requestImage starts an asynchronous GET for an
 * unseen id, and finish turns the response into a loaded or failed state. requestStatus reduces
 * those states to strings, and cacheSize counts only loaded entries. clearCache bumps a generation
 * counter so replies to earlier requests are ignored. Every method touching shared state holds the
 * class lock.
 */
package ru.renvovio.customchat.layout;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emote images: each is downloaded once, decoded and registered as a texture on the client thread.
 * Until then it is pending; a failed download stays failed until the cache is cleared.
 */
final class SevenTvImageCache {
    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final Map<String, ImageState> STATES = new LinkedHashMap<>();
    private static final Set<String> LOGGED_FALLBACKS = new HashSet<>();
    /**
     * Each request captures this value, so finish can tell whether its response predates the last
     * clearCache.
     */
    private static long generation;

    private SevenTvImageCache() {
    }

    static synchronized ImageState requestImage(Emote emote) {
        ImageState state = STATES.get(emote.id);
        if (state != null) {
            return state;
        }
        // The pending marker is stored before sending, so a repeat call for the same id gets it
        // back instead of starting a second download.
        STATES.put(emote.id, ImageState.PendingState.INSTANCE);
        long requestGeneration = generation;
        HttpRequest request = HttpRequest.newBuilder(URI.create(emote.preferredImageUrl)).timeout(TIMEOUT).GET().build();
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).whenComplete((response, error) ->
            class_310.method_1551().execute(() -> finish(emote, requestGeneration, response, error)));
        return ImageState.PendingState.INSTANCE;
    }

    /**
     * "loaded", "loading" or "failed" with its error; a request is started if none was made.
     */
    static synchronized ResultState requestStatus(Emote emote) {
        ImageState state = requestImage(emote);
        if (state instanceof ImageState.LoadedState) {
            return new ResultState("loaded");
        }
        if (state instanceof ImageState.FailedState failed) {
            return new ResultState("failed", failed.error);
        }
        return new ResultState("loading");
    }

    static synchronized void logFallbackOnce(Emote emote) {
        // Set.add returns false for an id already present, so each emote is logged at most once
        // between clears.
        if (LOGGED_FALLBACKS.add(emote.id)) {
            LOGGER.info("7TV image for {} is unavailable; showing its text.", emote.name);
        }
    }

    static synchronized void clearCache() {
        generation++;
        for (Map.Entry<String, ImageState> entry : STATES.entrySet()) {
            if (entry.getValue() instanceof ImageState.LoadedState loaded) {
                // Only loaded entries hold a registered identifier, so only those are passed to
                // method_4615 before the map is emptied.
                class_310.method_1551().method_1531().method_4615(loaded.identifier);
            }
        }
        STATES.clear();
        LOGGED_FALLBACKS.clear();
    }

    static synchronized int cacheSize() {
        return (int) STATES.values().stream().filter(ImageState.LoadedState.class::isInstance).count();
    }

    private static synchronized void finish(Emote emote, long requestGeneration, HttpResponse<byte[]> response, Throwable error) {
        // Example: a request starts at generation 0, clearCache raises it to 1, then the response
        // arrives; 0 != 1, so it is dropped and the cleared map gets no stale entry.
        if (requestGeneration != generation) {
            return;
        }
        try {
            if (error != null) {
                // Rethrowing the transport error lets one catch turn network, status and decode
                // failures into the same text, e.g. a 404 becomes "IllegalStateException: HTTP
                // 404".
                throw error;
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(response.body()));
            // Locale.ROOT keeps the lowercased path independent of the default locale; ids that
            // differ only in case map to one identifier.
            class_2960 identifier = class_2960.method_60655("custom-chat", "7tv/" + emote.id.toLowerCase(Locale.ROOT));
            class_310.method_1551().method_1531().method_4616(identifier, new class_1043(() -> "7tv " + emote.name, image));
            STATES.put(emote.id, new ImageState.LoadedState(identifier, image.method_4307(), image.method_4323()));
        } catch (Throwable failure) {
            STATES.put(emote.id, new ImageState.FailedState(failure.getClass().getSimpleName() + ": " + failure.getMessage()));
        }
    }
}
