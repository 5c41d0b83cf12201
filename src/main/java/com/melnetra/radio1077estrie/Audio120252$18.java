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
		activity.prepareMediaPlayer();
		activity.playMediaPlayer();
		activity.playerItemTitle = item.title;
		activity.trackArtist = "";
		activity.trackTitle = "";
		activity.trackAlbum = "";
		activity.trackImageUrl = "";
		activity.playerItemUrl = item.url;
		activity.configurePlayerWidget();
		activity.playerActive = true;   
		activity.showDialog(2);
	}
}
