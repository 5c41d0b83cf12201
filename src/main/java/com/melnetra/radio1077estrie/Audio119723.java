package com.melnetra.radio1077estrie;

/** Station screen 119723: its playlist, a tapped row played, a track's info. */
public class Audio119723 extends AudioListActivity {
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

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio119723_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio119723_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio119723_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio119723_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected Downloader.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Audio119723$16(this, item);
    }

    @Override
    protected TrackInfoListener newFileInfoListener(AudioItem item) {
        return new Audio119723$17(this, item);
    }

    @Override
    protected Runnable newAssetNotOpenedRunnable(AudioItem item) {
        return new Audio119723$18(this, item);
    }

    @Override
    protected Runnable newLookupFailedRunnable() {
        return new Audio119723$19(this);
    }
}
