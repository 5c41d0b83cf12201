/*
 * Fills the info dialog from the item alone. It removes dialog 3, clears trackInfoTask and
 * trackInfoItem, copies the title and description, blanks the other text fields and shows dialog
 * 2.
 */
package com.melnetra.radio1077estrie;

final class Audio119886_AssetNotOpenedRunnable implements Runnable {

	final Audio119886 owner;
	final AudioItem item;

	Audio119886_AssetNotOpenedRunnable(Audio119886 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display steps as when info is retrieved, but artist, album and year are always
		// blanked since nothing was fetched.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// The pending item is cleared here, before the fields are written, whereas the file
		// listener clears it only just before showing the dialog.
		owner.trackInfoItem = null;

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		// A zero offset keeps the dialog from opening at the previous track's scroll position.
		owner.trackInfoScrollY = 0;

		// Display the info dialog
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
