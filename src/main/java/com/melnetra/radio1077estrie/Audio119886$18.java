package com.melnetra.radio1077estrie;

final class Audio119886$18 implements Runnable {

	final Audio119886 this$0;
	final AudioItem val$item;

	Audio119886$18(Audio119886 audio, AudioItem audioitem) {
		this$0 = audio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Same display steps as when info is retrieved, but artist, album and year are always
		// blanked since nothing was fetched.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;

		this$0.trackInfoTitle = val$item.title;

		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";

		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;

		// Display the info dialog
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
