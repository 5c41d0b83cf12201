/*
 * Fills the activity's info fields from the stored item alone and shows
 * Audio119889.DIALOG_TRACK_INFO after removing DIALOG_PROGRESS. Artist, album, year and shoutcast
 * are always blanked, and trackInfoTask and pendingTrack are dropped before anything is written.
 */
package com.melnetra.radio1077estrie;

final class Audio119889_AssetNotOpenedRunnable implements Runnable
{
	final Audio119889 outer;
	final AudioItem item;

	Audio119889_AssetNotOpenedRunnable(Audio119889 outer, AudioItem item)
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
        outer.removeDialog(Audio119889.DIALOG_PROGRESS);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        // A zero offset stops the dialog from opening at the previous track's scroll position, and
        // showingTrackInfo is set before showDialog.
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio119889.DIALOG_TRACK_INFO);
	}
}
