package com.melnetra.radio1077estrie;

/**
 * Listener bound to one audio item; forwards stream metadata with that item and records the stream
 * URL.
 */
final class Audio119727$16 implements Downloader.DownloadListener {
    final AudioItem audio;
    final Audio119727 _this;
    
    Audio119727$16(Audio119727 activity, AudioItem item) {
	super();
	_this = activity;
	audio = item;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
	_this.showTrackInfo(audio, metadata);
    }
    
    @Override
    public final void onStatus(String streamUrl, int currPlaybackItem) {
	// Only codes -1 and -3 record the URL; other codes are ignored.
	switch (currPlaybackItem) {
	case -1:
	case -3:
	    _this.lastBadHtml = streamUrl;
	    break;
	default:
	    break;
	}
    }
}
