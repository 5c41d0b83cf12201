/*
 * An Android IntentService that loads, expands and saves a playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL action intents. Each outcome is reported by a broadcast and by
 * a status name written to private shared preferences, which static helpers such as isExpanding
 * read back from any context. A static current playlist links the steps: LOAD and EXPAND replace
 * it, while EXPAND and SAVE read it, so EXPAND and SAVE need an earlier successful LOAD or
 * setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main thread, where it flags
 * the running loader and expander and stops the service.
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

//-----------------------------
public class Audio119881_PlaylistManager extends IntentService {

	//-----------------------------
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance; getCurrentPlaylist and setCurrentPlaylist share it
	 * with the rest of the process, and SAVE and EXPAND read it as input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the persisted status; broadcastError sends it as the STATUS extra and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//-----------------------------
	public Audio119881_PlaylistManager() {
		super("Audio119881_PlaylistManager");
	}

	//-----------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Load a playlist from a file
	private Playlist loadPlaylist(String filename,
			final long fileSavedMaxAgeInMilliSecs) {

		Playlist playlist = null;

		// Kept in the field so that a CANCEL arriving in onStartCommand, or onDestroy, can flag
		// this loader while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// computed age.
				final long currentTimeMillisecs = System.currentTimeMillis();

				// Open the stream
				playlistLoader.load(this, filename);

				// Load the playlist items
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					//----- Check if too old
					final long loadedAgeMillisecs = currentTimeMillisecs
							- playlistLoader.timestamp;
					// A max age of zero or less disables the age check. A negative age, meaning a
					// save time in the future, counts as stale. With the default 86400000 ms (24
					// hours), a file saved 25 hours ago is STALE and its items are never used.
					if (fileSavedMaxAgeInMilliSecs <= 0
							|| (loadedAgeMillisecs >= 0 && loadedAgeMillisecs <= fileSavedMaxAgeInMilliSecs)) {
						// If the load was cancelled or failed without throwing, this point is
						// never reached, the playlist stays null and the status keeps the LOADING
						// value set by onHandleIntent.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	//-----------------------------
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		// UNKNOWN is returned when no status has been written yet; valueOf expects a constant
		// name, which setStatus is the one writer of.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.melnetra.radio1077estrie.Audio119881.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	//-----------------------------
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	// Save the current playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename falls through to the ERROR_SAVING path
		// at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {

			// SAVING makes onDestroy leave the loader alone, so a save in progress is not
			// cancelled.
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader in the field with one wrapping the playlist to write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Playlist saved
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcast);
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Save it into shared preferences
		SharedPreferences preferences = getSharedPreferences(
				"com.melnetra.radio1077estrie.Audio119881.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers pass the filename for load and save errors and the playlist id for expand errors;
	 * absent values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Error
		Intent broadcast = new Intent();
		broadcast.setAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	//-----------------------------
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it works without a service instance and still reflects
		// the last status after the service stops.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	//-----------------------------
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	//-----------------------------
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//-----------------------------
	@Override
	public void onCreate() {
		super.onCreate();
	}

	//-----------------------------
	@Override
	public void onDestroy() {
		// During a save the loader is not cancelled; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// Ensure all resources are released
			if (playlistLoader != null) {
				if (playlistLoader.isPending()
						|| playlistLoader.isRunning()) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
					|| playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	//-----------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is absent; zero or less turns
				// off the age check.
				final long fileSavedMaxAgeInMillisecs = intent.getLongExtra(
						"com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, fileSavedMaxAgeInMillisecs);
					// A cancellation flag on the service, the loader, or an expander left from an
					// earlier EXPAND in this instance turns any result into CANCELLED_LOADING.
					if (!cancelled
							&& ((playlistLoader == null) || !playlistLoader.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if (playlist == null) {
							// Notify the playlist has not been loaded
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS",
									status.name());
							broadcast.putExtra(
									"com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								// Notify the new playlist has been loaded
								setCurrentPlaylist(playlist);
								// The shared playlist is replaced before broadcasting so receivers
								// calling getCurrentPlaylist get the new one.
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(
										"com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(broadcast);
							}
						}
					} else {
						// Overwrites whatever status loadPlaylist set, including FRESH.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Get the parameters
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {

					// All four string-array resource ids must be supplied; the default of 0 names
					// no resource.
					final int filesResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
					// A missing filename still gives true here when the flag is set, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// Checked before reading resources so that a cancel already received skips the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {

						// Expand the playlist
						Resources resources = getResources();
						if (resources != null) {

							// Stored in the field so that CANCEL can reach it; the source
							// playlist's id, title and the metadata copied below carry over to the
							// expanded playlist.
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {

								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.artist = sourcePlaylist.artist;
								playlistExpander.album = sourcePlaylist.album;
								// The four arrays are passed to expand together, so they are
								// expected to describe the same tracks in the same order.
								playlist = playlistExpander.expand(files,
										titles, descriptions, trackTypes)
										.getPlaylist();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Notify the new playlist has been expanded
							setCurrentPlaylist(playlist);
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcast);
						}

						// Runs on the same worker thread after the broadcast, so PLAYLIST_EXPANDED
						// is sent before PLAYLIST_SAVED, and the status moves on from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
				} else {
					// No current playlist to expand, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else
			if ("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing more to do
			}
		}
	}

	//-----------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still being handled on the worker thread.
		if ((intent != null)
				&& "com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Never reset, so any later LOAD handled by this instance reports CANCELLED_LOADING,
			// and any later EXPAND reports CANCELLED_EXPANDING.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent for onHandleIntent, where a CANCEL intent reaches the
		// empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
