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
 * {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread. WOULD BE USED FOR LOADING, SAVING, AND 
 * EXPANDING PLAYLIST
 * 
 */
public class Audio120252_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance while the process lives. LOAD and EXPAND
	 * replace it; EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The field copy serves broadcastError; setStatus also persists it so getStatus works without
	 * a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio120252_PlaylistManager() {
		super("Audio120252_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * RETURNS: - If load successful - PlaylistManager.status =
	 * PlaylistStatus.FRESH - return Playlist object - If not found -
	 * PlaylistManager.status = PlaylistStatus::NOT_FOUND - return null - If
	 * reading failed - PlaylistManager.status = PlaylistStatus::ERROR_LOADING -
	 * return null - If cached list is stale - PlaylistManager.status =
	 * PlaylistStatus::STALE - return null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long ageMillis;
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// When storage is cancelled or has failed after load, nothing is read and null comes
				// back with the status left as the caller set it.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					ageMillis = currentTime - playlistStorage.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative age,
					// meaning the file is newer than now, counts as stale. Example: the default
					// 86400000 (24 h) marks a 25 h old file STALE, and its playlist is not used.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE); // don't use, too old
					} else {
						playlist = playlistStorage.getPlaylist(this);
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
	 * Returns UNKNOWN when no status was ever stored. The preferences name and key must match
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.melnetra.radio1077estrie.Audio120252.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio120252_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(Playlist plt, String filename) {
		if (plt != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(plt);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.melnetra.radio1077estrie.Audio120252.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading and as saving, since an expansion may save afterwards.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Storage is cancelled unless a save is in progress. Any running expansion is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// if we're currently saving, let it finish
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		// now cancel any expansion that was running
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(
						"com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist plt = loadPlaylist(filename, maxAgeMillis);
					// Any of these cancellation signals wins over a successfully read playlist,
					// which is then dropped.
					if (cancelled
							|| (playlistStorage != null && playlistStorage.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (plt != null) {
						if (plt != null) {
							Intent cbIntent = new Intent();
							cbIntent.setAction("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.broadcast.PLAYLIST_LOADED");
							cbIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Publish before broadcasting so receivers calling getCurrentPlaylist
							// see the new list. The status stays FRESH, as set by loadPlaylist.
							loadedPlaylist = plt;
							cbIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(cbIntent);
						}
					} else {
						// The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
						Intent cbIntent = new Intent();
						cbIntent.setAction("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						cbIntent.addCategory(Intent.CATEGORY_DEFAULT);
						cbIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", status.name());
						cbIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(cbIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist already put in place by LOAD, an earlier
				// EXPAND, or setCurrentPlaylist.
				Playlist plt = loadedPlaylist;

				if (plt != null) {
					// The id is kept here for the error broadcasts below.
					String playlistId = plt.id;
					Playlist expandedPlaylist = null;

					// A missing resource id defaults to 0.
					final int filesResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set to true and a filename that is not empty;
					// savePlaylist reports ERROR_SAVING for a null name.
					final boolean saveAfterExpanding = (!"".equals(saveFilename)
														&& intent.getBooleanExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Resources resources = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plt.id);
						return;
					} else if (plt != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(plt.id, plt.title);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

							playlistExpander.description = plt.description;
							playlistExpander.imageUrl = plt.imageUrl;
							playlistExpander.artist = plt.artist;
							playlistExpander.album = plt.album;
							expandedPlaylist = playlistExpander.expand(
									files, titles, descriptions, trackTypeStrings).getPlaylist();
						}
					}

					// notify anyone who is interested that expansion is complete
					// (cancelled or not just one kind of complete)
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent cbIntent = new Intent();
							cbIntent.setAction("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							cbIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replace the loaded playlist before broadcasting and saving, so a
							// later SAVE writes the expanded one.
							loadedPlaylist = expandedPlaylist;
							cbIntent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(cbIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.action.SAVE".equals(action)) {
				// A null loadedPlaylist or filename ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist plt = null;
				plt = loadedPlaylist;
				String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
				savePlaylist(plt, filename);
			} else if ("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel here
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running on the worker. The cancelled flag is never reset, so
			// every later LOAD or EXPAND on this instance reports cancelled.
			if ("com.melnetra.radio1077estrie.Audio120252.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent; a CANCEL then reaches onHandleIntent and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
