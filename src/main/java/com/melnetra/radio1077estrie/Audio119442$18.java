package com.melnetra.radio1077estrie;

final class Audio119442$18 implements Runnable {
    final Audio119442 owner;
    final AudioItem val$item;

    Audio119442$18 (Audio119442 other, AudioItem audioitem) {
        owner = other;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfo = null;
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
