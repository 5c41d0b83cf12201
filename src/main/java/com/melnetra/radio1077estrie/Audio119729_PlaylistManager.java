/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome as a status saved in SharedPreferences plus a broadcast.
 * Loading reads a file through a PlaylistLoader, checks its age against a limit and, on success,
 * stores the result in the static current playlist. Expanding builds a new playlist from the
 * current playlist's metadata and four string-array resources, replaces the current playlist with
 * it and can then save it. Saving writes the current playlist to a named file. Cancel intents are
 * handled on the main thread in onStartCommand, which marks the loader and expander that the
 * worker thread is using as cancelled.
 */
package com.melnetra.radio1077estrie;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uses a helper service to do the heavy IO and CPU work involved with managing
 * Playlists to keep the UI thread free.
 * <p>
 * This IntentService implements logic for loading, saving, and expanding
 * Playlists from any <code>Activity</code> or <code>Service</code> in the
 * application.  It broadcasts notable events so other components can prepare for
 * changes in the status of the current Playlist. Additionally, the status during
 * the last operation is stored in <code>SharedPreferences</code>, so any
 * component should be able to retrieve information regarding the current
 * operation and the overall state of the Playlist manager service.
 * </p>
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio119729_PlaylistManager extends IntentService {
    // Service actions
    private static final String
        ACTION_CANCEL = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.action.CANCEL",
        ACTION_EXPAND = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.action.EXPAND",
        ACTION_SAVE   = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.action.SAVE",
        ACTION_LOAD   = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.action.LOAD";
    // Service parameters
    private static final String
        EXTRA_FILENAME   = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME",
        EXTRA_PLAYLIST_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS = "com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS",
        EXTRA_STATUS = "com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS",
        EXTRA_SAVE_AFTER_EXPANDING = "com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        // Resource IDs
        EXTRA_FILES_RES_ID   = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID  = "com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID  = "com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Broadcast actions
    public static final String
        BROADCAST_ERROR = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.broadcast.ERROR",
        BROADCAST_PLAYLIST_LOADED      = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED  = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_SAVED       = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.broadcast.PLAYLIST_SAVED",
        BROADCAST_PLAYLIST_EXPANDED    = "com.melnetra.radio1077estrie.Audio119729.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // State variables
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read it so that the
     * reason chosen in loadPlaylist or savePlaylist reaches receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current or most recent load or save; volatile because onStartCommand and
     * onDestroy change its state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    /**
     * Expander of the current or most recent expansion, shared with the main thread for the same
     * reason as playlistStore.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by onStartCommand on a cancel intent, and checked by the load and expand paths on
     * the worker thread.
     */
    private volatile boolean cancelled = false;
    
    /**
     * The name passed to super names the worker thread that IntentService creates.
     */
    public Audio119729_PlaylistManager() {
        super("Audio119729_PlaylistManager");
    }

    /**
     * @param context
     * @return The current {@code PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet, for example before any action
        // has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.melnetra.radio1077estrie.Audio119729.PlaylistManager",
                Context.MODE_PRIVATE);
        // valueOf needs the stored text to be a constant name, which holds because setStatus
        // writes only newStatus.name() under this key.
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                       PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Static, so the playlist outlives one service instance and stays readable after IntentService
     * stops itself once its queue is empty.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    
    /**
     * commit() writes synchronously, so callers always set the status before broadcasting; a
     * receiver calling getStatus() then sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preference so that later broadcasts in the same step
        // carry the new status.
        status = newStatus;
        SharedPreferences sp =
            this.getSharedPreferences("com.melnetra.radio1077estrie.Audio119729.PlaylistManager",
                                      Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Error broadcasts always carry the status name, and carry the file name or playlist id
        // only when they are non-null, so receivers must test hasExtra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // broadcast the current status included with the error
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Convenience method for determining whether Playlist manager is expanding a 
     * Playlist.
     * @param context
     * @return true if the Playlist manager service is expanding a Playlist, else 
     * false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so any component can ask
        // without holding a reference to the service.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method for determining whether Playlist manager is loading a 
     * Playlist.
     * @param context
     * @return <code>true</code> if the Playlist manager service is loading a Playlist, 
     * else <code>false</code>. If the Playlist manager service is expanding a Playlist, 
     * returns <code>true</code>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method for determining whether Playlist manager is saving a Playlist.
     * @param context
     * @return <code>true</code> if the Playlist manager service is saving a Playlist, 
     * else <code>false</code>. If the Playlist manager service is expanding a Playlist, 
     * returns <code>true</code>.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Delegates
    @Override public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning())
                playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }
    
    // Runs on the service's worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so no status change or broadcast happens.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; loadPlaylist skips the age check when this value is zero or
                // negative.
                long maxPLFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                 AlarmManager.INTERVAL_DAY);
                // An empty or missing file name fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxPLFileAge);
                    boolean hasPlaylistStore = (playlistStore != null);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // mid-load turns even a loaded playlist into CANCELLED_LOADING.
                    if (cancelled ||
                        (hasPlaylistStore && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = null;
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees it.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else { // no Playlist could be loaded
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader reported failure or
                            // cancellation.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the currently loaded Playlist
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none, and getStringArray then throws Resources.NotFoundException.
                    int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsresid  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test here and is rejected later in
                    // savePlaylist with ERROR_SAVING; an empty name turns saving off.
                    boolean savePlaylistAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that came before expansion started ends the request here with
                    // CANCELLED_EXPANDING, and no expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // The new expander replaces the field before expand runs, so
                            // onStartCommand and onDestroy cancel this expansion and not an
                            // earlier one.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] plPaths  = r.getStringArray(filesresid);
                                String[] plTitles = r.getStringArray(titlesresid);
                                String[] plDescs  = r.getStringArray(descsresid);
                                String[] plTypes  = r.getStringArray(trackTypeResId);
                                // copy config data
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.artist = sourcePlaylist.artist;
                                expander.album = sourcePlaylist.album;
                                playlist = expander.expand(plPaths, plTitles, plDescs, plTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during expand reports
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast,
                        // moving the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (savePlaylistAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist fails with ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    private void savePlaylist(Playlist p, String filename) {
        // Needs both a playlist and a non-empty file name; either missing gives ERROR_SAVING
        // without touching the store.
        if (p == null || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that onDestroy, seeing status SAVING, leaves this write alone.
            playlistStore = new Playlist.PlaylistLoader(p);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                // SAVED is stored before the broadcast goes out.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist p = null;
        // Each load gets a new loader, which replaces the one from any earlier load or save in the
        // field.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before the file is read, so file age is measured from the
                // start of the load.
                long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Returns null and leaves status at LOADING, so the caller decides between
                // cancelled and not-loaded.
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                    return p;
                // Example: with a timestamp 25 hours old and the default maxFileAge of 86,400,000
                // ms, fileAge is 90,000,000, which is over the limit, so the file is STALE. A
                // negative age (a timestamp in the future) is also treated as stale.
                long fileAge = nowMillis - playlistStore.timestamp;
                if (maxFileAge > 0) {
                    if (fileAge < 0 || (fileAge > maxFileAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    }
                }
                // The playlist is built only after the age check passes, and FRESH marks a usable
                // result.
                p = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return p;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return p;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return p;
            }
        }
        return p;
    }
    
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel reaches the operation
        // now running instead of waiting in the queue behind it.
        if (i != null && ACTION_CANCEL.equals(i.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the service to stop after the flags are set.
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(i, flags, startId);
    }

}
