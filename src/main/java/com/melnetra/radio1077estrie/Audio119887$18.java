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
		Audio119887.access$5100(audio);
		Audio119887.access$5300(audio);
		this.audio.trackTitle = val$item.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = val$item.description;
		Audio119887.access$4900(audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
