package com.melnetra.radio1077estrie;

/**
 * Shows dialog 2 with only the item's title and description; all track fields are cleared.
 */
final class Audio119727$18 implements Runnable {
    final AudioItem audio;
    final Audio119727 _this;
    
    Audio119727$18(Audio119727 activity, AudioItem item) {
	super();
	_this = activity;
	audio = item;
    }
    
    @Override
    public final void run() {
	_this.removeDialog(3);
	_this.infoLoadTask = null;
	_this.pendingTrackItem = null;
	_this.trackInfoTitle = audio.title;
	_this.trackInfoYear = "";
	_this.trackInfoArtist = "";
	_this.trackInfoAlbum = "";
	_this.trackInfoShoutcast = "";
	_this.trackInfoDescription = audio.description;
	_this.trackInfoScrollY = 0;
	_this.showingTrackInfo = true;
	_this.showDialog(2);
    }
}
