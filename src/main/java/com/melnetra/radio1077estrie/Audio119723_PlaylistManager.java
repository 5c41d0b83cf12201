package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and
 * reports each result by broadcast. The status is also stored in shared preferences so the static
 * helpers can read it from any context. currentPlaylist is static, so it is kept between intents.
 */
public class Audio119723_PlaylistManager extends IntentService {
	
	// Currently loaded playlist.
	private static Playlist currentPlaylist;
	// Loads and saves the playlist.
	private volatile Playlist.PlaylistLoader storage;
	// Expands the playlist.
	private volatile Playlist.PlaylistExpander expander;
	// Tracks the fetching, building and saving of the playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Flag to set, when cancelling the current action.
	private volatile boolean cancelled;
	
	
	//
	// Constructor(s).
	//
	
	public Audio119723_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio119723_PlaylistManager");
	}
	
	
	//
	// Methods accessor(s).
	//
	
	// Returns the currently loaded playlist.
	static Playlist
	getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds, or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	// Loads a playlist from the given file.
	// Returns the playlist, or null if it couldn't be loaded, is too old or the load was cancelled.
	// The max age allows to specify how old the data can be before we get a fresh one.
	private Playlist
	loadPlaylist(
		String filename,
		long maxAgeMillisecs
	) {
		// Every failure path returns null; the stored status tells why.
		Playlist list = null;
		
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage == null)
			return list;
		
		try {
			// The time is taken before the read, so a slow read does not add to the file's age.
			long now_millisecs = System.currentTimeMillis();
			
			this.storage.load(
				this,
				filename
			);
			// A cancelled or failed read returns null and leaves the status as the caller set it,
			// which is LOADING from onHandleIntent.
			if (this.storage.isCancelled() || this.storage.hasFailed())
				return list;
			
			// If we have a time limit on the playlist freshness: Check if we should update it.
			if (maxAgeMillisecs > 0) {
				long age_millisecs = now_millisecs - this.storage.timestamp;
				// A negative age means the timestamp is in the future, and that also counts as
				// stale. Example: with a max age of 86,400,000 ms (24 h), a file written 25 h ago
				// returns null with STALE.
				if (age_millisecs < 0 || age_millisecs > (maxAgeMillisecs)) {
					// The file is too old.
					this.setStatus(PlaylistStatus.STALE);
					return list;
				}
			}
			
			list = this.storage.getPlaylist(this);
			// Also reached when maxAgeMillisecs <= 0, where the age is not checked.
			this.setStatus(PlaylistStatus.FRESH);
			
		} catch (FileNotFoundException e) {
			// Caught before IOException, its superclass; in the reverse order this catch would not
			// compile.
			this.setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			
		}
		
		return list;
	}
	
	// Returns the last status stored by the playlist manager.
	static PlaylistStatus
	getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name and key must match setStatus. valueOf throws
		// IllegalArgumentException if the stored string is no longer a PlaylistStatus constant.
		SharedPreferences settings = wrapper.getSharedPreferences("com.melnetra.radio1077estrie.Audio119723.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	// Sets the playlist as the one currently loaded into the manager.
	static void
	setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Saves the playlist.
	// The filename is the same as the one used to read the playlist.
	// It cannot be empty or null.
	private void
	savePlaylist(
		Playlist playlist,
		String filename
	) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING before storage is
		// touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader, so a later cancel or onDestroy acts on this write rather than on
		// the earlier read.
		this.storage = new Playlist.PlaylistLoader(playlist);
		if (this.storage == null)
			return;
		
		try {
			this.storage.save(
				this,
				filename
			);
			
			this.setStatus(PlaylistStatus.SAVED);
			// Send a broadcast to notify of success.
			Intent broadcast = new Intent();
			broadcast.setAction("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(broadcast);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
			// Fall through and skip the return.
		}
		
		// Only reached when write throws.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	// Sets the current status in the playlist manager.
	// Also updates it on the user settings.
	// The status must be valid.
	private void
	setStatus(PlaylistStatus playlistStatus) {
		// commit writes synchronously, so getStatus already sees the new value when the broadcast
		// that follows is received. A null status throws at name().
		this.status = playlistStatus;
		
		SharedPreferences settings = this.getSharedPreferences("com.melnetra.radio1077estrie.Audio119723.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEdit = settings.edit();
			if (settingsEdit != null) {
				settingsEdit.putString("STATUS", playlistStatus.name());
				settingsEdit.commit();
			}
		}
	}
	
	// Sends a broadcasted signal to the application to inform of an operation failure.
	// The filename is passed when loading or saving, otherwise leave it at null.
	// The playlistId is passed when expanding a playlist, otherwise leave it at null.
	// The status must be set before calling this method.
	private void
	broadcastError(
		String filename,
		String playlistId
	) {
		Intent broadcast = new Intent();
		// Send a broadcast to notify of failure.
		broadcast.setAction("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so setStatus must run first or the previous status is sent.
		broadcast.putExtra(
			"com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null)
			broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcast);
	}
	
	
	//
	// Helpers
	//
	
	// Returns true if the manager is currently expanding a playlist.
	// Otherwise, returns false.
	static boolean
	isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if the manager is currently loading a playlist.
	// Also returns true while expanding the playlist.
	// Otherwise, returns false.
	static boolean
	isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus current = getStatus(activity);
		// EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding return true.
		return ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING));
	}
	
	// Returns true if the manager is currently saving a playlist to disk.
	// Also returns true while expanding the playlist.
	// Otherwise, returns false.
	static boolean
	isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus current = getStatus(activity);
		return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
	}
	
	
	//
	// Service overrides
	//
	
	@Override
	public void
	onCreate() {
		super.onCreate();
	}
	
	// Called when the playlist manager is about to be shut down.
	@Override
	public void
	onDestroy() {
		// Pending or running reads are marked cancelled; a save in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING) {
			// Just to make sure there's no pending operation.
			if (this.storage != null) {
				if ((this.storage.isPending()) || (this.storage.isRunning())) {
					this.storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			// Just to make sure there's no pending operation.
			if ((this.expander.isPending()) || (this.expander.isRunning())) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	//
	// IntentService overrides
	//
	
	@Override
	protected void
	onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
			// Default 86,400,000 ms = 24 h. A value <= 0 disables the age check.
			final long maxAgeMillisecs = intent.getLongExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
			
			// Replaces LOADING so the stored status does not stay at LOADING.
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
			// The load was cancelled.
			if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			// If succesful, the manager keeps it, and broadcasts the new playlist to the application.
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The "playlist loaded" relates to the playlist found in the file.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
					return;
				}
			}
			else {
				// Send a broadcast to notify of failure.
				Intent broadcast = new Intent();
				broadcast.setAction("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
				return;
			}
		}
		else if ("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.action.EXPAND".equals(action)) {
			// Needs a playlist already held through LOAD or setCurrentPlaylist.
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Use the current playlist to get access to the relevant information.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				// Didn't load the original playlist data: Can't expand it.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			// Playlist data.
			final String playlistId = currentPlaylist.id;
			// 4 arrays for the tracks.
			final int filesResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME");
			// Saving needs the flag. An empty filename turns it off; a null filename reaches
			// savePlaylist and ends in ERROR_SAVING.
			final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			Playlist playlist = null;
			// A cancel flagged earlier skips building, so playlist stays null.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, currentPlaylist.id);
				return;
			}
			else {
				Resources appResources = this.getResources();
				if (appResources != null) {
					// Set up a playlist expander with the loaded data.
					this.expander = new Playlist.PlaylistExpander(
						currentPlaylist.id,
						currentPlaylist.title
					);
					if (this.expander != null) {
						String files[] = appResources.getStringArray(filesResId);
						String titles[] = appResources.getStringArray(titlesResId);
						String descriptions[] = appResources.getStringArray(descriptionsResId);
						String trackTypes[] = appResources.getStringArray(trackTypesResId);
						
						// Copied so the expanded playlist keeps the current playlist's metadata.
						this.expander.description = currentPlaylist.description;
						this.expander.imageUrl = currentPlaylist.imageUrl;
						this.expander.artist = currentPlaylist.artist;
						this.expander.album = currentPlaylist.album;
						
						playlist = this.expander.expand(
							files,
							titles,
							descriptions,
							trackTypes
						).getPlaylist();
					}
				}
			}
			
			// The expansion was cancelled.
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			
			// If succesful, the manager keeps it, and broadcasts the new playlist to the application.
			if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the current playlist, so a later SAVE writes the expanded one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.sendBroadcast(broadcast);
				}
				
				// Then, if requested, save the playlist to a file.
				if (saveAfterExpand)
					this.savePlaylist(playlist, filename);
				
				return;
			}
			else {
				// Send a broadcast to notify of failure.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}
		else if ("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.action.SAVE".equals(action)) {
			// Writes whatever playlist is current; a null one ends in ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(
				getCurrentPlaylist(),
				intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME")
			);
			return;
		}
		else if ("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing here.
		}
		
		return;
	}
	
	@Override
	public int
	onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			String action = intent.getAction();
			// onStartCommand runs on the main thread, so CANCEL takes effect while onHandleIntent
			// is still busy; a queued intent would wait its turn.
			if ("com.melnetra.radio1077estrie.Audio119723.PlaylistManager.action.CANCEL".equals(action)) {
				// When cancelling, flag it and stop the service.
				this.cancelled = true;
				
				// Cancel any pending load, save or expansion.
				if (this.storage != null) {
					this.storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
				
			}
		}
		
		// CANCEL is queued as well and reaches onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
