/*
 * Ties the shared AudioListActivity screen to this station's title, its four track arrays and
 * Audio120252_PlaylistManager. It also supplies the four callbacks that the base class creates for
 * each track-info request. Each callback keeps the activity and, where needed, the item, and
 * writes the trackInfo fields that onPrepareDialog reads. Each then removes progress dialog 3
 * before showing info dialog 2 or a toast. The base class removes dialog 3 on its own only when
 * the wait is cancelled or when showTrackInfo runs, so every other result path must remove it
 * here.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

/** Station screen 120252: its playlist, a tapped row played, a track's info. */
public class Audio120252 extends AudioListActivity {
    @Override
    protected int getTitleResId() {
        // The base class uses this as the toolbar title and also as the title reported to
        // analytics.
        return R.string.Audio120252_activity_title;
    }

    @Override
    protected int getFilesResId() {
        // This array and the three below are sent as resource ids with the manager's EXPAND
        // request, which runs only when no saved playlist could be loaded.
        return R.array.Audio120252_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio120252_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio120252_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio120252_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // The LOAD and EXPAND intents target this class, but their action names are built from
        // this activity's simple name by managerString.
        return Audio120252_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist lives in the manager's static state, so it outlives this activity; onCreate
        // shows it at once when it already holds tracks.
        return Audio120252_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio120252_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        // When this is true, onCreate starts no LOAD and waits for the manager's broadcast
        // instead.
        return Audio120252_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Downloader.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener is made for each lookup, so a late answer still shows the item that was
        // asked for.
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
     * Callback for the metadata requested for an audio item.
     */
    private static final class StreamInfoListener implements Downloader.DownloadListener {
        final Audio120252 activity;
        final AudioItem item;

        StreamInfoListener(final Audio120252 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Callback for a successful result.
         */
        @Override
        public final void onMetadata(final StreamMetadata metadata) {
            // showTrackInfo posts its dialog work to the UI handler itself, so this may be called
            // from the download's thread.
            activity.showTrackInfo(item, metadata);
        }

        /**
         * Callback for a failed result; remembers the stream URI on error codes -3 and -1.
         */
        @Override
        public final void onStatus(final String uri, final int code) {
            // Other error codes are ignored. The URI stored is the one passed in, not this.item's.
            switch (code) {
                case -3:
                case -1: {
                    // Recording the URI makes the next lookup of the same stream skip the download
                    // and show the item without statistics.
                    activity.lastBadHtml = uri;
                    return;
                }
            }
        }
    }

    /**
     * Listener which receives the track info
     * and then shows the track info dialog.
     */
    private static final class FileInfoListener implements TrackInfoListener {
        final Audio120252 activity;
        final AudioItem item;

        FileInfoListener(final Audio120252 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Respond to the track info, which may be null.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            // Clearing the task marks the lookup as finished, so onDestroy and cancelling dialog 3
            // find nothing to cancel.
            activity.infoLoadTask = null;
            // The title always comes from the playlist item, never from the file's tags.
            activity.trackInfoTitle = item.title;

            // When track info is null, the fields are set to empty strings so the widget does not show
            // the previous track.
            if (trackinfo != null) {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoYear = trackinfo.year;
                activity.trackInfoAlbum = trackinfo.album;

            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoYear = "";
                activity.trackInfoAlbum = "";
            }

            // Files have no stream statistics; the empty string hides that section in
            // onPrepareDialog.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            // Dialog 2 opens scrolled to its top.
            activity.trackInfoScrollY = 0;

            // Only the dialog's OK button or cancelling it sets this back to false.
            activity.showingTrackInfo = true;
            // The context menu sets this again before the next showDialog(3).
            activity.pendingTrackItem = null;
            // onPrepareDialog fills dialog 2 from the fields set above, so they must all be set
            // before this call.
            activity.showDialog(2);
        }
    }

    /**
     * Displays track info dialog without any track info.
     */
    private static final class AssetNotOpenedRunnable implements Runnable {
        final Audio120252 activity;
        final AudioItem item;

        AssetNotOpenedRunnable(final Audio120252 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Every track field is cleared before showDialog(2), so no earlier track info is
            // shown.
            activity.removeDialog(3);
            // The asset could not be opened, so the task was created but never run; only the
            // reference is dropped.
            activity.infoLoadTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoShoutcast = "";
            // Only the playlist's own title and description remain to show.
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Displays "unable to get track info" message.
     */
    private static final class LookupFailedRunnable implements Runnable {
        final Audio120252 activity;

        LookupFailedRunnable(final Audio120252 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed and no player is started; only the message is shown.
            activity.removeDialog(3);
            // This runs when the chosen row had no item; no trackInfo field changes, so the
            // earlier contents of dialog 2 stay as they were.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
