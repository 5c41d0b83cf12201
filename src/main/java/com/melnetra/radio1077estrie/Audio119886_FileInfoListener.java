/*
 * Handles a file lookup result for one item. It removes dialog 3, drops trackInfoTask, writes the
 * title and description from the item, takes artist, album and year from the result or blanks
 * them, then clears trackInfoItem and shows dialog 2.
 */
package com.melnetra.radio1077estrie;

final class Audio119886_FileInfoListener implements TrackInfoListener {
	
	final Audio119886 owner;
	final AudioItem item;

	Audio119886_FileInfoListener(Audio119886 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		// Dropping the task reference leaves trackInfoTask null once this result is handled.
		owner.trackInfoTask = null;

		// Set value to the display
		owner.trackInfoTitle = item.title;

		// A null trackInfo still shows the dialog, with artist, album and year blanked so values
		// from an earlier item do not remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		// Display the info dialog
		owner.showingTrackInfo = true;
		// Cleared after all fields are written and just before showDialog(2).
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

}
