/*
 * Adapts the shared list activity to station 119723. The resource overrides return this station's
 * own string and array ids, and the playlist overrides pass every get, set and loading check to
 * static methods of Audio119723_PlaylistManager. Four factory overrides build small callback
 * objects that hold this activity and, where one is needed, a single AudioItem. Stream metadata
 * goes back through showTrackInfo. File track info and the asset fallback write the activity's
 * trackInfo fields, clear infoLoadTask and pendingTrackItem, remove dialog 3 and then show dialog
 * 2, while a failed lookup only removes dialog 3 and shows a long toast.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

/** Station screen 119723: its playlist, a tapped row played, a track's info. */
public class Audio119723 extends AudioListActivity {
    /**
     * Each resource override returns an R id named after this station, so giving the screen
     * another station's data means changing all five names together.
     */
    @Override
    protected int getTitleResId() {
        return R.string.Audio119723_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio119723_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio119723_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio119723_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio119723_track_types;
    }

    /**
     * Returns the manager's Class object, not an instance. The three playlist overrides below call
     * static methods on the same class, so all four must name the same manager.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio119723_PlaylistManager.class;
    }

    /**
     * The current playlist is read and written through the manager, not through a field declared
     * in this activity.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return Audio119723_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119723_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Passes this activity in, and the manager alone decides whether loading or expanding is in
     * progress.
     */
    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio119723_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * Each call builds a new callback bound to the given item, so a result always reports for the
     * item it was created with, even if another row is tapped later.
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
     * Takes no item, because the failure path only removes dialog 3 and shows a toast.
     */
    @Override
    protected Runnable newLookupFailedRunnable() {
        return new LookupFailedRunnable(this);
    }

    /**
     * A static nested class, so it reaches the activity only through the explicit field below and
     * not through an implicit outer reference.
     */
    private static final class StreamInfoListener implements Downloader.DownloadListener
    {

        StreamInfoListener(Audio119723 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata)
        {
            // Forwards the stream metadata together with the item this callback was created for.
            this.activity.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onStatus(String uri, int code)
        {
            // Only codes -3 and -1 keep the URI in lastBadHtml; every other code is ignored.
            switch (code)
            {
            case -3:
            case -1:
                // Each matching status overwrites the earlier value. After status -1 and then
                // status -3, only the second URI remains.
                this.activity.lastBadHtml = uri;
                return;
            }
        }

        /**
         * Both references are final, so one listener serves one activity and one item for its
         * whole life.
         */
        final Audio119723 activity;
        final AudioItem item;
    }

    /**
     * Unlike StreamInfoListener, it writes the display fields itself instead of going through
     * showTrackInfo.
     */
    private static final class FileInfoListener implements TrackInfoListener
    {

        FileInfoListener(Audio119723 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo t)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            // The task reference is dropped before the dialog is shown, so infoLoadTask is null
            // once a result has been handled.
            this.activity.infoLoadTask = null;
            this.activity.trackInfoTitle = this.item.title;
            // Without track info, the artist, year and album fields are cleared so no values from an
            // earlier track remain.
            if(t != null)
            {
                this.activity.trackInfoArtist = t.artist;
                this.activity.trackInfoYear = t.year;
                this.activity.trackInfoAlbum = t.album;
            } else
            {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoYear = "";
                this.activity.trackInfoAlbum = "";
            }
            // The comment is always cleared; only the item's own title and description are kept.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // Resetting the scroll offset keeps a new track from opening at the previous track's
            // position.
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.pendingTrackItem = null;
            // Comes last, so the dialog reads fields that are already set for this item.
            this.activity.showDialog(2);
        }

        final Audio119723 activity;
        final AudioItem item;
    }

    private static final class AssetNotOpenedRunnable implements Runnable
    {

        AssetNotOpenedRunnable(Audio119723 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same steps as the track-info callback when no info is available: every track field is
            // blanked and only the item title and description are shown.
            this.activity.removeDialog(3);
            // Here pendingTrackItem is cleared before the fields are written, while
            // FileInfoListener clears it just before showDialog(2). The final state is the same
            // either way.
            this.activity.infoLoadTask = null;
            this.activity.pendingTrackItem = null;
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.trackInfoScrollY = 0;
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }

        final Audio119723 activity;
        final AudioItem item;
    }

    private static final class LookupFailedRunnable implements Runnable {

        LookupFailedRunnable(Audio119723 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Dialog 3 is dismissed first.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        /**
         * The only state is the activity, because the message does not depend on the item.
         */
        final Audio119723 activity;
    }
}
