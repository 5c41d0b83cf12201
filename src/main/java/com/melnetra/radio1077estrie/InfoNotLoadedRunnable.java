/*
 * Closes dialog 3 and clears the owner's info task and pending item. It then fills the track info
 * from the item's title and description alone, blanks the other fields, resets the scroll and
 * opens dialog 2.
 */
package com.melnetra.radio1077estrie;

/**
 * Does the same as InfoLoadedCallback with null track info, except the pending item is cleared
 * before the fields are filled.
 */
final class InfoNotLoadedRunnable implements Runnable {
	final Audio256291 owner;
	final AudioItem item;
	
	InfoNotLoadedRunnable(Audio256291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void run() {
			owner.removeDialog(3);
			owner.infoTask = null;
			owner.pendingInfoItem = null;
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
