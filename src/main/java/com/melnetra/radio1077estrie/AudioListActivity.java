/*
 * Runs a playlist screen that draws on three sources. The playlist manager service loads the saved
 * playlist or builds it from resource arrays and reports back by broadcast. The bound AudioService
 * plays the row the user taps. The track-info lookup starts from the context menu, waits in
 * progress dialog 3 and ends in info dialog 2. The trackInfo fields pass each lookup's result to
 * onPrepareDialog, which renders dialog 2 from them. A tap made before the service is bound is
 * remembered and played once it connects.
 */
package com.melnetra.radio1077estrie;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * A station screen that shows its playlist, plays a tapped row and shows a track's info. The
 * playlist is loaded, or expanded when it cannot be loaded, by the screen's own playlist manager;
 * the track info is looked up through the screen's own callbacks.
 */
public abstract class AudioListActivity extends AndromoActivity
        implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * %s takes the subclass's simple name, so each screen gets its own names, such as
     * "com.melnetra.radio1077estrie.Audio120252.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private static final String MANAGER = "com.melnetra.radio1077estrie.%s.PlaylistManager.";
    private static final String EXTRA = "com.melnetra.radio1077estrie.PlaylistManager.extra.";

    /**
     * startTrackInfoLookup compares stream uris with this, and a match skips fetching statistics.
     */
    volatile String lastBadHtml;
    /**
     * The lookup currently running, if any; onDestroy and cancelling dialog 3 cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * The item chosen from the context menu; preparing dialog 3 starts the lookup for it.
     */
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    /**
     * These fields are what dialog 2 shows; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the showing of dialog 2 until it is closed with OK or cancelled.
     */
    boolean showingTrackInfo;

    /**
     * Either the manager's playlist or, when the service already holds an equal one, the service's
     * own object.
     */
    Playlist playlist;
    AudioService audioService;
    private final Handler uiHandler = new Handler();
    private RecyclerView playlistRecycler;
    private View trackInfoView;
    /**
     * -1 means no tap is waiting for the service.
     */
    private int pendingPlayIndex = -1;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's reference and then called directly.
            audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            if (pendingPlayIndex >= 0) {
                // A row tapped before binding finished is played now.
                playTrackAt(pendingPlayIndex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later taps are held in pendingPlayIndex again until the service reconnects.
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(managerString("broadcast.PLAYLIST_NOT_LOADED"))) {
                // When the manager could not load the saved playlist, the screen builds it from
                // the resource arrays instead.
                expandPlaylist();
            } else if (action.equals(managerString("broadcast.PLAYLIST_LOADED"))
                    || action.equals(managerString("broadcast.PLAYLIST_EXPANDED"))) {
                // The playlist is read from the manager, not from the intent.
                Playlist managed = getManagerPlaylist();
                if (managed != null) {
                    showPlaylist(managed);
                }
            } else if (playlistRecycler.getAdapter() != null) {
                // Any other registered action, such as STATE_CHANGED, only redraws the rows.
                playlistRecycler.getAdapter().notifyDataSetChanged();
            }
        }
    };

    // ---- the parts each screen gives: its title, arrays, playlist manager and callbacks ----

    protected abstract int getTitleResId();

    protected abstract int getFilesResId();

    protected abstract int getTitlesResId();

    protected abstract int getDescriptionsResId();

    protected abstract int getTrackTypesResId();

    protected abstract Class<?> getPlaylistManagerClass();

    protected abstract Playlist getManagerPlaylist();

    protected abstract void setManagerPlaylist(Playlist playlist);

    protected abstract boolean isManagerLoadingOrExpanding();

    protected abstract Downloader.DownloadListener newStreamInfoListener(AudioItem item);

    protected abstract TrackInfoListener newFileInfoListener(AudioItem item);

    protected abstract Runnable newAssetNotOpenedRunnable(AudioItem item);

    protected abstract Runnable newLookupFailedRunnable();

    private String managerString(String suffix) {
        // For Audio120252 with "action.LOAD", this gives
        // "com.melnetra.radio1077estrie.Audio120252.PlaylistManager.action.LOAD".
        return String.format(MANAGER, getClass().getSimpleName()) + suffix;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return new ThemeHelper().isReachable(this, ThemeHelper.MATERIAL);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleResId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleResId());
        // The recycler must be set before the receiver is registered, because onReceive uses it.
        playlistRecycler = findViewById(R.id.recycler);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(this));
        registerForContextMenu(playlistRecycler);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        // The filter takes STATE_CHANGED plus this screen's three manager broadcasts.
        IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(managerString("broadcast." + broadcast));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE creates the service if needed; playback waits for onServiceConnected.
        bindService(new Intent("com.melnetra.radio1077estrie.audio.action.START", null, this, AudioService.class),
                audioServiceConnection, BIND_AUTO_CREATE);
        // A playlist the manager already holds is shown at once, while an empty one counts as
        // none.
        if (getManagerPlaylist() != null && getManagerPlaylist().size() > 0) {
            showPlaylist(getManagerPlaylist());
        } else if (!isManagerLoadingOrExpanding()) {
            // LOAD names this screen's saved file, such as "Audio120252_playlist.json"; the answer
            // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            startService(new Intent(managerString("action.LOAD"), null, getApplicationContext(), getPlaylistManagerClass())
                    .putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json"));
        }
    }

    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            // A lookup that is still running is cancelled before the screen is destroyed.
            infoLoadTask.cancel(true);
        }
        // These undo onCreate's registerReceiver and bindService.
        unregisterReceiver(receiver);
        unbindService(audioServiceConnection);
        super.onDestroy();
    }

    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = getClass().getSimpleName() + "/playlist";
        expander.ownerClassName = getClass().getName();
        // The expander's playlist is set on the manager before EXPAND starts.
        setManagerPlaylist(expander.build());
        // The saved file named here is the same one that onCreate's LOAD reads, and
        // SAVE_AFTER_EXPANDING is set to true with it.
        startService(new Intent(managerString("action.EXPAND"), null, getApplicationContext(), getPlaylistManagerClass())
                .putExtra(EXTRA + "FILES_RES_ID", getFilesResId())
                .putExtra(EXTRA + "TITLES_RES_ID", getTitlesResId())
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", getDescriptionsResId())
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", getTrackTypesResId())
                .putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist shown) {
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        // When the service already holds an equal playlist, its object is used, so the screen and
        // the player work on the same object.
        playlist = shown.isSameAs(servicePlaylist) ? servicePlaylist : shown;
        // The adapter is created only once; later playlists replace its data.
        if (playlistRecycler.getAdapter() == null) {
            playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row));
        } else {
            ((PlaylistAdapter) playlistRecycler.getAdapter()).setPlaylist(playlist);
        }
    }

    /** Plays the row through the audio service, once the service is bound. */
    private void playTrackAt(int index) {
        if (audioService == null) {
            // Only the latest tap is kept while the service binds.
            pendingPlayIndex = index;
            return;
        }
        pendingPlayIndex = -1;
        // The index is set on the playlist before the playlist is handed to the service.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoplay(false);
        // The play action comes from the service, and the row index travels as the TRACK_INDEX
        // extra.
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", index));
    }

    @Override
    public void onTrackClick(int index) {
        // Taps made before a playlist is shown, or on an index that is out of range, are ignored.
        if (playlist != null && playlist.isValidIndex(index)) {
            playTrackAt(index);
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this entry and the item id carries the row index;
            // onContextItemSelected reads both.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            // With no item at that row, only a header is shown and no entry is added.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Choices from other groups go to the base class.
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        // This may be null, and the lookup then reports failure.
        pendingTrackItem = playlist == null ? null : playlist.getItem(menuItem.getItemId());
        // Preparing dialog 3 starts the lookup for pendingTrackItem.
        showDialog(3);
        return true;
    }

    /** Shows the item in dialog 2 with the stream's statistics, unless there are none. */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // These are cleared on the calling thread, before the post to the UI thread.
        infoLoadTask = null;
        pendingTrackItem = null;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // StreamMetadata.empty() is compared by reference and means there are no
                // statistics, as for a uri in lastBadHtml; dialog 2 then shows only the title and
                // the description.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // With a song title, the text becomes the item title, a blank line and
                        // then the song, as in "Radio", blank line, "Song".
                        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                    }
                    // A status of 0 reads as offline and any other value as online; the listener
                    // counts, peak, maximum and bitrate follow, one per line.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                    metadata.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Streams have no tags, so these fields are cleared to hide their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept in a field because onCreateDialog runs only once per dialog until
            // removeDialog, while onPrepareDialog fills the view on every show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both ways of closing the dialog clear this flag.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait also cancels the lookup and removes the dialog, so the
                    // next choice creates and prepares a new one.
                    if (infoLoadTask != null) {
                        infoLoadTask.cancel(true);
                    }
                    infoLoadTask = null;
                    pendingTrackItem = null;
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
            // Each section's heading, line and text are hidden together when its text is empty.
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Scrolls to the stored offset, which every path into dialog 2 sets to 0.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == 3) {
            // The lookup starts here, each time dialog 3 is shown.
            startTrackInfoLookup(pendingTrackItem);
        }
    }

    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Statistics for a stream, tags for an asset or a remote file. */
    private void startTrackInfoLookup(AudioItem item) {
        if (item == null) {
            // The failure is posted rather than run at once, so dialog 3 is removed only after its
            // preparation has finished.
            uiHandler.post(newLookupFailedRunnable());
        } else if (item.type.isStream()) {
            // A null uri, or one that last answered with error code -3 or -1, is not fetched; the
            // stream is shown without statistics.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                Downloader task = new Downloader(newStreamInfoListener(item));
                infoLoadTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, StreamMetadata.empty());
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(newFileInfoListener(item));
            infoLoadTask = task;
            try {
                // Assets are opened relative to the playlist's folder when it has one, so folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                task.execute(descriptor);
            } catch (IOException e) {
                // An asset that cannot be opened still shows dialog 2, with the playlist's title
                // and description.
                uiHandler.post(newAssetNotOpenedRunnable(item));
            }
        } else {
            // Any item that is neither a stream nor an asset is read remotely by its uri.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(newFileInfoListener(item));
            infoLoadTask = task;
            task.execute(item.uri);
        }
    }
}
