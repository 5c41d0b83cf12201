/*
 * Completion listener for one item's tag lookup in Audio119715; clearing trackInfoTask and
 * pendingItem marks the lookup as finished.
 */
package com.melnetra.radio1077estrie;

/**
 * Fills the track info fields from the lookup result and then shows dialog 2.
 */
final class Audio119715_FileInfoListener implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// With no result, artist, album and year are blanked so values from the previous track do
		// not show.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// File tags carry no Shoutcast data, so this is always cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Each shown track starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		// Set before showDialog so the dialog sees that track info is being shown.
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

	final Audio119715 audio;
	final AudioItem item;

	Audio119715_FileInfoListener(Audio119715 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
