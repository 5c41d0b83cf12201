/*
 * Station screen whose AudioListActivity hooks point at its own resources and at
 * Audio119721_PlaylistManager's static playlist. For each track info request the base class gets
 * new callbacks from the factory methods. A stream result goes to showTrackInfo, a file result or
 * an unopened asset fills the track fields and opens dialog 2, and a failed lookup closes dialog 3
 * with a toast.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

/** Station screen 119721: its playlist, a tapped row played, a track's info. */
public class Audio119721 extends AudioListActivity {
    @Override
    protected int getTitleResId() {
        return R.string.Audio119721_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio119721_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio119721_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio119721_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio119721_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio119721_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read through a static method of the manager, so this activity holds no playlist field.
        return Audio119721_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119721_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        // Passes this activity as the context for the manager's check.
        return Audio119721_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Downloader.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener for each request, bound to the item that was asked about.
        return new StreamInfoListener(this, item);
    }

    @Override
    protected TrackInfoListener newFileInfoListener(AudioItem item) {
        return new FileInfoListener(this, item);
    }

    @Override
    protected Runnable newAssetNotOpenedRunnable(AudioItem item) {
        return new AssetNotOpenedRunnable(this, item);
    }

    @Override
    protected Runnable newLookupFailedRunnable() {
        return new LookupFailedRunnable(this);
    }

    /**
     * Passes the stream statistics for one item back to the activity.
     */
    private static final class StreamInfoListener
    implements Downloader.DownloadListener
    {
        final Audio119721   activity;
        final AudioItem     item;

        StreamInfoListener(Audio119721 inActivity, AudioItem inItem)
        {
            activity = inActivity;
            item = inItem;
        }

        @Override
        public final void onStatus(String uri, int code)
        {
            // Only ids -3 and -1 store the URI. Other ids are ignored.
            switch (code)
            {
            // There is no default label, so any other code matches nothing and the switch does
            // nothing.
            case -3:
            case -1:
                // Unable to get track information.
                activity.lastBadHtml = uri;
                break;
            }
        }

        @Override
        public final void onMetadata(StreamMetadata metadata)
        {
            // item is fixed at construction, so the metadata is shown for the track that was asked
            // about.
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Receives the tag lookup result for one item and shows it in dialog 2.
     */
    private static final class FileInfoListener
    implements TrackInfoListener
    {
        final Audio119721   activity;
        final AudioItem     item;

        FileInfoListener(Audio119721 inActivity, AudioItem inItem)
        {
            activity = inActivity;
            item = inItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo inTrackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            // The lookup is over, so the task reference is dropped.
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

            // A file lookup never supplies Shoutcast data, so this is always cleared.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // The fields are filled before showDialog so it shows this track.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // Cleared once the lookup has delivered its result.
            activity.pendingTrackItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Shows the track dialog with only the item's title and description, and clears the other fields.
     */
    private static final class AssetNotOpenedRunnable
    implements Runnable
    {
        final Audio119721   activity;
        final AudioItem     item;

        AssetNotOpenedRunnable(Audio119721 inActivity, AudioItem inItem)
        {
            activity = inActivity;
            item = inItem;
        }

        @Override
        public final void run()
        {
            // Same steps as FileInfoListener, but every tag field is blank because no tags could
            // be read.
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

    /**
     * Failure path: closes dialog 3 and shows a long toast, changing none of the activity's
     * fields.
     */
    private static final class LookupFailedRunnable
    implements Runnable
    {
        final Audio119721   activity;

        LookupFailedRunnable(Audio119721 inActivity)
        {
            activity = inActivity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
