package com.melnetra.radio1077estrie;

/**
 * Shows the track dialog with only the item's title and description, and clears the other fields.
 */
final class Audio119721$18
implements Runnable
{
    final Audio119721   activity;
    final AudioItem     item;

    Audio119721$18(Audio119721 inActivity, AudioItem inItem)
    {
        activity = inActivity;
        item = inItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoLoadTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
