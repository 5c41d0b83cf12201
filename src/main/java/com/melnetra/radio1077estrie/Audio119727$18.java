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
	Audio119727.access$5100(_this);
	Audio119727.access$5300(_this);
	_this.infoItemTitle = audio.title;
	_this.infoTrackTitle = "";
	_this.infoTrackArtist = "";
	_this.infoTrackAlbum = "";
	_this.infoExtra = "";
	_this.infoItemDescription = audio.description;
	Audio119727.access$4900(_this);
	_this.trackInfoShown = true;
	_this.showDialog(2);
    }
}
