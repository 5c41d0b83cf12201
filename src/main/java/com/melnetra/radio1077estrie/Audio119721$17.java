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
        activity.infoLoadTask = null;
        activity.trackInfoTitle = item.title;

        // A null result blanks the fields so that values from an earlier track are not shown.
        if (inTrackInfo != null)
        {
            activity.trackInfoArtist = inTrackInfo.artist;
            activity.trackInfoAlbum = inTrackInfo.album;
            activity.trackInfoYear = inTrackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are filled before showDialog so it shows this track.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
