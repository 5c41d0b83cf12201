/*
 * Once track info arrives, copies it, with the item's title and description, into the owner's
 * track-info fields, clears the pending task and item, and shows dialog 2.
 */
package com.melnetra.radio1077estrie;

final class InfoLoadedCallback implements TrackInfoListener {
	final Audio256291 owner;
	final AudioItem item;
	
	InfoLoadedCallback(Audio256291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingInfoItem = null;
		owner.showDialog(2);
	}
}
