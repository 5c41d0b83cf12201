/*
 * Holds the cache state kept per uri: a downloaded flag, a status, a file path and a saved
 * playback position. The copy constructor is what lets the map hand out snapshots.
 */
package com.melnetra.radio1077estrie;

/**
 * One cache entry. AudioCacheMap.getItem returns a copy, so callers on worker threads read a
 * snapshot and never the live entry.
 */
public class CacheItem {

    /** The names are written to the cache file and broadcast as the STATUS extra. */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** Absolute path of the entry's file; "" means none. */
    String path = "";
    /** Saved playback position in ms; 0 means from the start. */
    int index;

    public CacheItem() {
    }

    /**
     * Copies all four fields; a field added to the class must be copied here too, or snapshots
     * lose it.
     */
    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        status = other.status;
        path = other.path;
        index = other.index;
    }

    /** A new empty entry on every call. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
