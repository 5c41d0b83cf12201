package com.melnetra.radio1077estrie;

/**
 * Forwards expand results to owner. Only error codes -3 and -1 store the html in
 * owner.lastBadHtml; other codes are ignored.
 */
final class LoadCallbackListener implements DataLoader.DataCallback {
	final Audio256291 owner;
	final AudioItem item;
	
	LoadCallbackListener(Audio256291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    @Override
    public final void onExpandResult(ExpandResult result) {
    	owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
