package com.melnetra.radio1077estrie;

final class Audio119729$17 implements TrackInfoListener
{

	final Audio119729	this$0;
	final AudioItem		val$a;

	Audio119729$17(Audio119729 activity, AudioItem item)
	{
		this$0 = activity;
		val$a = item;
	}

	/**
	 * A null trackinfo blanks artist, album and year so values from an earlier track don't
	 * remain. Every field is set before showDialog(2).
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.infoLoadTask = null;
		this$0.trackInfoTitle = val$a.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
