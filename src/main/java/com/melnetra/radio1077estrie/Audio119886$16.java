package com.melnetra.radio1077estrie;

final class Audio119886$16 implements Downloader.DownloadListener {
	
	final Audio119886 this$0;
	final AudioItem val$item;

	Audio119886$16(Audio119886 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		this$0.showTrackInfo(val$item, streamMetadata);
	}

	@Override
	public final void onStatus(String html, int status) {
		// Only statuses -3 and -1 store the html in lastBadHtml; any other status leaves the
		// previous value in place.
		switch (status) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		}
	}

}
