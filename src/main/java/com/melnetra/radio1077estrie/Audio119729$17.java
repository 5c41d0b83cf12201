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
	 * A null trackinfo blanks artist, album and description so values from an earlier track don't
	 * remain. Every field is set before showDialog(2).
	 */
	@Override
	public final void onInfoLoaded(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio119729.access$5100(this$0);
		this$0.infoTitle = val$a.title;
		if(trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoDescription = trackinfo.description;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoDescription = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = val$a.url;
		Audio119729.access$4900(this$0);
		this$0.trackInfoShown = true;
		Audio119729.access$5300(this$0);
		this$0.showDialog(2);
	}
}
