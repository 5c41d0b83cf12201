package com.melnetra.radio1077estrie;

final class Audio119721$17
implements TrackInfoListener
{
    final Audio119721   activity;
    final AudioItem     item;

    Audio119721$17(Audio119721 inActivity, AudioItem inItem)
    {
        activity = inActivity;
        item = inItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo inTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.resetPlayback();
        activity.trackInfoTitle = item.title;

        // A null result blanks the fields so that values from an earlier track are not shown.
        if (inTrackInfo != null)
        {
            activity.trackInfoArtist = inTrackInfo.artist;
            activity.trackInfoAlbum = inTrackInfo.album;
            activity.trackInfoImageUrl = inTrackInfo.imageUrl;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoImageUrl = "";
        }

        activity.trackInfoDetails = "";
        activity.trackInfoSubtitle = item.subtitle;
        // The fields are filled before updateDisplay and showDialog so both show this track.
        activity.updateDisplay();
        activity.trackInfoDialogShown = true;
        activity.prepareDialog();
        activity.showDialog(2);
    }
}
