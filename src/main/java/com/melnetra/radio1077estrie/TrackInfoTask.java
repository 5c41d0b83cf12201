package com.melnetra.radio1077estrie;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of every track-info lookup. Activities keep the running lookup in a raw field of this type
 * and only ever execute it once and cancel(true) it; a cancelled lookup calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

    /** The four tags of a retriever whose data source is set; "" for every absent tag. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.isEmpty()) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (artist.isEmpty()) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.isEmpty() || year.equals("0")) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date.matches("\\d{4}.*") ? date.substring(0, 4) : "";
        }
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), artist,
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    /** Frees the retriever's native reader; a failure to do so changes nothing for the result. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released or never opened
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
