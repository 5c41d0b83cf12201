package com.melnetra.radio1077estrie;

final class Audio119727$17 implements TrackInfoListener {
    final AudioItem audio;
    final Audio119727 _this;
    
    Audio119727$17(Audio119727 activity, AudioItem item) {
	super();
	_this = activity;
	audio = item;
    }
    
    @Override
    public final void onTrackInfoReady(TrackInfo info) {
	// Dialog 3 is removed before dialog 2 is shown.
	_this.removeDialog(3);
	Audio119727.access$5100(_this);
	_this.infoItemTitle = audio.title;
	if (info != null) {
	    _this.infoTrackTitle = info.title;
	    _this.infoTrackArtist = info.artist;
	    _this.infoTrackAlbum = info.album;
	}
	else {
	    // Null info clears the track fields so values from an earlier item are not shown.
	    _this.infoTrackTitle = "";
	    _this.infoTrackArtist = "";
	    _this.infoTrackAlbum = "";
	}
	_this.infoExtra = "";
	_this.infoItemDescription = audio.description;
	Audio119727.access$4900(_this);
	// Set before dialog 2 is shown.
	_this.trackInfoShown = true;
    	Audio119727.access$5300(_this);
	_this.showDialog(2);
    }
}
