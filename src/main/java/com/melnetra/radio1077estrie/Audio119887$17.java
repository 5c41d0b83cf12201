package com.melnetra.radio1077estrie;

final class Audio119887$17 implements TrackInfoListener {
	final Audio119887 audio;
	final AudioItem val$item;
	
	Audio119887$17(Audio119887 audio, AudioItem val$item) {
		this.audio = audio;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the updated fields.
		this.audio.removeDialog(3);
		audio.infoLoadTask = null;
		this.audio.trackInfoTitle = val$item.title;
		// With no track info, artist, album and year become empty strings rather than keeping
		// values from the previous track.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = val$item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog(2), after the fields are filled.
		this.audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		this.audio.showDialog(2);
	}
}
