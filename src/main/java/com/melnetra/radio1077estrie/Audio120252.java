package com.melnetra.radio1077estrie;

/** Station screen 120252: its playlist, a tapped row played, a track's info. */
public class Audio120252 extends AudioListActivity {
    @Override
    protected int getTitleResId() {
        return R.string.Audio120252_activity_title;
    }

    @Override
    protected int getFilesResId() {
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
        return Audio120252_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio120252_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio120252_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio120252_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Downloader.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio120252$16(this, item);
    }

    @Override
    protected TrackInfoListener newFileInfoListener(AudioItem item) {
        return new Audio120252$17(this, item);
    }

    @Override
    protected Runnable newAssetNotOpenedRunnable(AudioItem item) {
        return new Audio120252$18(this, item);
    }

    @Override
    protected Runnable newLookupFailedRunnable() {
        return new Audio120252$19(this);
    }
}
