/*
 * Constant switches that the cache code reads before downloading or deleting; both always answer
 * true.
 */
package com.melnetra.radio1077estrie;

/** The cache switches. No preference defines them, so they are constants. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Caching is on: downloads and deletes are allowed, and downloaded flags are kept while the file exists. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** QUEUED entries may be handed to the downloader again. */
    public static boolean isDownloadEnabled() {
        return true;
    }
}
