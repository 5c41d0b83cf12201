/*
 * Its overview is the Javadoc below. Each instance is fixed to one activity and one AudioItem, so
 * a late result still reports for the item it was created with.
 */
package com.melnetra.radio1077estrie;

/**
 * Forwards metadata results for one stream item to the activity.
 */
final class Audio119881_StreamInfoListener implements Downloader.DownloadListener {
    final Audio119881     activity;
    final AudioItem streamItem;

    Audio119881_StreamInfoListener(Audio119881 activity, AudioItem streamItem) {
        this.activity = activity;
        this.streamItem = streamItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metaData) {
        // The stored item goes along with the metadata, so showTrackInfo knows which row the data
        // belongs to.
        activity.showTrackInfo(streamItem, metaData);
    }

    @Override
    public final void onStatus(String uri, int code) {
        switch (code) {
        default:
            break;

        // Only statuses -3 and -1 keep the URI; other failures are ignored.
        case -3:
        case -1:
            // Overwrites any earlier URI, so only the latest matching status is kept.
            activity.lastBadHtml = uri;
            break;
        }
    }
}
