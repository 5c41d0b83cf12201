package com.melnetra.radio1077estrie;

final class Audio119887$16 implements Downloader.DownloadListener {
	final Audio119887 audio;
	final AudioItem val$item;
	
	Audio119887$16(Audio119887 audio, final AudioItem val$item) {
		this.audio = audio;
		this.val$item = val$item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata trackInfo) {
		this.audio.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onStatus(String url, int errorCode) {
		switch (errorCode) {
			// Only codes -3 and -1 record the failing URL in lastBadHtml. All other codes are
			// ignored.
			case -3:
			case -1:
				this.audio.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
