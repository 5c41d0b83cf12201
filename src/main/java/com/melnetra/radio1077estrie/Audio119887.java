/*
 * Adapts the shared list activity to station 119887. Its overrides return this station's string
 * and array resource ids and route playlist access and the loading check to static methods of
 * Audio119887_PlaylistManager. The factory overrides hand out callbacks that hold this activity
 * and, apart from the failure case, one AudioItem. Stream metadata goes to showTrackInfo. File
 * info and the asset fallback rewrite the trackInfo fields, clear infoLoadTask and
 * pendingTrackItem, remove dialog 3 and then show dialog 2. A failed lookup removes dialog 3 and
 * shows a long toast.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

/** Station screen 119887: its playlist, a tapped row played, a track's info. */
public class Audio119887 extends AudioListActivity {
    /**
     * All five resource ids are looked up under names built from 119887, so the class and its R
     * entries must stay in step.
     */
    @Override
    protected int getTitleResId() {
        return R.string.Audio119887_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio119887_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio119887_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio119887_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio119887_track_types;
    }

    /**
     * Must name the same manager as the static calls in the following playlist methods.
     */
    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio119887_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio119887_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Writes go to the manager, so the current playlist is not kept in any field declared here.
     */
    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119887_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio119887_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * Every call creates a separate listener, so a result for an earlier item cannot be mistaken
     * for a later one.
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
     * No item is needed, because the failure path shows a fixed message.
     */
    @Override
    protected Runnable newLookupFailedRunnable() {
        return new LookupFailedRunnable(this);
    }

    /**
     * Static nested class, so it keeps the activity only through the audio field, not through an
     * implicit outer reference.
     */
    private static final class StreamInfoListener implements Downloader.DownloadListener {
        final Audio119887 audio;
        final AudioItem item;

        StreamInfoListener(Audio119887 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata) {
            this.audio.showTrackInfo(item, metadata);
        }

        @Override
        public final void onStatus(String uri, int code) {
            switch (code) {
                // Only codes -3 and -1 record the failing URL in lastBadHtml. All other codes are
                // ignored.
                case -3:
                case -1:
                    // Replaces any earlier URI, so after several matching statuses lastBadHtml
                    // holds the last one.
                    this.audio.lastBadHtml = uri;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike StreamInfoListener, it fills the display fields itself rather than calling
     * showTrackInfo.
     */
    private static final class FileInfoListener implements TrackInfoListener {
        final Audio119887 audio;
        final AudioItem item;

        FileInfoListener(Audio119887 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown with the updated fields.
            this.audio.removeDialog(3);
            // Dropping the task reference before the dialog opens leaves infoLoadTask null once
            // the result is used.
            audio.infoLoadTask = null;
            // The title always comes from the item, even when trackInfo is non-null.
            this.audio.trackInfoTitle = item.title;
            // With no track info, artist, album and year become empty strings rather than keeping
            // values from the previous track.
            if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            // Set before showDialog(2), after the fields are filled.
            this.audio.showingTrackInfo = true;
            audio.pendingTrackItem = null;
            // Last step, so the dialog reads only values set for this item.
            this.audio.showDialog(2);
        }
    }

    /**
     * Gives the same final state as onTrackInfo(null), using only the stored item's title and
     * description.
     */
    private static final class AssetNotOpenedRunnable implements Runnable {
        final Audio119887 audio;
        final AudioItem item;

        AssetNotOpenedRunnable(Audio119887 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(3);
            // Task and pending item are cleared before the fields here, the reverse of
            // FileInfoListener's order, with the same end state.
            audio.infoLoadTask = null;
            audio.pendingTrackItem = null;
            this.audio.trackInfoTitle = item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    private static final class LookupFailedRunnable implements Runnable {
        /**
         * The only state needed, because the toast text does not depend on a track.
         */
        final Audio119887 audio;

        LookupFailedRunnable(Audio119887 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Removes dialog 3 so it does not stay open behind the error toast.
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
