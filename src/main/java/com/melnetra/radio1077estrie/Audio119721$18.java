package com.melnetra.radio1077estrie;

/**
 * Shows the track dialog with only the item's title and subtitle, and clears the other fields.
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
        activity.resetPlayback();
        activity.prepareDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoImageUrl = "";
        activity.trackInfoDetails = "";
        activity.trackInfoSubtitle = item.subtitle;
        activity.updateDisplay();
        activity.trackInfoDialogShown = true;
        activity.showDialog(2);
    }
}
