package com.melnetra.radio1077estrie;

final class Audio119442$17 implements TrackInfoListener {
    final Audio119442 owner;
    final AudioItem val$item;

    Audio119442$17 (Audio119442 other, AudioItem audioitem) {
        owner = other;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first, whatever the outcome of the lookup.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = val$item.title;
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfo = null;
        owner.showDialog(2);
    }
}
