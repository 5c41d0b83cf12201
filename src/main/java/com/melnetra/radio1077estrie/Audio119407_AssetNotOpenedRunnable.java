/*
 * Runs when a bundled track's asset cannot be opened: it closes dialog 3, drops the lookup task
 * and pending item, and opens dialog 2 with only the item's title and description, every tag blank
 * and the scroll reset to the top.
 */
package com.melnetra.radio1077estrie;

final class Audio119407_AssetNotOpenedRunnable implements Runnable {
    final Audio119407 owner;
    final AudioItem item;

    Audio119407_AssetNotOpenedRunnable (Audio119407 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoLoadTask = null;
        owner.pendingTrackItem = null;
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
