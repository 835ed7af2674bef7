/*
 * Holds the fields AudioCacheMap keeps for each item, and makes detached copies of them so callers
 * read a snapshot instead of the map's own record.
 */
package net.mivorio.dev353832.app351666;

/**
 * One record of an audio cache: the state of the item, whether its file is saved in the cache
 * folder, and the name it is filed under. AudioCacheMap hands out copies, so reading the fields
 * is safe on any thread.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Starts at NONE, which is what an unknown item reports.
     */
    public CacheState state = CacheState.NONE;
    /** True when the item's file was downloaded into the cache folder (the map's saved flag). */
    public boolean cached;
    /**
     * The key the item is filed under (its URI). AudioCacheService.getItemPath turns it into the
     * path of the item's file.
     */
    public String fileName = "";

    // Kept by AudioCacheMap only.
    String filePath = "";
    int size;

    /** The record of an unknown item: state NONE, not cached, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field. Every field is an enum, boolean, String or int, so the copy shares
     * nothing that can change, and editing it never alters the map's record.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.filePath = filePath;
        item.size = size;
        return item;
    }
}
