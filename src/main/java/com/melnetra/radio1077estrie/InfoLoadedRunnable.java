package com.melnetra.radio1077estrie;

/**
 * Does the same as InfoLoadedCallback with null track info, except the refresh animation stops
 * before the fields are filled.
 */
final class InfoLoadedRunnable implements Runnable {
	final Audio256291 owner;
	final AudioItem item;
	
	InfoLoadedRunnable(Audio256291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.stopRefreshAnimation();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.populateTrackInfo();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
    }
}
