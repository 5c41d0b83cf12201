/*
 * Adapts the shared list activity to station 119727. It returns this station's string and array
 * resource ids and routes the current playlist and the loading check to static methods of
 * Audio119727_PlaylistManager. The factory overrides hand out callbacks bound to this activity
 * and, except for the failure case, to one AudioItem. Metadata results go to showTrackInfo. File
 * results and the asset fallback both reset the shared trackInfo fields, clear infoLoadTask and
 * pendingTrackItem, remove dialog 3 and then show dialog 2. A failed lookup removes dialog 3 and
 * raises a long toast.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

/** Station screen 119727: its playlist, a tapped row played, a track's info. */
public class Audio119727 extends AudioListActivity {
    /**
     * Every resource override names this station's entries in R, and the manager overrides name
     * Audio119727_PlaylistManager, so all of them change together when the class is copied for
     * another station.
     */
    @Override
    protected int getTitleResId() {
        return R.string.Audio119727_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio119727_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio119727_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio119727_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio119727_track_types;
    }

    /**
     * The manager class returned here must match the one the playlist methods below call
     * statically.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio119727_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio119727_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119727_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The answer comes entirely from the manager, which is given this activity as its argument.
     */
    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio119727_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * Each factory returns a new object, so a slow result for an earlier item still carries that
     * earlier item.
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
     * No item is passed, because the toast message is the same for every track.
     */
    @Override
    protected Runnable newLookupFailedRunnable() {
        return new LookupFailedRunnable(this);
    }

    /**
     * Listener bound to one audio item; forwards stream metadata with that item and records the stream
     * URL.
     */
    private static final class StreamInfoListener implements Downloader.DownloadListener {
        /**
         * Fixed at construction. The item stays the one this listener was made for, whatever is
         * tapped later.
         */
        final AudioItem item;
        final Audio119727 activity;

        StreamInfoListener(Audio119727 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public final void onStatus(String uri, int code) {
            // Only codes -1 and -3 record the URL; other codes are ignored.
            switch (code) {
            case -1:
            case -3:
                // Overwrites any URI stored by an earlier failure, so lastBadHtml holds the most
                // recent one.
                activity.lastBadHtml = uri;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Writes the display fields directly from a TrackInfo result rather than calling
     * showTrackInfo.
     */
    private static final class FileInfoListener implements TrackInfoListener {
        final AudioItem item;
        final Audio119727 activity;

        FileInfoListener(Audio119727 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            // Dropping the task before the dialog opens leaves infoLoadTask null once this result
            // has been used.
            activity.infoLoadTask = null;
            // The title always comes from the item, never from the lookup result.
            activity.trackInfoTitle = item.title;
            if (info != null) {
                activity.trackInfoYear = info.year;
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
            }
            else {
                // Null info clears the track fields so values from an earlier item are not shown.
                activity.trackInfoYear = "";
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Puts the scroll back at zero, so the dialog does not open at the previous track's
            // offset.
            activity.trackInfoScrollY = 0;
            // Set before dialog 2 is shown.
            activity.showingTrackInfo = true;
            activity.pendingTrackItem = null;
            // Last step, so dialog 2 sees every field already written.
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description; all track fields are cleared.
     */
    private static final class AssetNotOpenedRunnable implements Runnable {
        final AudioItem item;
        final Audio119727 activity;

        AssetNotOpenedRunnable(Audio119727 activity, AudioItem item) {
            super();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Mirrors onTrackInfo(null), except that pendingTrackItem is cleared before the fields
            // instead of just before the dialog.
            activity.removeDialog(3);
            // As in FileInfoListener, dropping the task reference leaves infoLoadTask null once
            // this path has run.
            activity.infoLoadTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    private static final class LookupFailedRunnable implements Runnable {
        LookupFailedRunnable(Audio119727 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Removes dialog 3 and shows a long toast instead of the info dialog.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        /**
         * Holds only the activity, because no item data is needed for the failure message.
         */
        final Audio119727 activity;
    }
}
