/*
 * Forwards stream metadata for one fixed item to showTrackInfo, and keeps the URI reported with
 * status -3 or -1 in lastBadHtml.
 */
package com.melnetra.radio1077estrie;

final class Audio119886_StreamInfoListener implements Downloader.DownloadListener {
	
	final Audio119886 owner;
	final AudioItem item;

	Audio119886_StreamInfoListener(Audio119886 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		// Passes the stored item, so the metadata is matched to the row this listener was made
		// for.
		owner.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onStatus(String uri, int code) {
		// Only statuses -3 and -1 store the URI in lastBadHtml; any other status leaves the
		// previous value in place.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			break;
		}
	}

}
