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
	 * Shows the info dialog with only the item's own title and description. Here the dialog is
	 * prepared before the fields are set.
	 */
	@Override
	public final void run()
	{
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
