/*
 * Loads, expands and saves a playlist in the background in response to LOAD, EXPAND, SAVE and
 * CANCEL intents, and reports results through broadcasts. The playlist produced by a LOAD or
 * EXPAND is kept in a static field, so EXPAND and SAVE work on whatever an earlier request left
 * there. Progress is recorded as a PlaylistStatus both in an instance field and in private
 * SharedPreferences, which lets the static helpers report it from any context. CANCEL is handled
 * at once in onStartCommand on the main thread, setting flags and cancelling the loader or
 * expander that the worker in onHandleIntent checks.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119886_PlaylistManager extends IntentService {

	// Holds the current playlist for the activities to access
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND intents handled by
	 * this same instance end as cancelled.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string is always written by
	 * setStatus with name(), so valueOf gets back a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.melnetra.radio1077estrie.Audio119886.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS"))
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough. If the loader reports cancelled or failed without throwing, the status is left as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long freshnessMillis) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = now - fileLoader.timestamp;
					// A freshnessMillis of zero or less turns off the age check. Example: with a
					// one-day limit (86400000) and a file stamped two hours earlier, age is
					// 7200000, so the file is FRESH. A stamp in the future gives a negative age,
					// which counts as STALE.
					if (freshnessMillis <= 0 || (age >= 0 && age <= freshnessMillis)) {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name is rejected with ERROR_SAVING and an ERROR
	 * broadcast. On success, PLAYLIST_SAVED is broadcast with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand can reach it. onDestroy leaves it alone while
			// the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * The field is updated first because broadcastError reads it. commit() writes synchronously,
	 * so a getStatus call made after this returns sees the new value. That is acceptable here
	 * because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences("com.melnetra.radio1077estrie.Audio119886.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers must call setStatus before this.
	 */
	private void broadcastError(String tentativeFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", status.name());
		if (tentativeFileName != null)
			intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", tentativeFileName);
		if (playlistId != null)
			intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	public Audio119886_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio119886_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is not cancelled, so a file is not left half-written.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day in milliseconds.
				final long freshnessMillis = intent.getLongExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist = loadPlaylist(fileName, freshnessMillis);
					// Cancellation is checked after the load and takes priority over any result.
					// The expander check can only see an expander left by an earlier EXPAND in
					// this instance.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Announce the loaded playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// One of NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// EXPAND needs a playlist from an earlier LOAD or EXPAND. Without one it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist basePlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// Each id is passed to getStringArray, which throws
					// Resources.NotFoundException for an id that is not a string-array resource,
					// such as the default 0.
					final int filesResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
					// A null name still passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = (!"".equals(fileName) ?
							intent.getBooleanExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false);
					// Checked before expansion so the work is skipped if a CANCEL has already
					// arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so CANCEL and onDestroy can stop it. The base
							// playlist's metadata is copied onto it before expanding.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descrResId);
								final String[] types = r.getStringArray(typesResId);
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.artist = basePlaylist.artist;
								expander.album = basePlaylist.album;
								newPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
							}
						}
					}

					// Cancellation that arrives during expand overrides any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// When saveAfter is set, the status then moves on from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// Announce the expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Then save, if requested
						if (saveAfter)
							savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.SAVE".equals(action)) {
				// Set before validation, so isSavingOrExpanding is briefly true even when the name is
				// rejected.
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared static playlist. If no LOAD or EXPAND has produced one yet, the
				// result is ERROR_SAVING.
				final String fileName = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}
}
