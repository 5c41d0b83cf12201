/*
 * Loads a playlist from a named file, builds a full playlist from string-array resources, and
 * saves a playlist back to a file, announcing each outcome with a broadcast. Work intents reach
 * onHandleIntent in arrival order, but a CANCEL intent is acted on first in onStartCommand: it
 * sets the cancelled flag, marks the active loader and expander cancelled, and stops the service.
 * A loaded or expanded playlist goes into a static field that getCurrentPlaylist returns. EXPAND
 * and SAVE both start from that field, so a LOAD or a setCurrentPlaylist call must come first.
 * Every status change goes through setStatus, and error broadcasts report the status set just
 * before them.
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
 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread. The status is also written
 * to shared preferences, so getStatus works from any component while this service is not running.
 */
public class Audio119889_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.ERROR";

	private static final String SHARED_PREFS_NAME = "com.melnetra.radio1077estrie.Audio119889.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, so it is
	 * volatile. Nothing in this class sets it back to false, so once a cancel arrives, later LOAD
	 * and EXPAND intents handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status set. broadcastError and the not-loaded broadcast read it,
	 * and onDestroy checks it to avoid interrupting a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These hold the loader or expander of the running job so that onStartCommand and onDestroy,
	 * running on the main thread, can reach and cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and callers can read it through
	 * getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public Audio119889_PlaylistManager() {
		super("Audio119889_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the load was not cancelled, did not fail, and the data is young
	 * enough; otherwise it returns null. If the loader reports cancel or failure without throwing,
	 * the status stays at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is read before loading, so time spent loading does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!(storage.isCancelled() || storage.hasFailed())) {
					final long age = now - storage.timestamp;
					// A max age of zero or less turns off the age check. A negative age means the
					// timestamp lies in the future and also counts as stale. Example: with a limit
					// of 86400000 and data written 90000000 ms ago, age exceeds the limit, so the
					// status is STALE and null is returned.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay above
				// the general one or it would never be reached.
				this.setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted name rather than the instance field, so it works with no service
	 * instance. It returns UNKNOWN when nothing has been written yet. valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(SHARED_PREFS_KEY_STATUS))) {
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. A successful save returns early after the SAVED broadcast. An IOException falls
	 * through to the same error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);

					final Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast_intent);

					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set before the preferences write, so broadcasts built afterwards on this
		// thread carry the new status.
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor pref_editor = preferences.edit();
			if (pref_editor != null) {
				pref_editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				pref_editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so a receiver must treat
	 * both as optional.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent error_intent = new Intent();
		error_intent.setAction(BROADCAST_ERROR);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) error_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) error_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		this.sendBroadcast(error_intent);
	}

	/**
	 * This helper and the two below read the persisted status, so any component can ask without
	 * binding to the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish so the file is not cut off. A load is marked
		// cancelled, and an expander is always cancelled if it is pending or running.
		if (this.status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even an invalid request
				// briefly shows as loading.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the one-day default applies. Passing 0 disables the
				// age check in loadPlaylist.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked after the load returns because a cancel arrives from
					// the main thread while loading is under way. Any of the three flags counts.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is stored before the broadcast is sent, so
								// receivers can read it through getCurrentPlaylist().
								currentPlaylist = playlist;

								broadcast_intent.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcast_intent);
							}

						} else {
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast_intent.putExtra(EXTRA_STATUS, status.name());
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast_intent);
						}
					}

				} else {
					// A null or empty filename never reaches loadPlaylist.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Taking a local copy keeps this job on one playlist even if setCurrentPlaylist
				// replaces the field during expansion.
				final Playlist summary_playlist = currentPlaylist;
				if (summary_playlist != null) {
					final String summary_playlist_id = summary_playlist.id;

					// A missing extra gives 0, which is not a valid resource id. getStringArray
					// then throws Resources.NotFoundException, so callers must pass all four ids.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
					final boolean save_after_expanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, summary_playlist_id);
						return;
					} else {
						if (summary_playlist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The expander takes the id and title from the summary playlist.
								// The lines below copy the remaining metadata, so the expanded
								// playlist keeps it.
								expander = new Playlist.PlaylistExpander(summary_playlist.id, summary_playlist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(files_res_id);
									final String[] titles = resources.getStringArray(titles_res_id);
									final String[] descriptions = resources.getStringArray(descriptions_res_id);
									final String[] track_types = resources.getStringArray(track_types_res_id);

									expander.description = summary_playlist.description;
									expander.imageUrl = summary_playlist.imageUrl;
									expander.artist = summary_playlist.artist;
									expander.album = summary_playlist.album;

									// expand is given the four resource arrays in this order, and
									// its result supplies the new playlist through getPlaylist.
									playlist = expander.expand(files, titles, descriptions, track_types).getPlaylist();
								}
							}
						}
					}

					// This is checked after expand returns, since a cancel from onStartCommand or
					// onDestroy can mark the expander during expansion.
					if ((this.expander != null) && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, summary_playlist_id);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								final Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

								// As with LOAD, the field is set before sending, so receivers of
								// the expanded broadcast can read the new playlist.
								currentPlaylist = playlist;

								broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.sendBroadcast(broadcast_intent);
							}

							// Saving follows the EXPANDED broadcast, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (save_after_expanding) {
								this.savePlaylist(playlist, filename);
							}

						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, summary_playlist_id);
						}
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. A null current playlist ends in
				// ERROR_SAVING there.
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread when the intent is delivered, before it joins the worker
		// queue, so a cancel acts at once instead of waiting behind the job it means to stop.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (storage != null) {
				// Marking the loader cancelled makes the isCancelled check in onHandleIntent
				// report CANCELLED_LOADING.
				storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null) expander.cancel();

			// stopSelf asks the system to stop the service, which leads to onDestroy. The intent
			// is still passed to super below, so it is also queued and reaches the empty CANCEL
			// branch if the worker is still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
