package com.melnetra.radio1077estrie;

/**
 * Passes downloaded metadata back to the activity along with the item it was requested for.
 */
final class Audio119715$16 implements Downloader.DownloadListener {

	final Audio119715 audio;
	final AudioItem item;

	Audio119715$16(Audio119715 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String s, int error) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other errors are ignored.
		switch (error) {
		default:
			break;

		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;
		}
	}
}
