/*
 * Holds a fixed snapshot of cache state: enable flags, channel name, entry counts, last load time,
 * last error, TTL and a loading flag. The fields are public and final, and the getters return them
 * unchanged. Several getters are aliases that read the same field under two names.
 */
package ru.renvovio.customchat.layout;

public final class CacheStats {
    public final boolean enabled;
    public final boolean globalEnabled;
    public final boolean channelEnabled;

    public final String channel;

    public final int globalCount;
    public final int channelCount;
    public final int imageCacheCount;

    public final long lastLoadTimeMillis;

    public final String lastError;

    public final int cacheTtlMinutes;

    public final boolean loading;

    /**
     * A null channel or lastError is stored as an empty string, so those getters never return
     * null.
     */
    public CacheStats(
        boolean enabled,
        boolean globalEnabled,
        boolean channelEnabled,

        String channel,

        int globalCount,
        int channelCount,
        int imageCacheCount,

        long lastLoadTimeMillis,

        String lastError,

        int cacheTtlMinutes,

        boolean loading
    ) {
        this.enabled = enabled;
        this.globalEnabled = globalEnabled;
        this.channelEnabled = channelEnabled;
        this.channel = channel == null ? "" : channel;
        this.globalCount = globalCount;
        this.channelCount = channelCount;
        this.imageCacheCount = imageCacheCount;
        this.lastLoadTimeMillis = lastLoadTimeMillis;
        this.lastError = lastError == null ? "" : lastError;
        this.cacheTtlMinutes = cacheTtlMinutes;
        this.loading = loading;
    }

    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Same value as isEnabled.
     */
    public boolean isEnabledFlag() {
        return enabled;
    }
    public boolean isGlobalEnabled() {
        return globalEnabled;
    }
    /**
     * Same value as isGlobalEnabled; nothing else is checked.
     */
    public boolean isGlobalActive() {
        return globalEnabled;
    }
    public boolean isChannelEnabled() {
        return channelEnabled;
    }
    /**
     * Same value as isChannelEnabled.
     */
    public boolean isChannelActive() {
        return channelEnabled;
    }
    public String getChannel() {
        return channel;
    }
    public int getGlobalCount() {
        return globalCount;
    }
    public int getChannelCount() {
        return channelCount;
    }
    public int getImageCacheCount() {
        return imageCacheCount;
    }
    public long getLastLoadTimeMillis() {
        return lastLoadTimeMillis;
    }
    public String getLastError() {
        return lastError;
    }
    public int getCacheTtlMinutes() {
        return cacheTtlMinutes;
    }
    public boolean isLoading() {
        return loading;
    }
    /**
     * Same value as isLoading.
     */
    public boolean isLoadingFlag() {
        return loading;
    }
}
