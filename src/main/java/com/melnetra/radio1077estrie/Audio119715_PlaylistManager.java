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
 * An {@link IntentService} subclass for handling various asynchronous tasks related to managing
 * Audio119715 playlists.
 * <p>
 * Use the Intent action to choose what will be performed.
 */
public class Audio119715_PlaylistManager extends IntentService {

	//
	// Static fields
	//
	
	/**
	 * The playlist that is currently loaded. 
	 */
	private static Playlist currentPlaylist = null;

    /**
     * Preference namespace in which the status of the service is stored.
     */
    static final String PREFS_SHARED =
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager";

	/**
	 * The loading or saving task.
	 */
    private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * The expander task.
	 */
    private volatile Playlist.PlaylistExpander expander = null;
    
	/**
	 * The status of this service's current task (or idle).
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set to true once a cancel request was received.
     */
    private volatile boolean cancelled = false;

	//
    // Static methods
    //

    /**
     * Returns the currently loaded playlist.
     * @return the currently loaded {@link Playlist playlist} (or null if none or unknown).
     */
    static Playlist getCurrentPlaylist () {
    	// Static, so the loaded playlist is shared by every instance of this service and outlives
    	// a destroyed instance for as long as the process lives.
    	return currentPlaylist;
    }

	/**
	 * Performs the playlist loading task in a manner that can be cancelled, in which case the load
	 * attempt stops and returns null.
	 * @param filename name of the file to load.
	 * @param thePeriod files older than this period will be treated as
	 * {@link PlaylistStatus#STALE stale}.
	 * @return the loaded playlist.
	 */
    private Playlist loadPlaylist (String filename, long thePeriod) {
    	Playlist result = null;
        // Stored in the field rather than a local so onStartCommand() and onDestroy() can mark it
        // cancelled from another thread while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	    	try {
		    	// Captured before opening, so the age is measured against when the load started,
		    	// not when the open finished.
		    	long currentTime = System.currentTimeMillis();
		    	loader.load(this, filename);
	    		// If the loader was cancelled or failed after load(), nothing is read and the
	    		// result stays null.
	    		if (! loader.isCancelled() && ! loader.hasFailed()) {
			    	// Example: with the default period 86400000 (one day) and a file stamped 25
			    	// hours ago, timeDiff is 90000000, which exceeds the period, so the file is
			    	// stale. A zero or negative period disables this check; a timestamp in the
			    	// future (negative timeDiff) also counts as stale.
			    	long timeDiff = currentTime - loader.timestamp;
			    	// Does the latest file appear "stale"?			    	
				    if ((thePeriod > 0) &&
				    	((timeDiff < 0) || (timeDiff > thePeriod))) {
			    		// A stale file's playlist is not used, so the method returns null and the
			    		// caller reports STALE in its not-loaded broadcast.
			    		setStatus(PlaylistStatus.STALE);
			    	} else {
			    		// No exception thrown: we can load whatever we found!
			    		result = loader.getPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    	} // END else (stale...)
	    		} // END if
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// or it would be reported as ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	} // END try/catch
        } // END if
    	return result;
    }

    /**
     * Reads a playlist's last known status from shared preferences. 
     */
    static PlaylistStatus getStatus (ContextWrapper wrapper) {
    	// The status is persisted so other components can query it without binding to the service.
    	// Enum.valueOf() throws if the stored name is no longer a PlaylistStatus constant, so
    	// renaming a constant breaks older stored values.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_SHARED, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS")) {
    		result = Enum.valueOf(
    				PlaylistStatus.class,
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	} // END if
    	return result;
    }

    /**
     * Sets the specified playlist to {@link Audio119715_PlaylistManager#getCurrentPlaylist()
     * be the current one}.
     * @param playlist the playlist to set.
     */
    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;    	
    }

    /**
     * Saves the specified playlist as {@code theFilename} in data storage.
     * @param playlist a playlist to be saved.
     * @param theFilename name of the file to save.
     */
	private void savePlaylist (Playlist playlist, String theFilename) {
    	// A null or empty filename, or a null playlist, skips the write and falls through to
    	// ERROR_SAVING with an error broadcast.
    	if ((playlist != null) &&
    		(theFilename != null) && ! "".equals(theFilename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		} // END if
	    	try {
	    		loader.save(this, theFilename);
            	// Status is set to SAVED before the broadcast so receivers that call getStatus()
            	// already see the final state.
            	setStatus(PlaylistStatus.SAVED);
    			// Broadcast saved successfully!
    			Intent intent = new Intent();
    			intent.setAction(Audio119715_PlaylistManager.ACTION_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(Audio119715_PlaylistManager.EXTRA_FILENAME, theFilename);            		            			
    			sendBroadcast(intent);            				                	
		    	// Returning here skips the error status and broadcast below, which are reached
		    	// only on invalid arguments or an IOException.
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			} // END try/catch
    	} // END if
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast not saved error!
		this.broadcastError(theFilename, null);            		            			
    }
    
    /**
     * Keeps the volatile field and the shared preferences in step. commit() writes synchronously,
     * so once this returns getStatus() in another component sees the new value.
     */
    private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_SHARED, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			} // END if
		} // END if
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus() first. Filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError (String filename, String playlistID) {
		// Broadcast the error!
		Intent intent = new Intent();
		intent.setAction(Audio119715_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio119715_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio119715_PlaylistManager.EXTRA_FILENAME, filename);
		} // END if
		if (playlistID != null) {
			intent.putExtra(Audio119715_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		} // END if
		sendBroadcast(intent);            				                	
    }
    
    /**
     * Returns true if the last service status is {@link PlaylistStatus#EXPANDING}.
     * @param wrapper
     */
    static boolean isExpanding (ContextWrapper wrapper) {
    	// Determine last status...
    	return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the last service status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     * @param wrapper
     */
    static boolean isLoadingOrExpanding (ContextWrapper wrapper) {
    	// Determine last status...
    	PlaylistStatus last = getStatus(wrapper); 
    	return (last == PlaylistStatus.LOADING) ||
    		   (last == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the last service status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     * @param wrapper
     */
    static boolean isSavingOrExpanding (ContextWrapper wrapper) {
    	// Determine last status...
    	PlaylistStatus last = getStatus(wrapper); 
    	return (last == PlaylistStatus.SAVING) ||
    		   (last == PlaylistStatus.EXPANDING);
    }

    
    //
    // Constructors
    //

    /**
     * Creates a "Audio119715_PlaylistManager" worker thread and calls this service's superclass's
     * constructor with the name "Audio119715_PlaylistManager".
     */
	public Audio119715_PlaylistManager() {
        // The name is given to the single worker thread, which handles queued intents one at a
        // time in arrival order.
        super("Audio119715_PlaylistManager");
	}

	//
	// Constants
	//
    /**
     * Action for cancelling the running tasks.
     */
    private static final String ACTION_CANCEL = 
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.action.CANCEL";

	//
	// Overridden methods
	//
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
    	// Cancel active tasks...
    	if ((status != PlaylistStatus.SAVING) &&
        	(loader != null) && (loader.isPending() || loader.isRunning()))
    	{
    		// Not applied while SAVING, so an ongoing write is left to finish; only a load in
    		// progress is marked cancelled.
    		loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    	} // END if
    	// A pending expansion is cancelled as well as a running one, so it never starts after the
    	// service is gone.
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	} // END if
    	
    	super.onDestroy();
    }


	/**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	// Nothing to do...
        	return;
        } // END if

        final String action = intent.getAction();
        // LOADING is stored first so isLoadingOrExpanding() reports true for the whole load.
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = 
    				intent.getStringExtra(Audio119715_PlaylistManager.EXTRA_FILENAME);
        	// Default maximum age: one day
        	final long period = intent.getLongExtra(
    				Audio119715_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
    				86400000L);
    		if ((filename != null) && ! "".equals(filename)) {
    			// Returns null if task was cancelled...
            	Playlist playlist = loadPlaylist(filename, period);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was returned. Once set, cancelled stays
                // true for this service instance.
                if (cancelled || 
               		(loader != null && loader.isCancelled()) ||
                	(expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	// Broadcast load cancelled event!
                	broadcastError(filename, null);
                } else if (playlist != null) {
                	if (playlist != null) {
            			// Broadcast loaded successfully!
            			Intent broadcast = new Intent();
            			broadcast.setAction(Audio119715_PlaylistManager.ACTION_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// The current playlist is replaced before the broadcast so receivers
            			// calling getCurrentPlaylist() get the new one.
            			currentPlaylist = playlist;
            			broadcast.putExtra(Audio119715_PlaylistManager.EXTRA_FILENAME, filename);            		            			
            			sendBroadcast(broadcast);            				                	
                	}                	
                } else {
        			// Broadcast not loaded error!
        			Intent broadcast = new Intent();
        			broadcast.setAction(Audio119715_PlaylistManager.ACTION_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND
        			// or ERROR_LOADING.
        			broadcast.putExtra(Audio119715_PlaylistManager.EXTRA_STATUS, status.name());
        			broadcast.putExtra(Audio119715_PlaylistManager.EXTRA_FILENAME, filename);            		            			
        			sendBroadcast(broadcast);            				                	
                } // END if
    		} else {
				// A null or empty filename fails immediately without touching the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Broadcast not loaded error!
				this.broadcastError(filename, null);            		            			
    		} // END if
        	
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Snapshot of the static field, so a concurrent setCurrentPlaylist() cannot swap the
        	// playlist mid-expansion.
        	final Playlist playlist = currentPlaylist;
        	if (playlist != null) {
        		final String playlistId = playlist.id;
	            // Each resource ID defaults to 0, which is never a valid resource ID, so
	            // getStringArray() throws unless all four extras are supplied.
	            int filesResId = 
	            		intent.getIntExtra(
	            				Audio119715_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            int titlesResId = 
	            		intent.getIntExtra(
	            				Audio119715_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            int descriptionsResId = 
	            		intent.getIntExtra(
	            				Audio119715_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int trackTypesResId = 
	            		intent.getIntExtra(
	            				Audio119715_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	        	final String filename = 
	    				intent.getStringExtra(Audio119715_PlaylistManager.EXTRA_FILENAME);
	    		// A null filename passes this test; savePlaylist() then rejects it and reports
	    		// ERROR_SAVING.
	    		final boolean save = !"".equals(filename) &&
	    				intent.getBooleanExtra(
	    						Audio119715_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	    		Playlist expanded = null;
	    		// A cancel that arrived before this intent was handled stops the expansion before
	    		// any work starts.
	    		if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id);
	            	return;
	    		} else if (playlist != null) {
	        		// Read files, titles, descriptions and track types arguments...
	            	Resources res = this.getResources();
	        		if (res != null) {
	        			// Stored in the field so onStartCommand() and onDestroy() can cancel it
	        			// while expand() runs.
	        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        			if (expander != null) {
			        		String[] files = res.getStringArray(filesResId);
			        		String[] titles = res.getStringArray(titlesResId);
			        		String[] descriptions = res.getStringArray(descriptionsResId);
			        		String[] trackTypes = res.getStringArray(trackTypesResId);
			        		expander.description = playlist.description;
			        		expander.imageUrl = playlist.imageUrl;
			        		expander.artist = playlist.artist;
			        		expander.album = playlist.album;
			        		expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
	        			} // END if
	        		} // END if        		
	    		} // END else
	            // Was the task cancelled by the user or the system?
	            if ((expander != null) && expander.isCancelled()) {
	            	// A cancellation during expand() discards its result and leaves the current
	            	// playlist unchanged.
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);            		
	            } else if (expanded != null) {
	            	// Expanding is finished!
	            	// Update currently loaded playlist and save it if specified...
	            	setStatus(PlaylistStatus.EXPANDED);
	            	if (expanded != null) {
	        			// Broadcast expanded successfully!
	        			Intent broadcast = new Intent();
	        			broadcast.setAction(Audio119715_PlaylistManager.ACTION_EXPANDED);
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			// Replaced before the broadcast so receivers see the expanded playlist
	        			// through getCurrentPlaylist().
	        			currentPlaylist = expanded;
	        			broadcast.putExtra(Audio119715_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
	        			sendBroadcast(broadcast);
	            	}
	            	// Saving happens after the EXPANDED broadcast, so receivers get EXPANDED
	            	// first, then SAVED or an error; the status moves EXPANDED, SAVING, then
	            	// SAVED.
	            	if (save) {
	            		savePlaylist(expanded, filename);
	            	} // END if
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	// Broadcast not expanded error!
	    			broadcastError(null, playlistId);
			    } // END if
        	} else {
            	// Reached when no playlist has been loaded or set; the error broadcast carries
            	// neither filename nor id.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	// No playlist loaded to expand!
            	broadcastError(null, null);
        	} // END if

        } else if (ACTION_SAVE.equals(action)) {
        	// Stored here so isSavingOrExpanding() is true even when savePlaylist() rejects its
        	// arguments at once.
        	setStatus(PlaylistStatus.SAVING);
            final String filename = 
            		intent.getStringExtra(Audio119715_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Nothing to do here: cancelling is handled in onStartCommand()
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before the queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while the worker thread may be
        // busy in onHandleIntent(); that is why cancellation must be done here.
        if ((intent != null) &&
        	Audio119715_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        	} // END if
        	if (expander != null) {
        		expander.cancel();
        	} // END if
        	// Without a start ID this stops the service even with intents still queued;
        	// onDestroy() then cancels the running tasks.
        	stopSelf();
        } // END if
        // The intent is still passed on and queued; onHandleIntent() does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    
	//
	// Actions
	//

    /**
     * Action for loading a playlist either from the assets folder or a specified external file.
     */
    static final String ACTION_LOAD = 
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.action.LOAD";

    /**
     * Action for saving the currently loaded playlist.
     */
    static final String ACTION_SAVE = 
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.action.SAVE";

    /**
     * Action for expanding the currently loaded playlist.
     */
    static final String ACTION_EXPAND = 
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.action.EXPAND";

    /**
     * "Return" broadcast for a playlist that was loaded successfully.
     */
	static final String ACTION_LOADED =
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * "Return" broadcast for a playlist that could not be loaded...
     */
	static final String ACTION_NOT_LOADED =
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * "Return" broadcast for a playlist that was expanded successfully.
     */
	static final String ACTION_EXPANDED =
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * "Return" broadcast for a playlist that was saved successfully.
     */
	static final String ACTION_SAVED =
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * "Return" broadcast for playlist errors.
     */
	static final String ACTION_ERROR =
    		"com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.ERROR";

	
	//
	// Extra data items
	//
	
	/**
	 * Name of the file to load/save.
	 */
    static final String EXTRA_FILENAME =
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME";
    
	/**
	 * The status of the {@link Audio119715_PlaylistManager manager} when an error occurs.
	 */
    static final String EXTRA_STATUS =
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS";

	/**
	 * The maximum time difference between the file's timestamp and the current time. A file
	 * older than that period will be treated as {@link PlaylistStatus#STALE stale}.
	 */
    static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    /**
     * The id of the {@link Playlist playlist} handled by the
     * {@link Audio119715_PlaylistManager loader or expander}.
     */
    static final String EXTRA_PLAYLIST_ID = 
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The ID of the resource containing the expansion files definitions.
     */
    static final String EXTRA_FILES_RES_ID = 
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The ID of the resource containing the expansion file titles.
     */
    static final String EXTRA_TITLES_RES_ID = 
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The ID of the resource containing the expansion file descriptions.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The ID of the resource containing the ordered track type labels.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Set to true to {@link PlaylistStatus#SAVED save} a playlist after expanding it.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
}
