/*
 * Process-wide cache switches, read through static getters.
 */
package net.mivorio.dev353832.app351666;

/**
 * Cache settings. Caching is on by default, since no download or delete happens without it;
 * auto-download (queueing left-over QUEUED items again) is off by default.
 */
public class CachePrefs {
    /**
     * Volatile, so a change made on one thread is seen by reads on any other thread.
     */
    static volatile boolean cachingEnabled = true;
    static volatile boolean autoDownloadEnabled = false;

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
