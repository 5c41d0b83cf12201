package com.melnetra.radio1077estrie;

/**
 * Forwards stream statistics to owner. Only error codes -3 and -1 store the stream uri in
 * owner.lastBadHtml; other codes are ignored.
 */
final class LoadCallbackListener implements Downloader.DownloadListener {
	final Audio256291 owner;
	final AudioItem item;
	
	LoadCallbackListener(Audio256291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onMetadata(StreamMetadata result) {
    	owner.setTrackInfo(item, result);
    }
    @Override
    public final void onStatus(String uri, int code) {
        switch (code) {
        case -3:
        case -1:
            owner.lastBadHtml = uri;
            break;
        default:
            break;
        }
    }
}
