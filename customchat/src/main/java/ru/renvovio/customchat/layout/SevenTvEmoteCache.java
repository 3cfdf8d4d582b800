/*
 * Keeps the current global and channel 7TV emote sets in static state and answers lookups from
 * them, while reloads run one at a time on a single background thread. Each reload request takes a
 * new generation number and either starts a load or merges into one queued reload. A finished load
 * is applied only if no newer request or clear() has come in since; otherwise its futures move to
 * the queued reload. A load prefers fresh EmoteCache entries, then fetches through EmoteFetcher,
 * and falls back to stale cached sets if the fetch fails. Applied results are written back to
 * EmoteCache.
 */
package ru.renvovio.customchat.layout;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SevenTvEmoteCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("Custom Chat");

    /**
     * One daemon worker runs every metadata load, so only one load executes at a time, and the
     * thread does not keep the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Custom Chat 7TV Metadata");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Guards latestReloadGeneration, pendingReload and changes to the loading flag. Where it is
     * held together with CACHE_IO_LOCK, as in clear() and persistResult(), it is taken second.
     */
    private static final Object LOCK = new Object();
    /**
     * Serialises every EmoteCache call made by this class, whether from callers or from the loader
     * thread.
     */
    private static final Object CACHE_IO_LOCK = new Object();

    /**
     * Both lastError and the joined per-part error text are cut to this many characters.
     */
    private static final int MAX_ERROR_LENGTH = 180;

    private static volatile EmoteSet globalSet = EmoteSet.createEmpty(SetType.GLOBAL);
    private static volatile EmoteSet channelSet = EmoteSet.createEmpty(SetType.CHANNEL);
    private static volatile String currentChannel = "";
    private static volatile long lastLoadTimeMillis = 0L;
    private static volatile String lastError = "";
    private static volatile boolean loading = false;
    private static volatile boolean initialized = false;
    /**
     * Incremented whenever globalSet or channelSet is replaced, and also by clear(), so callers
     * can poll getVersion() to notice new emote data.
     */
    private static volatile long version = 0L;

    /**
     * Bumped by every reload request and by clear(). A finished load applies its result only if
     * its own generation still equals this value.
     */
    private static long latestReloadGeneration = 0L;
    /**
     * Holds at most one queued reload; requests that arrive while a load runs are merged into it.
     * Both fields are touched only under LOCK.
     */
    private static PendingReload pendingReload = null;

    private SevenTvEmoteCache() {
    }

    public static long getVersion() {
        return version;
    }

    /**
     * Runs once, because the volatile flag makes later calls return at once. Previously stored
     * sets are installed synchronously before any reload is queued, so lookups can answer straight
     * away.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        TwitchSettings settings = ChatConfigAccess.getConfig();
        long now = System.currentTimeMillis();
        String channel = TwitchSettings.normalizeChannelLogin(settings.channelLogin);
        EmoteSet cachedGlobal;
        EmoteSet cachedChannel;
        String status;

        synchronized (CACHE_IO_LOCK) {
            cachedGlobal = EmoteCache.getGlobal();
            cachedChannel = EmoteCache.getChannel(channel);
            status = EmoteCache.status(now, channel);
        }

        globalSet = cachedGlobal == null ? EmoteSet.createEmpty(SetType.GLOBAL) : cachedGlobal;
        currentChannel = channel;
        channelSet = cachedChannel == null ? EmoteSet.createEmpty(SetType.CHANNEL) : cachedChannel;
        version++;

        // The logged status describes the cache as it was read above, not the result of the reload
        // queued here.
        if (settings.sevenTvEmotesEnabled) {
            reload(false);
        }
        debugLog("7TV metadata cache status at startup: " + status);
    }

    /**
     * Returns null when 7TV emotes are off or the name is null or blank. A channel emote shadows a
     * global one of the same name, but only while channel emotes are enabled. For example, with
     * both sets enabled and "X" in both, the channel's emote is returned.
     */
    public static Emote findEmote(String name) {
        TwitchSettings settings = ChatConfigAccess.getConfig();
        if (!settings.sevenTvEmotesEnabled || name == null || name.isBlank()) {
            return null;
        }

        if (settings.sevenTvChannelEnabled) {
            Emote channelEmote = channelSet.emotesByName.get(name);
            if (channelEmote != null) {
                return channelEmote;
            }
        }

        if (!settings.sevenTvGlobalEnabled) {
            return null;
        }
        return globalSet.emotesByName.get(name);
    }

    /**
     * Reloads for the configured channel; a null channel in requestReload means the configured
     * one.
     */
    public static CompletableFuture<LoadOutcome> reload(boolean force) {
        return requestReload(force, null);
    }

    /**
     * Returns a future that completes with the outcome of the load that finally serves this
     * request. If a load is already running, the request merges into the single pending reload:
     * its generation becomes the newest, force is OR-ed in, and the newest channel wins. For
     * example, if load 1 is running and requests 2 (force=false, channel a) and 3 (force=true,
     * channel b) arrive, one pending reload results, with generation 3, force=true, channel b and
     * two futures.
     */
    public static CompletableFuture<LoadOutcome> requestReload(boolean force, String channelLogin) {
        String targetChannel = TwitchSettings.normalizeChannelLogin(channelLogin == null
                ? ChatConfigAccess.getConfig().channelLogin
                : channelLogin);
        CompletableFuture<LoadOutcome> completion = new CompletableFuture<>();
        PendingReload reloadToStart;

        // Bumping the generation here marks any running load as superseded, so onLoadFinished
        // drops its result.
        synchronized (LOCK) {
            long generation = ++latestReloadGeneration;
            if (loading) {
                if (pendingReload == null) {
                    pendingReload = new PendingReload(generation, force, targetChannel, completion);
                } else {
                    pendingReload.generation = generation;
                    pendingReload.force |= force;
                    pendingReload.channelLogin = targetChannel;
                    pendingReload.completions.add(completion);
                }
                return completion;
            }

            // loading is set while LOCK is still held, so a concurrent request sees it and queues
            // instead of starting a second load; startLoad itself runs outside the lock.
            loading = true;
            reloadToStart = new PendingReload(generation, force, targetChannel, completion);
        }

        startLoad(reloadToStart);
        return completion;
    }

    /**
     * Drops the queued reload, empties both sets and the stored cache, and clears the image cache.
     * The generation bump makes a load that is still running finish as superseded, and makes
     * persistResult skip writing its result back. Futures of the dropped reload complete with
     * success=false and the message "superseded", after the locks are released.
     */
    public static void clear() {
        List<CompletableFuture<LoadOutcome>> superseded = List.of();
        synchronized (CACHE_IO_LOCK) {
            synchronized (LOCK) {
                latestReloadGeneration++;
                if (pendingReload != null) {
                    superseded = List.copyOf(pendingReload.completions);
                    pendingReload = null;
                }
                globalSet = EmoteSet.createEmpty(SetType.GLOBAL);
                channelSet = EmoteSet.createEmpty(SetType.CHANNEL);
                lastError = "";
                version++;
            }
            EmoteCache.clear();
        }
        SevenTvImageCache.clearCache();
        completeAll(superseded, new LoadOutcome(false, "superseded"));
        LOGGER.info("7TV cache cleared.");
    }

    /**
     * The snapshot is built from separate volatile reads and the current config, so its values are
     * not read together atomically.
     */
    public static CacheStats getStatus() {
        TwitchSettings settings = ChatConfigAccess.getConfig();
        return new CacheStats(
            settings.sevenTvEmotesEnabled,
            settings.sevenTvGlobalEnabled,
            settings.sevenTvChannelEnabled,
            TwitchSettings.normalizeChannelLogin(settings.channelLogin),
            globalSet.getEmoteCount(),
            channelSet.getEmoteCount(),
            SevenTvImageCache.cacheSize(),
            lastLoadTimeMillis,
            lastError,
            settings.getSevenTvCacheTtlMinutes(),
            loading
        );
    }

    /**
     * Returns up to limit names, in the iteration order of the set's map.
     */
    public static List<String> listGlobalEmoteNames(int limit) {
        return firstEmoteNames(globalSet.emotesByName, limit);
    }

    public static List<String> listChannelEmoteNames(int limit) {
        return firstEmoteNames(channelSet.emotesByName, limit);
    }

    /**
     * Unlike findEmote, this trims the name and ignores the enable settings, and it returns both
     * the channel match and the global match instead of choosing one. A null name becomes a lookup
     * of the empty name.
     */
    public static EmoteLookup lookupEmotes(String name) {
        String normalizedName = name == null ? "" : name.trim();
        return new EmoteLookup(
            normalizedName,
            channelSet.emotesByName.get(normalizedName),
            globalSet.emotesByName.get(normalizedName)
        );
    }

    /**
     * Runs under CACHE_IO_LOCK because the loader thread may be using EmoteCache at the same time.
     */
    public static String getCacheStatusText() {
        synchronized (CACHE_IO_LOCK) {
            return EmoteCache.status(System.currentTimeMillis(), ChatConfigAccess.getConfig().channelLogin);
        }
    }

    /**
     * Formats the last load time as an ISO-8601 instant in UTC, or returns "-" if no load time has
     * been recorded.
     */
    public static String getLastLoadTimeText() {
        long value = SevenTvEmoteCache.lastLoadTimeMillis;
        return value <= 0 ? "-" : Instant.ofEpochMilli(value).toString();
    }

    public static void runOnClientThread(Runnable runnable) {
        class_310.method_1551().execute(runnable);
    }

    /**
     * Runs loadAll on the single worker and sends both results and exceptions to onLoadFinished.
     * If submitting the task throws, for example because the task is rejected, the finish handler
     * runs on the calling thread, so the waiting futures are still settled.
     */
    private static void startLoad(PendingReload reload) {
        try {
            CompletableFuture
                .supplyAsync(() -> loadAll(reload.force, reload.channelLogin), EXECUTOR)
                .whenComplete((result, error) -> onLoadFinished(reload, result, error));
        } catch (RuntimeException exception) {
            onLoadFinished(reload, null, exception);
        }
    }

    /**
     * Decides under LOCK what happens to a finished load, then does the cache write, the future
     * completion and any follow-up load outside the lock. If the load was superseded and a reload
     * is queued, its futures move to that reload and loading stays true. If it was superseded with
     * nothing queued, its futures get "superseded". If it is still current, the result is applied,
     * or the failure is recorded in lastError and sent to every future.
     */
    private static void onLoadFinished(PendingReload reload, LoadResult result, Throwable error) {
        PendingReload nextReload = null;
        LoadOutcome outcome = null;
        Throwable failure = null;
        LoadResult persistedResult = null;

        synchronized (LOCK) {
            // A newer request arrived while this load ran; hand its waiters over to the queued reload.
            if (reload.generation != latestReloadGeneration) {
                if (pendingReload != null) {
                    pendingReload.completions.addAll(reload.completions);
                    nextReload = pendingReload;
                    pendingReload = null;
                } else {
                    loading = false;
                    outcome = new LoadOutcome(false, "superseded");
                }
            } else {
                if (error == null && result != null) {
                    applyResult(result);
                    // A disabled result carries no sets, so there is nothing to write back.
                    persistedResult = result.disabled ? null : result;
                    outcome = result.toOutcome();
                } else {
                    // A null result with no exception still counts as a failure, so the futures
                    // are not left pending.
                    failure = error == null
                        ? new IllegalStateException("7TV metadata load returned no result")
                        : error;
                    lastError = truncate(rootCauseMessage(failure), MAX_ERROR_LENGTH);
                }
                loading = false;
            }
        }

        // This runs after LOCK is released, so persistResult checks the generation again in case a
        // clear() or a new request came in meanwhile.
        if (persistedResult != null) {
            persistResult(reload.generation, persistedResult);
        }

        if (failure != null) {
            failAll(reload.completions, failure);
        } else if (outcome != null) {
            completeAll(reload.completions, outcome);
        }
        // In the hand-off case no futures are completed here; they travel with the queued reload,
        // which starts while loading is still true.
        if (nextReload != null) {
            startLoad(nextReload);
        }
    }

    /**
     * Takes CACHE_IO_LOCK before LOCK, in the same order as clear(), and holds CACHE_IO_LOCK
     * through the store. That way a clear() cannot run between the generation check and the write
     * and then have its emptied cache overwritten with older data.
     */
    private static void persistResult(long generation, LoadResult result) {
        synchronized (CACHE_IO_LOCK) {
            synchronized (LOCK) {
                if (generation != latestReloadGeneration) {
                    return;
                }
            }
            EmoteCache.store(result.global, result.channel, result.channelSet);
        }
    }

    /**
     * Runs on the worker thread, and each part loads on its own. A failing part leaves its set
     * null and adds "global:" or "channel:" plus its message to the errors, while a disabled part
     * yields an empty set. The expiry is now plus the TTL; a 30-minute TTL, for example, gives now
     * + 1,800,000 ms.
     */
    private static LoadResult loadAll(boolean force, String channelLogin) {
        TwitchSettings settings = ChatConfigAccess.getSharedConfig();
        if (!settings.sevenTvEmotesEnabled) {
            return LoadResult.disabledResult(channelLogin);
        }

        long now = System.currentTimeMillis();
        long ttlMillis = settings.getSevenTvCacheTtlMinutes() * 60_000L;
        long expiresAtMillis = now + ttlMillis;
        EmoteSet global = null;
        EmoteSet channel = null;
        boolean success = true;
        List<String> errors = new ArrayList<>();

        LOGGER.info("7TV load started. channel={} force={}", channelLogin.isBlank() ? "-" : channelLogin, force);

        if (settings.sevenTvGlobalEnabled) {
            try {
                global = loadGlobalSet(force, now, expiresAtMillis);
            } catch (Exception exception) {
                success = false;
                errors.add("global:" + errorMessage(exception));
            }
        } else {
            global = EmoteSet.createEmpty(SetType.GLOBAL);
        }

        // A blank channel login is handled like disabled channel emotes: it yields an empty
        // channel set, not a failure.
        if (settings.sevenTvChannelEnabled && !channelLogin.isBlank()) {
            try {
                channel = loadChannelSet(channelLogin, force, now, expiresAtMillis);
            } catch (Exception exception) {
                success = false;
                errors.add("channel:" + errorMessage(exception));
            }
        } else {
            channel = EmoteSet.createEmpty(SetType.CHANNEL);
        }

        return new LoadResult(
            false,
            success,
            channelLogin,
            global,
            channel,
            truncate(String.join("; ", errors), MAX_ERROR_LENGTH)
        );
    }

    /**
     * Called under LOCK. A null global set means that part failed, and the previous set is kept. A
     * null channel set keeps the previous one unless the channel changed, in which case an empty
     * set replaces it. lastLoadTimeMillis moves only when the load succeeded or something was
     * replaced; for example, both parts failing for the same channel leaves it as it was, though
     * lastError is still updated.
     */
    private static void applyResult(LoadResult result) {
        if (result.disabled) {
            lastError = "";
            return;
        }

        boolean changed = false;
        if (result.global != null) {
            globalSet = result.global;
            changed = true;
        }
        if (result.channelSet != null) {
            channelSet = result.channelSet;
            currentChannel = result.channel;
            changed = true;
        } else if (!currentChannel.equals(result.channel)) {
            channelSet = EmoteSet.createEmpty(SetType.CHANNEL);
            currentChannel = result.channel;
            changed = true;
        }
        if (changed) {
            version++;
        }
        lastError = result.error;
        if (result.success || changed) {
            lastLoadTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Without force, a fresh cached set wins and no fetch happens; with force, the cache check is
     * skipped. If the fetch fails, any cached set is returned, even an expired one, and the
     * exception is rethrown only when nothing is cached.
     */
    private static EmoteSet loadGlobalSet(boolean force, long now, long expiresAtMillis) throws Exception {
        if (!force) {
            EmoteSet cached;
            synchronized (CACHE_IO_LOCK) {
                cached = EmoteCache.getFreshGlobal(now);
            }
            if (cached != null) {
                LOGGER.info("7TV cache used for global emotes. count={}", cached.getEmoteCount());
                return cached;
            }
        } else {
            debugLog("7TV reload requested for global emotes.");
        }

        try {
            EmoteSet loaded = EmoteFetcher.fetchGlobalEmoteSet(expiresAtMillis);
            LOGGER.info("7TV global load success. count={}", loaded.getEmoteCount());
            return loaded;
        } catch (Exception exception) {
            EmoteSet stale;
            synchronized (CACHE_IO_LOCK) {
                stale = EmoteCache.getGlobal();
            }
            if (stale != null) {
                LOGGER.warn("7TV global load failed; using stale cache. reason={}", exception.getClass().getSimpleName());
                return stale;
            }
            throw exception;
        }
    }

    /**
     * Follows the same order as loadGlobalSet, fresh cache, then fetch, then stale fallback, keyed
     * by channel login.
     */
    private static EmoteSet loadChannelSet(String channelLogin, boolean force, long now, long expiresAtMillis) throws Exception {
        if (!force) {
            EmoteSet cached;
            synchronized (CACHE_IO_LOCK) {
                cached = EmoteCache.getFreshChannel(channelLogin, now);
            }
            if (cached != null) {
                LOGGER.info("7TV cache used for channel emotes. channel={} count={}", channelLogin, cached.getEmoteCount());
                return cached;
            }
        } else {
            debugLog("7TV reload requested for channel emotes.");
        }

        try {
            EmoteSet loaded = EmoteFetcher.fetchChannelEmoteSet(channelLogin, expiresAtMillis);
            // A null fetch result becomes an empty set tagged "no_7tv_channel_user". It counts as
            // a success and is written back like any other set.
            if (loaded == null) {
                loaded = EmoteSet.createEmptyWithSource(SetType.CHANNEL, "no_7tv_channel_user");
            }
            LOGGER.info("7TV channel load success. channel={} count={}", channelLogin, loaded.getEmoteCount());
            return loaded;
        } catch (Exception exception) {
            EmoteSet stale;
            synchronized (CACHE_IO_LOCK) {
                stale = EmoteCache.getChannel(channelLogin);
            }
            if (stale != null) {
                LOGGER.warn("7TV channel load failed; using stale cache. channel={} reason={}", channelLogin, exception.getClass().getSimpleName());
                return stale;
            }
            throw exception;
        }
    }

    /**
     * A negative limit acts as zero. The post-increment check lets exactly safeLimit names
     * through: with limit 2 and names a, b, c, count is checked at 0 and 1, which add a and b, and
     * at 2, which stops, giving [a, b].
     */
    private static List<String> firstEmoteNames(Map<String, Emote> emotes, int limit) {
        int safeLimit = Math.max(limit, 0);
        List<String> names = new ArrayList<>(Math.min(safeLimit, emotes.size()));
        int count = 0;
        for (String name : emotes.keySet()) {
            if (count++ >= safeLimit) {
                break;
            }
            names.add(name);
        }
        return names;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank.
     */
    private static String errorMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Follows getCause() down to the innermost throwable and stops at a cause that refers to
     * itself, so a wrapper such as a CompletionException reports the message of the exception it
     * carries.
     */
    private static String rootCauseMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    private static void completeAll(List<CompletableFuture<LoadOutcome>> completions, LoadOutcome outcome) {
        for (CompletableFuture<LoadOutcome> completion : completions) {
            completion.complete(outcome);
        }
    }

    private static void failAll(List<CompletableFuture<LoadOutcome>> completions, Throwable error) {
        for (CompletableFuture<LoadOutcome> completion : completions) {
            completion.completeExceptionally(error);
        }
    }

    /**
     * Logs at info level only when either the 7TV debug flag or the general debug flag is on.
     */
    private static void debugLog(String message) {
        TwitchSettings settings = ChatConfigAccess.getConfig();
        if (settings.sevenTvDebug || settings.debug) {
            LOGGER.info(message);
        }
    }

    /**
     * Keeps the first maxLength characters, and value must not be null; a 200-character message,
     * for example, becomes its first 180.
     */
    private static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * A reload waiting to run, together with every future that will receive its outcome. Its
     * fields are mutable so later requests can merge into it while it sits in pendingReload; once
     * it leaves pendingReload, only the load that runs it uses it.
     */
    private static final class PendingReload {
        private long generation;
        private boolean force;
        private String channelLogin;
        private final List<CompletableFuture<LoadOutcome>> completions = new ArrayList<>();

        private PendingReload(long generation, boolean force, String channelLogin, CompletableFuture<LoadOutcome> completion) {
            this.generation = generation;
            this.force = force;
            this.channelLogin = channelLogin;
            this.completions.add(completion);
        }
    }

    /**
     * The result of loadAll: a null global or channelSet marks a part that failed, and channel is
     * the login the load targeted.
     */
    private static final class LoadResult {
        private final boolean disabled;
        private final boolean success;
        private final String channel;
        private final EmoteSet global;
        private final EmoteSet channelSet;
        private final String error;

        private LoadResult(boolean disabled, boolean success, String channel, EmoteSet global, EmoteSet channelSet, String error) {
            this.disabled = disabled;
            this.success = success;
            this.channel = channel;
            this.global = global;
            this.channelSet = channelSet;
            this.error = error == null ? "" : error;
        }

        /**
         * Marks a load skipped because 7TV emotes are off: it counts as a success, carries no
         * sets, only clears lastError when applied, and is never persisted.
         */
        private static LoadResult disabledResult(String channel) {
            return new LoadResult(true, true, channel, null, null, "");
        }

        /**
         * success is false exactly when some part failed, and then the message is the joined error
         * text; a full success reports "ok".
         */
        private LoadOutcome toOutcome() {
            if (disabled) {
                return new LoadOutcome(true, "disabled");
            }
            return new LoadOutcome(success, error.isBlank() ? "ok" : error);
        }
    }

    /**
     * The value a reload future completes with; a null message is stored as an empty string.
     */
    public static final class LoadOutcome {
        public final boolean success;
        public final String message;

        public LoadOutcome(boolean success, String message) {
            this.success = success;
            this.message = message == null ? "" : message;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean wasSuccessful() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
