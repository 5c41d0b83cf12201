package com.melnetra.radio1077estrie;

final class Audio119407$18 implements Runnable {
    final Audio119407 owner;
    final AudioItem val$item;

    Audio119407$18 (Audio119407 other, AudioItem audioitem) {
        owner = other;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
