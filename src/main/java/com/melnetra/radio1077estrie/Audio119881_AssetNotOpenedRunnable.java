/*
 * Its overview is the Javadoc below, and the work is done in run().
 */
package com.melnetra.radio1077estrie;

/**
 * Shows dialog 2 with only the stream item's title and description.
 */
final class Audio119881_AssetNotOpenedRunnable implements Runnable {
    final Audio119881     activity;
    final AudioItem streamItem;

    Audio119881_AssetNotOpenedRunnable(Audio119881 activity, AudioItem streamItem) {
        this.activity = activity;
        this.streamItem = streamItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, and the task and pending item are dropped, before any field is
        // written, so no stale lookup state remains while the dialog is built.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        // Clears the lookup fields so values from an earlier track are not shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoTitle = streamItem.title;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = streamItem.description;

        // The scroll offset and showingTrackInfo are set before showDialog(2), so the dialog does
        // not open with the previous track's values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
