package com.melnetra.radio1077estrie;

/**
 * Displays player dialog without any track info.
 */
final class Audio120252$18 implements Runnable {
	final Audio120252 activity;
	final AudioItem item;

	Audio120252$18(final Audio120252 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Every track field is cleared before configurePlayerWidget, so no earlier track info is
		// shown.
		activity.removeDialog(3);
		activity.infoLoadTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;   
		activity.showDialog(2);
	}
}
