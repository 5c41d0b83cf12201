/*
 * Its overview is the Javadoc below. The title and description always come from the stored item,
 * and only artist, album and year depend on the TrackInfo.
 */
package com.melnetra.radio1077estrie;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2.
 */
final class Audio119881_FileInfoListener implements TrackInfoListener {
    final Audio119881     activity;
    final AudioItem streamItem;

    Audio119881_FileInfoListener(Audio119881 activity, AudioItem streamItem) {
        this.activity = activity;
        this.streamItem = streamItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and the fields are filled before
        // showDialog(2) reads them.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Taken from the item even when a TrackInfo is present, because TrackInfo supplies only
        // artist, album and year here.
        activity.trackInfoTitle = streamItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these three fields, so an earlier item's values never carry
            // over.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = streamItem.description;

        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The pending item is cleared only after every field is written and just before the dialog
        // is shown.
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
