/*
 * Runs playlist jobs on the service's background queue. It loads a saved playlist file and checks
 * its age, builds an expanded playlist from string-array resources, and saves a playlist to a
 * file. Each job arrives as an Intent action and is handled one at a time in onHandleIntent. A
 * cancel action is caught earlier, in onStartCommand, so it can flag the loader or expander that
 * is already running. Every step records its status through setStatus and reports its result as a
 * default-category broadcast. The loaded or expanded playlist is kept in a static field shared
 * with other components.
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
import java.util.concurrent.TimeUnit;

public class Audio119727_PlaylistManager extends IntentService
{
	public static final String BROADCAST_ERROR = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Preferences file holding the last status, so the static helpers can read progress from any
	 * context without binding to the service.
	 */
	public static final String PREFS_NAME = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager";

	/**
	 * The value is stored as the enum constant's name, written only by setStatus.
	 */
	public static final String PREFS_KEY_STATUS = "STATUS";
	
	public static final String ACTION_LOAD_PLAYLIST = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.melnetra.radio1077estrie.Audio119727.PlaylistManager.action.SAVE";
	
	public static final String EXTRA_FILENAME = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANSION = "com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so it outlives each service instance. It is written by the loaded and expanded
	 * broadcasts and by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the current load or save. It is kept in a field so a cancel or onDestroy
	 * on the main thread can reach it.
	 */
	private volatile Playlist.PlaylistLoader	store;
	
	private volatile Playlist.PlaylistExpander	expander;
	
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean	cancelled;
	
	public Audio119727_PlaylistManager()
	{
		super("Audio119727_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it converts the stored name
	 * back with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns the playlist only when loading was neither cancelled nor failed and the file is
	 * fresh; otherwise it returns null. A cancel or failure sets no status here, so the LOADING
	 * status set by onHandleIntent remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist retVal = null;
		
		// Assigned to the field before load runs, so a cancel arriving on the main thread can mark
		// this loader while it works.
		store = new Playlist.PlaylistLoader();
		
		if (store != null)
		{
			try
			{
				// Sampled before load(), so time spent loading is not counted in the file's age.
				long now = System.currentTimeMillis();
				
				store.load(this, filename);
				if (store.isCancelled() || store.hasFailed())
				{
				}
				else
				{
					long age = (now - store.timestamp);
					
					// A max age of zero or less turns the check off. A negative age, meaning a
					// timestamp after now, counts as stale. With the one-day default of 86,400,000
					// ms, a file stamped 25 hours ago has age 90,000,000 and is reported STALE
					// and its playlist is not used.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						retVal = store.getPlaylist(this);
						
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
		
		return retVal;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect without
	 * waiting behind the running job. The intent is still passed to super and queued, reaching the
	 * empty cancel branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (store != null)
				{
					// Sets the loader's state field directly instead of calling a method on it.
					store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left alone so its file write is not abandoned. Pending or running
		// loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null && (store.isPending() || store.isRunning()))
			{
				store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String	filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to one day, which is
				// 86,400,000 ms.
				final long		maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
				
				Playlist playlist = null;
				
				// A missing or empty filename fails at once with ERROR_LOADING, without touching
				// storage.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked before the null test because loadPlaylist also returns null on
					// cancel. Checking first makes a cancelled load report CANCELLED_LOADING
					// rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						sendBroadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						Intent bcast = new Intent();
						
						bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra(EXTRA_STATUS, status.name());
						bcast.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(bcast);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so a later change to the static field cannot swap the
				// source partway through.
				Playlist source = currentPlaylist;
				
				if (source != null)
				{
					final String	sourcePlaylistId = source.id;
					
					final int		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String	filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off. A null filename keeps the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean	saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false));
					
					Playlist				playlist = null;
					Resources				res = null;
					
					// A cancel received before expansion starts ends the job early, with no
					// expander created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, source.id);
						return;
					}
					else if ((res = this.getResources()) != null)
					{
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							expander.artist = source.artist;
							expander.album = source.album;
							
							// The four arrays are passed in files, titles, descriptions,
							// track-types order. The source's description, image, artist and album
							// are copied onto the expander first.
							playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
					
					// The cancel check comes first, so a cancelled expansion is reported as
					// cancelled even if a partial playlist came back.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// This call also makes the expanded playlist current before the optional
						// save runs.
						sendBroadcastPlaylistExpanded(playlist);
						
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Checks its inputs, then writes through a new loader built around the playlist. It broadcasts
	 * PLAYLIST_SAVED on success, or an error carrying the filename on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load loader. Because status is SAVING, onDestroy will not cancel this
			// one.
			store = new Playlist.PlaylistLoader(playlist);
			
			if (store != null)
			{
				try
				{
					store.save(this, filename);
					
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
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field first, then the preferences. commit writes synchronously, so a getStatus
	 * call from another component made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status from the field, so callers set the status first. The filename and playlist
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		
		intent.setAction(Audio119727_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio119727_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	private void sendBroadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before the broadcast goes out, because the intent carries only the filename.
			// Receivers fetch the playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			
			sendBroadcast(intent);
		}
	}
	
	private void sendBroadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// As with loading, the broadcast carries only the id. The playlist itself is reached
			// through the static field.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Lets other components supply the playlist that a later expand or save action will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
