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
    public final void onTrackInfo(TrackInfo info) {
	// Dialog 3 is removed before dialog 2 is shown.
	_this.removeDialog(3);
	_this.infoLoadTask = null;
	_this.trackInfoTitle = audio.title;
	if (info != null) {
	    _this.trackInfoYear = info.year;
	    _this.trackInfoArtist = info.artist;
	    _this.trackInfoAlbum = info.album;
	}
	else {
	    // Null info clears the track fields so values from an earlier item are not shown.
	    _this.trackInfoYear = "";
	    _this.trackInfoArtist = "";
	    _this.trackInfoAlbum = "";
	}
	_this.trackInfoShoutcast = "";
	_this.trackInfoDescription = audio.description;
	_this.trackInfoScrollY = 0;
	// Set before dialog 2 is shown.
	_this.showingTrackInfo = true;
    	_this.pendingTrackItem = null;
	_this.showDialog(2);
    }
}
