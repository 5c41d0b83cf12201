/*
 * Declares the uri-keyed cache table. It offers queries for presence, status, paths and file
 * names, a setter for each CacheItem field, and one callback slot for status changes.
 * Implementations create a missing entry before any setter writes, and treat a null or empty uri
 * as no entry.
 */
package com.melnetra.radio1077estrie;

/**
 * The cache table as AudioCacheService and its map expose it. A null or "" uri means "no entry":
 * getters return the defaults and setters do nothing. Every setter creates a missing entry first.
 */
public interface CacheListener {

    /** Called on the thread that changed the status, and only when the status really changed. */
    interface Callback {
        void onStatusChanged(String uri, CacheItem.CacheStatus newStatus);
    }

    /** null removes the listener. */
    void setListener(CacheListener.Callback listener);

    /** The entry exists and its file was downloaded. */
    boolean isCached(String uri);

    boolean hasItem(String uri);

    /** Saved playback position in ms. */
    void setItemIndex(String uri, int index);

    /**
     * Writes the position and the status of one entry in a single call.
     */
    void setItemIndexStatus(String uri, int index, CacheItem.CacheStatus status);

    /**
     * Only a real change of status reaches the callback.
     */
    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemPath(String uri, String path);

    /** Sets the entry's downloaded flag. */
    void setItemFlag(String uri, boolean flag);

    /** NONE when there is no entry. */
    CacheItem.CacheStatus getItemStatus(String uri);

    /** Never null; "" when there is no entry or no path. */
    String getItemPath(String uri);

    /** The file name, without a directory, that the uri is stored under. */
    String getItemFileName(String uri);

    /** The absolute path to download the uri into. */
    String getItemTempPath(String uri);

    /** The absolute cache directory. */
    String getCachePath();

    /** Never null: a copy of the entry, or an empty item. */
    CacheItem getItem(String uri);
}
