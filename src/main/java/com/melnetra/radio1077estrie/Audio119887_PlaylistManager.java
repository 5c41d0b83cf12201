/*
 * A background service that loads, expands and saves one playlist on a worker thread and reports
 * each outcome by broadcast. Load, expand and save intents are handled one at a time in
 * onHandleIntent, while cancel is acted on in onStartCommand on the main thread so it can reach a
 * loader or expander that is already running. The playlist from the last successful load or expand
 * lives in a static field shared across the package. Expand and save both work on that field, so
 * it must be set by a load or setCurrentPlaylist first. Every step writes its status to private
 * shared preferences, which the static query helpers read from any context.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119887_PlaylistManager extends IntentService
{
	/**
	 * Result broadcasts all carry CATEGORY_DEFAULT; the error and not-loaded ones also carry the
	 * status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.broadcast.ERROR";

	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	public static final String ACTION_LOAD =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager.action.CANCEL";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file and key under which the status name is stored, so getStatus can read it
	 * without a reference to this service.
	 */
	private static final String PREFS =
		"com.melnetra.radio1077estrie.Audio119887.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Written by a successful load or expand and by setCurrentPlaylist; read as the input to
	 * expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request; once true, any later load or expand handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * One loader field serves both load and save, and cancel and onDestroy stop it by setting its
	 * state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio119887_PlaylistManager()
	{
		super("Audio119887_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough; otherwise it returns null. When the loader fails or is cancelled without
	 * throwing, status stays LOADING.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long fileAge = (now - loader.timestamp);

					// A maxAgeMillis of zero or less turns the age check off. With the default
					// 86400000 and a timestamp 90000000 ms old, the age exceeds the limit and the
					// result is STALE. A timestamp in the future gives a negative age and is also
					// STALE.
					if (!(maxAgeMillis <= 0) && (fileAge < 0 || fileAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reports UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS, MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			status =
				PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING without writing. The
	 * SAVED broadcast goes out only after save returns.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean error = (playlist == null || filename == null || "".equals(filename));

		if (!error)
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) return;

			try
			{
				loader.save(this, filename);
				// SAVED is only reached when save returns without an IOException, and it is stored
				// before the broadcast goes out.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Sends control to the error branch below, which records ERROR_SAVING.
				error = true;
			}

		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is current before the caller sends its
	 * broadcast.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the error status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
	}

	/**
	 * These helpers read the stored status, so any component can poll progress without binding to
	 * the service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while status is SAVING, so a save in progress is not stopped
        // here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(final Intent intent)
	{
    	if (intent != null)
    	{
	        final String action = intent.getAction();

	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to 86400000 ms, which is 24 hours.
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

	            if (filename == null || "".equals(filename))
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            else
	            {
		        	final Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);

		        	// A cancel outranks the load result, even when a playlist was returned.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		            {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
		            else if (loadedPlaylist != null)
		            {
		            	if (loadedPlaylist != null)
		            	{
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		// The shared playlist is replaced before the broadcast, so a receiver
		            		// calling getCurrentPlaylist sees the new one. Status stays FRESH, as
		            		// set by loadPlaylistFile.
		            		currentPlaylist = loadedPlaylist;
		            		broadcast.putExtra(EXTRA_FILENAME, filename);
		            		sendBroadcast(broadcast);
		            	}
		            }
		            else
		            {
		            	// Reached when status is STALE, NOT_FOUND or ERROR_LOADING, or is still
		            	// LOADING after a loader failure that threw nothing.
		            	Intent broadcast = new Intent();
		        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcast.putExtra(EXTRA_STATUS, status.name());
		        		broadcast.putExtra(EXTRA_FILENAME, filename);
		        		sendBroadcast(broadcast);
		            }
	            }
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist unExpanded = currentPlaylist;
	        	final String unExpandedId;

         		if (unExpanded != null)
        		{
         			unExpandedId = unExpanded.id;
	                // Missing resource IDs default to 0.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty filename turns saving off. A null filename does not, since the
	    			// empty-string test is false for null; savePlaylist then records ERROR_SAVING.
	    			final boolean saveAfterExpanding =
	    				(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	    			final Playlist expanded;

	            	// A cancel received before expansion starts ends the request here with
	            	// CANCELLED_EXPANDING.
	            	if (cancelled)
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	expanded = null;
		            	broadcastError(null, unExpanded.id);
		            	return;
		            }
	            	else if (unExpanded != null)
	            	{
	            		final Resources res = getResources();

	            		if (res != null)
	            		{
		            		// The expander is built from the current playlist's id and title, and
		            		// the rest of its metadata is copied onto it below.
		            		expander = new Playlist.PlaylistExpander(unExpanded.id, unExpanded.title);

		            		if (expander != null)
		            		{
			                	// The four arrays are passed to expand in this order: files,
			                	// titles, descriptions, track types.
			                	final String[] fileUrls = res.getStringArray(filesResId);
			                	final String[] titles = res.getStringArray(titlesResId);
			                	final String[] descriptions = res.getStringArray(descriptionsResId);
			                	final String[] trackTypes = res.getStringArray(trackTypesResId);
		            			expander.description = unExpanded.description;
	                			expander.imageUrl = unExpanded.imageUrl;
	                			expander.artist = unExpanded.artist;
	                			expander.album = unExpanded.album;
	                			expanded = expander.expand(fileUrls, titles, descriptions, trackTypes).getPlaylist();
		            		}
		            		else
		            		{
		            			expanded = null;
		            		}
	            		}
	            		else
	            		{
	            			expanded = null;
	            		}
	            	}
	            	else
	            	{
	            		expanded = null;
	            	}

		            // A cancel during expansion outranks a result, just as it does for loading.
		            if (expander != null && expander.isCancelled())
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, unExpanded.id);
	            	}
		            else if (expanded != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);

	            		if (expanded != null)
	                	{
	                		Intent broadcast = new Intent();
	                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The expanded playlist replaces the shared one, and the optional save
	                		// below writes it. Status then moves from EXPANDED through SAVING to
	                		// SAVED or ERROR_SAVING.
	                		currentPlaylist = expanded;
	                		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                		sendBroadcast(broadcast);
	                	}

	                	if (saveAfterExpanding)
	                	{
	                		savePlaylist(expanded, filename);
	                	}
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, unExpanded.id);
	            	}
        		}
	        	else
         		{
	        		// With no current playlist, the error broadcast carries no playlist id,
	        		// because broadcastError leaves out null extras.
	        		unExpandedId = null;
         			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, unExpandedId);
         		}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever playlist is current; a null playlist leads to ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// See onStartCommand
	        }
    	}
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can stop
     * work already running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action))
	        {
	    		// A cancel also stops the loader and expander if they exist, and stopSelf ends the
	    		// service once its queue drains.
	    		cancelled = true;

	    		if (loader != null)
	            {
	                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED; // Cause the loader to stop loading
	            }

	            if (expander != null)
	            {
	                expander.cancel(); // Cause the expander to stop expanding
	            }

	            stopSelf();
	        }
    	}

    	// The cancel intent is still passed on and queued, but onHandleIntent does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
