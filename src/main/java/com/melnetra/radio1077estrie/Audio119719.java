/*
 * Station screen whose AudioListActivity hooks point at its own string and array resources and at
 * Audio119719_PlaylistManager. The four factory methods give the base class new callback objects
 * for each track info request. Each nested class holds this activity and, where needed, the
 * AudioItem, and writes straight into the activity's track info fields before it shows dialog 2,
 * or closes dialog 3 with a toast on failure.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

/** Station screen 119719: its playlist, a tapped row played, a track's info. */
public class Audio119719 extends AudioListActivity {
    @Override
    protected int getTitleResId() {
        return R.string.Audio119719_activity_title;
    }

    @Override
    protected int getFilesResId() {
        return R.array.Audio119719_track_files;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.Audio119719_track_titles;
    }

    @Override
    protected int getDescriptionsResId() {
        return R.array.Audio119719_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio119719_track_types;
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio119719_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read through a static method of the manager, so this activity holds no playlist field.
        return Audio119719_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119719_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        // Passes this activity as the context for the manager's check.
        return Audio119719_PlaylistManager.isLoadingOrExpanding(this);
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
     * Callback receiving the stream metadata of the current track.
     */
    private static final class StreamInfoListener implements Downloader.DownloadListener
    {
        final Audio119719 audio;
        final AudioItem item;

        StreamInfoListener(Audio119719 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(StreamMetadata metadata)
        {
            // Hands the metadata together with the item this callback was created for to the display
            // code.
            audio.showTrackInfo(item, metadata);
        }

        @Override
        public final void onStatus(String uri, int code)
        {
            // Only error codes -3 and -1 record the URI in lastBadHtml; every other code is ignored.
            switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = uri;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Listener showing the fetched track info in the track info dialog.
     */
    private static final class FileInfoListener implements TrackInfoListener
    {
        final Audio119719 audio;
        final AudioItem item;

        FileInfoListener(Audio119719 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Runs before any field changes, so dialog 3 closes even when the result is null.
            audio.removeDialog(3);
            // Cleared first so no field from the previous track survives.
            audio.infoLoadTask = null;
            audio.trackInfoTitle = item.title;
            // With no track info, artist, album and year are blanked rather than left from an earlier
            // track.
            if (trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // Always blank here; this listener never fills it.
            audio.trackInfoShoutcast = "";
            // The description always comes from the item, never from the lookup.
            audio.trackInfoDescription = item.description;
            // Each shown track starts scrolled to the top.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            // Cleared now that the lookup has delivered its result.
            audio.pendingTrackItem = null;
            // Shown only after all fields and views are updated.
            audio.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog with only the title and description of the item.
     */
    private static final class AssetNotOpenedRunnable implements Runnable
    {
        final Audio119719 audio;
        final AudioItem item;

        AssetNotOpenedRunnable(Audio119719 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same steps as the listener that receives fetched info, but artist, album, year and
            // Shoutcast fields are always blanked.
            audio.removeDialog(3);
            // Both lookup fields are cleared as in FileInfoListener, because this path also ends
            // the request.
            audio.infoLoadTask = null;
            audio.pendingTrackItem = null;
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and reports that the track info could not be fetched.
     */
    private static final class LookupFailedRunnable implements Runnable
    {
        LookupFailedRunnable(Audio119719 audio) {
            this.audio = audio;
        }

        final Audio119719 audio;

        @Override
        public final void run()
        {
            // Dialog 3 is removed first so it does not stay open behind the toast.
            audio.removeDialog(3);
            // Uses the activity as context; track fields, infoLoadTask and pendingTrackItem stay
            // as they were.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
