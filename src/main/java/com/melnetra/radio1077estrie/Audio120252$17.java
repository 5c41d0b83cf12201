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
		activity.infoLoadTask = null;
		activity.trackInfoTitle = item.title;

		// When track info is null, the fields are set to empty strings so the widget does not show
		// the previous track.
		if (trackinfo != null) {				
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoYear = trackinfo.year;
			activity.trackInfoAlbum = trackinfo.album;

		} else {				
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
			activity.trackInfoAlbum = "";						
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Dialog 2 opens scrolled to its top.
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
