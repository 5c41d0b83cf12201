/*
 * Runs when a bundled asset cannot be opened: closes dialog 3, drops trackInfoTask and
 * pendingTrackInfo, and opens dialog 2 with only the item's title and description, every tag blank
 * and the scroll at the top.
 */
package com.melnetra.radio1077estrie;

final class Audio119442_AssetNotOpenedRunnable implements Runnable {
    final Audio119442 owner;
    final AudioItem item;

    Audio119442_AssetNotOpenedRunnable (Audio119442 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
