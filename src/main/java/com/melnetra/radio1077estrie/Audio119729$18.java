package com.melnetra.radio1077estrie;

final class Audio119729$18 implements Runnable
{

	final Audio119729	this$0;
	final AudioItem		val$a;

	Audio119729$18(Audio119729 activity, AudioItem item)
	{
		this$0 = activity;
		val$a = item;
	}

	/**
	 * Fallback with no track info: only the title and url come from the item. The rest are blanked
	 * before showDialog(2).
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.infoLoadTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
