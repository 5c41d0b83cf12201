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
		Audio119729.access$5100(this$0);
		Audio119729.access$5300(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoDescription = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$a.url;
		Audio119729.access$4900(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
