/*
 * Adapts the shared list activity to station 119729 by supplying its own string and array resource
 * ids and by routing playlist reads, writes and the loading check to Audio119729_PlaylistManager's
 * static methods. The factory overrides give the superclass callbacks that each carry this
 * activity and, where needed, one AudioItem. A stream result is passed to showTrackInfo. A file
 * result or the asset fallback resets the trackInfo fields, clears infoLoadTask and
 * pendingTrackItem, removes dialog 3 and shows dialog 2. The failure runnable only removes dialog
 * 3 and shows a long toast.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

/** Station screen 119729: its playlist, a tapped row played, a track's info. */
public class Audio119729 extends AudioListActivity {
    /**
     * The five resource overrides all return R ids named for 119729, so changing the station means
     * changing every one of these names at once.
     */
    @Override
    protected int getTitleResId() {
        return R.string.Audio119729_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio119729_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio119729_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio119729_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio119729_track_types;
    }

    /**
     * This Class object and the static calls in the next three methods must name the same manager.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio119729_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio119729_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119729_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The activity passes itself in and returns whatever the manager reports.
     */
    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio119729_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * A new listener is made for every request, so each result stays tied to the item it was
     * requested for.
     */
    @Override
    protected Downloader.DownloadListener newStreamInfoListener(AudioItem item) {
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

    /**
     * The only factory without an item, because the failure message does not depend on the track.
     */
    @Override
    protected Runnable newLookupFailedRunnable() {
        return new LookupFailedRunnable(this);
    }

    /**
     * Passes track metadata for the captured item to showTrackInfo. Of status changes, only codes
     * -3 and -1 keep the URI in lastBadHtml.
     */
    private static final class StreamInfoListener implements Downloader.DownloadListener
    {
        /**
         * Both fields are fixed at construction, so this listener always reports for the same
         * activity and item.
         */
        final Audio119729   activity;
        final AudioItem     item;

        StreamInfoListener(Audio119729 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata streammetadata)
        {
            activity.showTrackInfo(item, streammetadata);
        }

        @Override
        public final void onStatus(String uri, int code)
        {
            switch (code)
            {
                default:
                    break;

                case -3:
                case -1:
                    // A later matching status replaces an earlier URI, so only the most recent one
                    // is kept.
                    activity.lastBadHtml = uri;
                    break;
            }
        }
    }

    /**
     * Handles file results by filling the display fields directly instead of calling
     * showTrackInfo.
     */
    private static final class FileInfoListener implements TrackInfoListener
    {

        final Audio119729   activity;
        final AudioItem     item;

        FileInfoListener(Audio119729 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null trackinfo blanks artist, album and year so values from an earlier track don't
         * remain. Every field is set before showDialog(2).
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            // Dropping the task reference means infoLoadTask is null once this result has been
            // handled.
            activity.infoLoadTask = null;
            // The title comes from the item whether or not trackinfo is present.
            activity.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Resetting to zero makes the new info open at the top rather than at the last track's
            // scroll position.
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.pendingTrackItem = null;
            activity.showDialog(2);
        }
    }

    /**
     * Uses the stored item, so the dialog can still show a title and description when there is no
     * lookup result.
     */
    private static final class AssetNotOpenedRunnable implements Runnable
    {

        final Audio119729   activity;
        final AudioItem     item;

        AssetNotOpenedRunnable(Audio119729 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Fallback with no track info: only the title and description come from the item. The rest
         * are blanked before showDialog(2).
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Clears the task and the pending item first, leaving the same final state as
            // onTrackInfo(null).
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

    private static final class LookupFailedRunnable implements Runnable
    {

        /**
         * The activity is the only state, because the toast text is fixed.
         */
        final Audio119729   activity;

        LookupFailedRunnable(Audio119729 activity)
        {
            this.activity = activity;
        }

        /**
         * Removes dialog 3, then shows the failure message.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
