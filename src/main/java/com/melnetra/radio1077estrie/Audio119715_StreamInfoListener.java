/*
 * Created by Audio119715 for each request; onStatus only ever writes lastBadHtml and never shows
 * anything itself.
 */
package com.melnetra.radio1077estrie;

/**
 * Passes downloaded metadata back to the activity along with the item it was requested for.
 */
final class Audio119715_StreamInfoListener implements Downloader.DownloadListener {

	final Audio119715 audio;
	final AudioItem item;

	Audio119715_StreamInfoListener(Audio119715 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String uri, int code) {
		// Only codes -3 and -1 keep the URI in lastBadHtml. Other codes are ignored.
		switch (code) {
		default:
			break;

		case -3:
		case -1:
			audio.lastBadHtml = uri;
			break;
		}
	}
}
