/*
 * Runs playlist loading, expansion and saving as queued background jobs, each started by an Intent
 * action and answered by a broadcast. onHandleIntent dispatches on the action. LOAD reads a file
 * through a loader and stores the result in the static current playlist; EXPAND builds a fuller
 * playlist from four string-array resources named in extras and can then save it; SAVE writes the
 * current playlist. Each step records its progress in the status field and in shared preferences,
 * so the static helpers can read it through any context. CANCEL is handled in onStartCommand by
 * setting flags that the running job checks afterwards.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service en arrière-plan qui charge, développe et sauvegarde les playlists.
 * 
 * @see IntentService
 *
 */
public class Audio256291_PlaylistManager extends IntentService {

	/**
	 * Prefix for the actions and broadcasts, and also the name of the shared preferences file that
	 * holds the status.
	 */
	private static final String PACKAGE_NAME = "com.melnetra.radio1077estrie.Audio256291.PlaylistManager";
	// Les extras utilisent un préfixe différent de celui des actions et des broadcasts.
	private static final String EXTRA_PREFIX = "com.melnetra.radio1077estrie.PlaylistManager";
	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME+ ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS =  EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * 24 hours (24 × 3,600,000 ms), used when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = 86400000L;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
	 * change it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last value written by setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE work on whatever an earlier
	 * LOAD or EXPAND stored here.
	 */
	static private Playlist currentPlaylist = null;
	/**
	 * Once set, nothing shown resets it for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructeur de la classe.
	 */
	public Audio256291_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio256291_PlaylistManager");
	}

	/**
	 * Retourne la playlist courante (chargée ou développée).
	 */
	@Nullable
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE jobs read.
	 */
	static void setCurrentPlaylist(@Nullable Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because intents reach onHandleIntent one at
		// a time, after the running job ends. The CANCEL intent is still passed to super
		// afterwards, and onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is cancelled by writing its state directly; the expander has a cancel
				// method.
				playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Lit dans les préférences partagées le statut actuel du service de gestion des playlists.
	 * @param contexte   Le {@link ContextWrapper} appelant
	 * @return  Le statut enregistré, ou {@link PlaylistStatus#UNKNOWN} s'il n'y en a pas.
	 */
	@NonNull
	static PlaylistStatus getStatus(@NonNull ContextWrapper contexte) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contexte.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// If the key is missing, UNKNOWN is kept. valueOf throws IllegalArgumentException if
			// the stored text is not a constant name.
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				newStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return newStatus;
	}
	
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		Intent resultIntent;
		boolean notCancelled;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAgeMilliseconds;
				// LOADING is stored before the filename is checked, so a missing name goes from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or below turns off the age check in loadPlaylist.
				maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECONDS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist thisPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// The loader's and expander's own flags are checked as well as the service
					// flag, since a cancel may reach either of them after the load has begun.
					notCancelled = (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()));
					if (notCancelled) {
						// A null result leaves the status that loadPlaylist set, such as STALE or
						// NOT_FOUND, and the broadcast sends it. If the loader failed or was
						// cancelled, LOADING remains.
						if (thisPlaylist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success; the status stays
							// FRESH as set by loadPlaylist.
							currentPlaylist = thisPlaylist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						} else {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already loaded; with none, it ends as ERROR_EXPANDING
				// with no id in the broadcast.
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistID;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				Resources resources;
				boolean saveAfter;
				String saveFilename;
				Playlist expandedPlaylist;
				if (unexpandedPlaylist != null) {
					playlistID = unexpandedPlaylist.id;
					// Missing resource-id extras default to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still lets saveAfter be true;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfter = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// The status was already EXPANDING; the early return replaces it with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							resources = this.getResources();
							if (resources != null) {
								// Stored in the field, replacing any earlier expander, so
								// onStartCommand and onDestroy cancel this one.
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes  = resources.getStringArray(trackTypesResId);
									// Metadata is copied over from the loaded playlist, since the
									// expander starts from only its id and title.
									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
									playlistExpander.artist = unexpandedPlaylist.artist;
									playlistExpander.album = unexpandedPlaylist.album;
									expandedPlaylist = playlistExpander.expand(
											files,
											titles,
											descriptions,
											trackTypes
									).getPlaylist();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// The builder's own flag is checked, because a cancel can arrive while
					// expand() is running, after the check of cancelled above.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							// The status passes EXPANDED, then, when saving is asked for, SAVING
							// and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(resultIntent);
							}
							if (saveAfter) {
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING through savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Rien à faire : l'annulation est traitée dans onStartCommand()
			}
		}
	}
	
	/**
	 * Reads the persisted status, so the answer reflects the last value written, even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(@NonNull ContextWrapper contexte) {
		PlaylistStatus status = getStatus(contexte);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Checks if the playlist is currently being expanded.
	 * @return true if it is.
	 */
	static boolean isExpanding(@NonNull ContextWrapper contexte) {
		return (getStatus(contexte) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(@NonNull ContextWrapper contexte) {
		PlaylistStatus status = getStatus(contexte);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	private void setStatus(@NonNull PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes before it returns, so the static getters see the new value at once;
		// setStatus runs on the worker thread.
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	@Nullable
	private Playlist loadPlaylist(@NonNull String filename, long maxAgeMilliseconds) {
		Playlist newPlaylist = null;
		long dataAge, now;
		// A new loader each time, held in the field so a cancel can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						dataAge = now - playlistLoader.timestamp;
						// Example: a timestamp 25 h before now gives 90,000,000 ms, which is over
						// 86,400,000, so STALE. A negative age, meaning a timestamp in the future,
						// is also treated as stale.
						if ((maxAgeMilliseconds > 0) && ((dataAge < 0) || (dataAge > maxAgeMilliseconds))) {
							// Nous avons un fichier de playlist, mais qui est trop vieux.
							setStatus(PlaylistStatus.STALE);
						} else {
							newPlaylist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException exception) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(@Nullable Playlist thisPlaylist, @Nullable String filename) {
		Intent resultIntent;
		// A null playlist, a null or empty filename, and a failed write all fall through to the
		// same ERROR_SAVING report.
		if ((thisPlaylist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field; the SAVING status makes onDestroy leave this loader uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(thisPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(resultIntent);
				// Returning here skips the error report below.
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
		Intent resultIntent;
		resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is at the time of the call, so callers set the status first.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(resultIntent);
	}
	
	@Override
	public void onDestroy() {
		// A loader is cancelled only if it is pending or running and the service is not saving.
		if ((status != PlaylistStatus.SAVING)
		&& (playlistLoader != null) 
		&& ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
