package com.melnetra.radio1077estrie;

/** One reading of a stream server's statistics page (7.html). */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source is on air, 0 when none. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /** Arguments in the order of the fields of the 7.html line. */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The one shared "no statistics" value; callers compare it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song on air as the server reports it; "" when none. */
    String getSongTitle() {
        return songTitle;
    }
}
