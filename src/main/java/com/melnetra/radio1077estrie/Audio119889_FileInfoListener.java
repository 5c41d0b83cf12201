/*
 * Takes a TrackInfo result for one item and fills the activity's info fields. Title and
 * description come from the item, artist, album and year come from the result or are blanked when
 * it is null, and DIALOG_TRACK_INFO is shown after DIALOG_PROGRESS is removed.
 */
package com.melnetra.radio1077estrie;

final class Audio119889_FileInfoListener implements TrackInfoListener
{
	final Audio119889 outer;
	final AudioItem item;

	Audio119889_FileInfoListener(Audio119889 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes dialog 3 and shows the track info dialog (2). Looked-up fields are filled in before
	 * the scroll offset is reset.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
        outer.removeDialog(Audio119889.DIALOG_PROGRESS);
        outer.trackInfoTask = null;
        // Taken from the item even when info is present, because only artist, album and year are
        // read from the result.
        outer.infoTitle = item.title;
        if (info != null)
        {
        	outer.infoArtist = info.artist;
        	outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else
        {
        	outer.infoArtist = "";
        	outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared only after all fields are set, the reverse of the asset runnable's order, with
        // the same end state.
        outer.pendingTrack = null;
        outer.showDialog(Audio119889.DIALOG_TRACK_INFO);
	}
}
