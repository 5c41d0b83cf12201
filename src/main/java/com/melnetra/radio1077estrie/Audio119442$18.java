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
        Audio119442.access$5100(owner);
        Audio119442.access$5300(owner);
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audio119442.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
