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
		Audio119887.access$5100(audio);
		this.audio.trackTitle = val$item.title;
		// With no track info, artist, album and year become empty strings rather than keeping
		// values from the previous track.
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = val$item.description;
		Audio119887.access$4900(audio);
		// Set before showDialog(2), after the fields are filled.
		this.audio.showingTrackInfo = true;
		Audio119887.access$5300(audio);
		this.audio.showDialog(2);
	}
}
