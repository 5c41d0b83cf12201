package com.melnetra.radio1077estrie;

/**
 * Listener which receives the track info
 * and then shows the player dialog.
 */
final class Audio120252$17 implements TrackInfoListener {
	final Audio120252 activity;
	final AudioItem item;

	Audio120252$17(final Audio120252 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Respond to the track info, which may be null.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.prepareMediaPlayer();
		activity.playerItemTitle = item.title;

		// When track info is null, the fields are set to empty strings so the widget does not show
		// the previous track.
		if (trackinfo != null) {				
			activity.trackArtist = trackinfo.artist;
			activity.trackTitle = trackinfo.title;
			activity.trackAlbum = trackinfo.album;

		} else {				
			activity.trackArtist = "";
			activity.trackTitle = "";
			activity.trackAlbum = "";						
		}

		activity.trackImageUrl = "";
		activity.playerItemUrl = item.url;
		
		// The fields must be set before this call, because the widget is configured from them.
		activity.configurePlayerWidget();

		activity.playerActive = true;
		activity.playMediaPlayer();
		activity.showDialog(2);
	}
}
