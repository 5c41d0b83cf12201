/*
 * Copies one item's lookup result into the owning Audio119442's track info fields and opens dialog
 * 2. Clearing trackInfoTask and pendingTrackInfo marks the lookup as finished.
 */
package com.melnetra.radio1077estrie;

final class Audio119442_FileInfoListener implements TrackInfoListener {
    final Audio119442 owner;
    final AudioItem item;

    Audio119442_FileInfoListener (Audio119442 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first, whatever the outcome of the lookup.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked. Title and
        // description always come from the item.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A file lookup never supplies Shoutcast data, so this is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each shown track starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfo = null;
        owner.showDialog(2);
    }
}
