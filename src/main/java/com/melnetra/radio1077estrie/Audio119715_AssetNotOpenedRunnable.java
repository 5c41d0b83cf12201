/*
 * Fallback when an asset cannot be opened: it clears trackInfoTask and pendingItem so no lookup
 * stays marked as running, and closes dialog 3 before dialog 2 opens.
 */
package com.melnetra.radio1077estrie;

/**
 * Shows dialog 2 with only the item's own title and description. Every lookup field is left blank.
 */
final class Audio119715_AssetNotOpenedRunnable implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each shown track starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio119715 audio;
	final AudioItem item;

	Audio119715_AssetNotOpenedRunnable(Audio119715 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
