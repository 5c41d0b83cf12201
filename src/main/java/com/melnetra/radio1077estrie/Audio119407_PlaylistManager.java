/*
 * Runs playlist LOAD, EXPAND and SAVE requests on an IntentService worker thread and reports each
 * outcome by broadcast. It records the latest PlaylistStatus name in a private shared preferences
 * file, which the static getStatus helpers read from any component. A loaded or expanded playlist
 * is kept in a static field, so EXPAND and SAVE act on whatever LOAD or EXPAND last stored there.
 * CANCEL is intercepted in onStartCommand on the main thread, where it flags the instance and
 * cancels the current loader or expander while onHandleIntent may still be working. onDestroy
 * cancels pending or running work in the same way, but leaves a loader alone while a save is in
 * progress.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a background thread in response to intents from UI components.
 * The current status is kept in a shared preferences file so other classes can query it.
 */
public class Audio119407_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and
     * outlives a single request.
     */
    private static Playlist currentPlaylist = null;     // The currently loaded playlist

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never cleared in this class, so after a CANCEL both the LOAD and EXPAND branches of this
     * instance report cancellation.
     */
    private volatile boolean cancelled;     // Set to TRUE if a request is made to cancel playlist loading

    public Audio119407_PlaylistManager()
    {
        super("Audio119407_PlaylistManager");
    }

    private void setStatus(PlaylistStatus status)
    {
        // Updates the in-memory field first, then persists the name with commit(), which writes
        // synchronously before returning.
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(
                "com.melnetra.radio1077estrie.Audio119407.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the shared ERROR broadcast with whatever status was set last, so callers set the
     * status first. The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist only if loading succeeded, was not cancelled and the file's timestamp
     * is within maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed load that throws nothing leaves the caller's LOADING
     * status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL in onStartCommand or a call to onDestroy can reach
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the moment of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less disables the age check, and a timestamp in the
                    // future (negative diff) counts as stale. Example: with the default 86400000
                    // ms, a file written 25 hours earlier gives diff 90000000, so the status
                    // becomes STALE.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename and sends PLAYLIST_SAVED on success.
     * A null or empty argument, or an IOException, falls through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save's loader and skips cancelling
            // it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                // Broadcast the failed playlist save status below
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * IntentService delivers one intent at a time on its worker thread, so LOAD, EXPAND and SAVE
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(
                        "com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the blocking load returns, because a CANCEL can arrive on the main
                // thread while loading runs; any one of the three signals counts as cancellation.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached for stale, missing, unreadable or silently failed loads; the STATUS
                // extra tells receivers which state was recorded.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist on PLAYLIST_LOADED finds it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND builds on the last loaded or expanded playlist and fails immediately if
                // there is none.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // These four resource ids name string arrays that are read and passed in this
                // order to expand.
                int filesResId = intent.getIntExtra(
                        "com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
                // A save follows expansion only if the extra requests it and the filename is not
                // empty. A null filename still passes this test and then ends in ERROR_SAVING
                // inside savePlaylist.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(
                                "com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so a CANCEL on the main thread can
                        // call cancel() on it partway through.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            // Carries the source playlist's metadata over to the expansion; the id
                            // and title go through the constructor instead.
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.artist = sourcePlaylist.artist;
                            playlistExpander.album = sourcePlaylist.album;
                            playlist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancellation takes precedence over a result, so a playlist from a cancelled
                // expander is dropped and currentPlaylist keeps the source.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later SAVE writes the
                        // expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // The save runs after PLAYLIST_EXPANDED is sent, and its own status overwrites
                    // EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; savePlaylist sets SAVING again and handles a
                // null playlist or filename itself.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before super queues it, so a CANCEL can
        // reach work that onHandleIntent is still doing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel any in-progress loads
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field directly.
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still handed to super below, and onHandleIntent treats it
                // as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any loading in progress unless a playlist is being saved, and any expanding in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Static accessor to the current playlist.
     *
     * @return The currently loaded playlist or null if no playlist has been loaded
     */
    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist object.
     */
    /*package*/ static void setCurrentPlaylist(Playlist p) {
        // Lets other classes replace the playlist that EXPAND and SAVE act on.
        currentPlaylist = p;
    }

    /**
     * Static accessor to the current status, read from the shared preferences file.
     */
    /*package*/ static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status has been written yet, for example before the service
        // handles its first request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                "com.melnetra.radio1077estrie.Audio119407.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; setStatus only ever writes enum names.
                status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Obtains the current playlist status from the shared preferences file.
     *
     * @return true if the current playlist (if any) is being expanded right now.
     */
    /*package*/ static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the in-memory field, so it reflects the last
        // write by any service instance.
        return Audio119407_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Obtains the current playlist status from the shared preferences file.
     *
     * @return true if the current playlist (if any) is being loaded or expanded right now.
     */
    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = Audio119407_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Obtains the current playlist status from the shared preferences file.
     *
     * @return true if the current playlist (if any) is being saved or expanded right now.
     */
    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = Audio119407_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
