/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, all
 * acting on one playlist held in a static field. Each job records its progress with setStatus,
 * which keeps the value in a volatile field and in private shared preferences, so the static query
 * methods can read it without a service instance. Each job reports its outcome as a broadcast
 * intent. Expand and save act on whatever currentPlaylist holds, so a load or setCurrentPlaylist
 * must come first. A cancel intent is caught in onStartCommand on the main thread, so it can flag
 * the running job rather than wait in the queue behind it.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119719_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives each intent and each service instance in the process, and
	 * other components reach it through getCurrentPlaylist without binding.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Last value given to setStatus; broadcasts read it from here, while other components read the
	 * persisted copy through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing resets it, so once set it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the latest load or save, kept so the cancel and teardown paths can reach it;
	 * savePlaylist replaces it with a loader built around the playlist being written.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;



	public Audio119719_PlaylistManager()
	{
		super("Audio119719_PlaylistManager");
	}

    /**
     * Falls back to UNKNOWN when nothing is stored yet; setStatus stores only enum names, which
     * valueOf maps back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        SharedPreferences savedState;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (((savedState = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null)
            && savedState.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(savedState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it answers even when the
     * service is not running; an instance that stops mid-job leaves LOADING, EXPANDING or SAVING
     * stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so teardown does not flag a save in
		// progress; only a pending or running load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent inIntent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so cancellation reaches a job
		// that onHandleIntent is still running; super still queues the cancel intent, and
		// onHandleIntent then does nothing with it.
		if ((inIntent != null) && (ACTION_CANCEL.equals(inIntent.getAction())))
		{
			cancelled = true;

			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		return  super.onStartCommand(inIntent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent inIntent)
	{
		if (inIntent != null)
		{
			final String action = inIntent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = inIntent.getStringExtra(EXTRA_FILENAME);
				// Zero or a negative value turns off the age check in loadPlaylist.
				final long maxFileAgeMillisecs = inIntent.getLongExtra(EXTRA_MAX_AGE, default_max_file_age_millisecs);
				
				// With a null name, broadcastError omits the filename extra.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxFileAgeMillisecs);

					// Checked after loading because a cancel can arrive while the file is read;
					// any of these flags reports CANCELLED_LOADING and drops the result even when
					// a playlist was read, leaving currentPlaylist unchanged.
					if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// EXTRA_STATUS carries the status set by loadPlaylist: NOT_FOUND, STALE or
						// ERROR_LOADING.
						if (loadedPlaylist == null)
						{
							final Intent noPlaylistIntent = new Intent(); 
							noPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							noPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
							noPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(noPlaylistIntent);
						}
						else if (loadedPlaylist != null)
						{
							final Intent responseIntent = new Intent(); 
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced only on a successful load, so a failed or cancelled load
							// keeps the previous playlist.
							currentPlaylist = loadedPlaylist;

							responseIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(responseIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				boolean saveAfterExpanding = false;
				// Local snapshot, so a setCurrentPlaylist call during the expand does not change
				// which playlist is expanded.
				final Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (unexpandedPlaylist != null)
				{
					final String   unexpandedPlaylistId = unexpandedPlaylist.id;

					// All four ids are needed: a missing extra yields 0, which getStringArray
					// cannot resolve to an array.
					final int      fileNamesResId             = inIntent.getIntExtra(EXTRA_FILES_RES_ID,               0);
					final int      titlesResId                = inIntent.getIntExtra(EXTRA_TITLES_RES_ID,              0);
					final int      descriptionsResId          = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,        0);
					final int      trackTypesResId            = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,         0);
					final String   saveAfterExpandingFilename = inIntent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so saveAfterExpanding can be true with no
					// name; savePlaylist then skips the write and reports ERROR_SAVING.
					if (!"".equals(saveAfterExpandingFilename))
					{
						saveAfterExpanding = inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Cancelled before any work starts: no expander is built, and the method
					// returns right after the broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						final Resources resources = this.getResources();

						if (resources != null)
						{
							// The constructor takes only id and title; the remaining metadata is
							// copied below so the expanded playlist keeps it.
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

							if (playlistExpander != null)
							{
								final String[] fileNames = resources.getStringArray(fileNamesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.description = unexpandedPlaylist.description;
								playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
								playlistExpander.artist = unexpandedPlaylist.artist;
								playlistExpander.album = unexpandedPlaylist.album;

								// expand returns the expander itself, so getPlaylist is chained; a
								// null result falls through to ERROR_EXPANDING below.
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Cancellation wins over a result: an expansion cancelled midway is discarded
					// even if expandedPlaylist is non-null.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
                        // Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							final Intent responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Later expand or save intents now act on the expanded playlist.
							currentPlaylist = expandedPlaylist;

							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(responseIntent);
						}

						if (saveAfterExpanding)
						{
                            // Runs within the same intent after the expanded broadcast; its
                            // setStatus calls replace EXPANDED with SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist makes savePlaylist report ERROR_SAVING without writing.
				final Playlist playlistToSave = currentPlaylist;
				final String playlistToSaveFilename = inIntent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, playlistToSaveFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{ // Handled in onStartCommand.
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist inCurrentPlaylist)
	{
		currentPlaylist = inCurrentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads without cancel or failure and is young enough;
	 * otherwise returns null, and for a missing, stale or unreadable file the reason is left in
	 * status.
	 */
	private Playlist loadPlaylist(String inFilename, long inMaxFileAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// Taken before the read, so time spent loading does not count toward the file's
				// age.
				final long nowMillisecs = System.currentTimeMillis();

				playlistFile.load(this, inFilename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					final long fileAgeMillisecs = nowMillisecs - playlistFile.timestamp;

					// With the default limit of 86,400,000 ms, a file written 90,000,000 ms ago is
					// STALE; a negative age, from a timestamp later than now, is also STALE.
					if ((inMaxFileAgeMillisecs <= 0) || (fileAgeMillisecs <= inMaxFileAgeMillisecs && fileAgeMillisecs >=0))
					{
						loadedPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{ // Playlist file exists, but is too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ignored)
			{ // Playlist file doesn't exist yet. 
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{ // I/O error loading playlist file.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty name skips the write entirely and ends in the
	 * ERROR_SAVING branch below.
	 */
	private void savePlaylist(Playlist inPlaylistToSave, String inFilename)
	{
		boolean saved = false;

		if (( inPlaylistToSave != null)
			&& (inFilename != null)
			&& !"".equals(inFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistFile, so onDestroy and a cancel now see the saving loader instead
			// of the last load's loader.
			playlistFile = new Playlist.PlaylistLoader(inPlaylistToSave);

			if (playlistFile == null)
			{
				return ;
			}
			
			try
			{
				playlistFile.save(this, inFilename);
				saved = true;
			}
			catch (IOException e)
			{ //  I/O error saving playlist.
				e.printStackTrace();
			}
		}
		
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);

			final Intent responseIntent = new Intent(); 
			responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

			responseIntent.putExtra(EXTRA_FILENAME, inFilename);
			sendBroadcast(responseIntent);
		}
		else
		{	//  I/O error saving playlist.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilename, null);
		}
	}

	/**
	 * The field is set before persisting so broadcasts sent right after read the new value; commit
	 * writes synchronously, so a getStatus call made after this returns sees it.
	 */
	private void setStatus(PlaylistStatus inStatus)
	{
		status = inStatus;
		SharedPreferences savedState;

		if ((savedState = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)) != null)
		{
			SharedPreferences.Editor savedStateEditor;

			if ((savedStateEditor = savedState.edit()) != null)
			{
				savedStateEditor.putString("STATUS", inStatus.name());
				savedStateEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String inFilename, String inPlaylistId)
	{
		final Intent responseIntent = new Intent(); 
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

		responseIntent.putExtra(EXTRA_STATUS, status.name());

		if (inFilename != null)
		{
			responseIntent.putExtra(EXTRA_FILENAME, inFilename);
		}
		if (inPlaylistId != null)
		{
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
		}

		sendBroadcast(responseIntent);
	}


	/**
	 * Preferences file shared by setStatus and getStatus; its STATUS key holds the enum name.
	 */
	private static final String PREFS_NAME                         = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager";

	private static final String ACTION_LOAD                        = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE                        = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND                      = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL                      = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT and no target package, so receivers match on
     * these action strings.
     */
    public static final String BROADCAST_ERROR                     = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED           = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED            = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED         = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED       = "com.melnetra.radio1077estrie.Audio119719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_STATUS                        = "com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME			           = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID                   = "com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE				       = "com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID                  = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                 = "com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID           = "com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID            = "com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING          = "com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Evaluated in int arithmetic as 86,400,000, well within int range, then widened to long.
	 */
	public static final long default_max_file_age_millisecs = 24*60*60*1000; // 1 day
}
