/*
 * Groups the listener through which a loader reports each item's new cache state.
 */
package net.mivorio.dev353832.app351666;

/**
 * Something that loads audio items into a cache and reports their state changes.
 */
public interface AudioLoader {
    interface StatusListener {
        void onStatusChanged(String itemId, CacheItem.CacheState status);
    }
}
