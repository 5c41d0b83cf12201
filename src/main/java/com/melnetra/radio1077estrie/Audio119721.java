package com.melnetra.radio1077estrie;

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
        return Audio119721_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119721_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio119721_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Downloader.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio119721$16(this, item);
    }

    @Override
    protected TrackInfoListener newFileInfoListener(AudioItem item) {
        return new Audio119721$17(this, item);
    }

    @Override
    protected Runnable newAssetNotOpenedRunnable(AudioItem item) {
        return new Audio119721$18(this, item);
    }

    @Override
    protected Runnable newLookupFailedRunnable() {
        return new Audio119721$19(this);
    }
}
