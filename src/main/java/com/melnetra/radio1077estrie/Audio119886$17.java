package com.melnetra.radio1077estrie;

final class Audio119886$17 implements TrackInfoListener {
	
	final Audio119886 this$0;
	final AudioItem val$item;

	Audio119886$17(Audio119886 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;

		// Set value to the display
		this$0.trackInfoTitle = val$item.title;

		// A null trackInfo still shows the dialog, with artist, album and year blanked so values
		// from an earlier item do not remain.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;

		// Display the info dialog
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}

}
