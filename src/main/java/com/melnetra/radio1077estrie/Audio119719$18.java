package com.melnetra.radio1077estrie;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio119719$18 implements Runnable
{
	final Audio119719 audio;
	final AudioItem item;
	
	Audio119719$18(Audio119719 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same steps as the listener that receives fetched info, but artist, album, year and
		// Shoutcast fields are always blanked.
		audio.removeDialog(3);
		audio.infoLoadTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	};
}
