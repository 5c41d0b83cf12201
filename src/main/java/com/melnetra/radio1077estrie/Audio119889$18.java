package com.melnetra.radio1077estrie;

final class Audio119889$18 implements Runnable
{
	final Audio119889 outer;
	final AudioItem item;

	Audio119889$18(Audio119889 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows the info dialog with only the item's own title and description. Here the pending track is
	 * cleared before the fields are set.
	 */
	@Override
	public final void run()
	{
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
