package com.melnetra.radio1077estrie;

/**
 * Callback for the metadata requested for an audio item.
 */
final class Audio120252$16 implements Downloader.DownloadListener {
	final Audio120252 activity;
	final AudioItem item;

	Audio120252$16(final Audio120252 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Callback for a successful result.
	 */
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	/**
	 * Callback for a failed result; remembers the stream URI on error codes -3 and -1.
	 */
	@Override
	public final void onStatus(final String item_id, final int error_code) {
		// Other error codes are ignored. The URI stored is the one passed in, not this.item's.
		switch (error_code) {
			case -3:
			case -1: {
				activity.lastBadHtml = item_id;
				return;
			}
		}
	}
}
