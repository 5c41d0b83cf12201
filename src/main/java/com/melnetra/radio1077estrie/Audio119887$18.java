package com.melnetra.radio1077estrie;

final class Audio119887$18 implements Runnable {
	final Audio119887 audio;
	final AudioItem val$item;
	
	Audio119887$18(Audio119887 audio, final AudioItem val$item) {
		this.audio = audio;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		audio.infoLoadTask = null;
		audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = val$item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = val$item.description;
		audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
