/*
 * Runs the audio playlist screen: a RecyclerView of tracks, a player bar bound to AudioService,
 * and Audio119889_PlaylistManager, which loads, expands and saves the playlist and answers by
 * broadcast. Receivers registered in onStart and unregistered in onStop turn player and playlist
 * broadcasts into seek bar, time, title and button updates. The playlist field is shared with the
 * list adapter, the service and the manager, and updateServicePlaylist carries the service's
 * current track onto each new list. Shuffle and repeat modes persist in preferences. Setting a
 * sound chains the write-settings screen, the storage permission and SetRingtoneService, carrying
 * the action and track index in two pending fields.
 */
package com.melnetra.radio1077estrie;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio119889 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{

	private static boolean defaultEnabled = true;

	// BroadcastReceivers

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Receives player broadcasts from the service; the filter built in onStart delivers state,
	 * position, now-playing text, track-change and error actions. It changes the UI only while the
	 * service holds this screen's playlist, so events about another list leave the controls
	 * untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isPlayingPlaylist needs a bound service whose playlist isSameAs the local one; in
			// any other case the broadcast is dropped.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
				intent.getIntExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state extra is missing or is not a PlayerState name.
				switch (AudioService.PlayerState.valueOf(playerState))
				{
				// A new track is starting: show its title, show the pause button, stop the blink
				// and reset the slider and time to zero.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// updateSeekBar reads duration and position from the service and, while playing,
				// starts the one-second progress updater.
				case Playing:
					updateSeekBar();
					updatePlayPauseVisibility(true);
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// While paused the current-time label blinks; each run of the blinker's runnable
				// flips its visibility.
				case Paused:
					updatePlayPauseVisibility(false);
					if (blinker != null)
					{
						blinker.start();
					}
					break;
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again before being reset.
					if (seekBar == null)
					{
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseVisibility(false);
					if (blinker != null && currentTimeView != null)
					{
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared unless it already shows the no-track text,
					// which is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so the list reflects the playing
				// item's new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position is shown both as slider progress and, through TimeFormat, as the
				// current-time label.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newStatusText = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked when the service is stopped and the title is not the
				// no-track text; a null or empty text becomes the no-track string.
				if (newStatusText != null && newStatusText.length() != 0)
				{
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						newStatusText = "";
					}
				}
				else
				{
					newStatusText = getString(R.string.no_track);
				}
				setTrackTitle(newStatusText);
			}
			else if ("com.melnetra.radio1077estrie.broadcast.ERROR".equals(action))
			{
				// Only a non-null message replaces the title; a missing extra leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both swap in the manager's
	 * current playlist and push it to the service; only LOADED also saves it and resumes a paused
	 * blink, and only EXPANDED ends the refresh progress. NOT_LOADED starts an expansion, and an
	 * ERROR with status ERROR_EXPANDING ends the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Update player with changes
				boolean rebuildService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// Modes are read before the field is replaced so the new list keeps the user's
				// choices; both getters read the preferences file first.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager holds the playlist in a static slot; a null there leaves the current
				// list and UI untouched.
				Playlist newPlaylist = Audio119889_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist runs after the field is set, since it compares the
					// service's list with this.playlist.
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving hands the list back to the manager, which stores it under
					// PLAYLIST_FILENAME.
					savePlaylist();

					// rebuildService was computed from the state before the swap: it is true when
					// a service exists and either has no playlist or has one that isSameAs the old
					// field. The service is then handed the new list again with its retry count
					// cleared.
					if (rebuildService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();
					// When the service is paused on this list, the blink that marks the paused
					// time resumes.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand playlist
				expandPlaylist();
			}
			else if ("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Update player with changes
				boolean rebuildService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio119889_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (rebuildService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Expansion is over, so the refresh progress started by expandPlaylist is
				// collapsed.
				hideRefreshAction();
			}
			else if ("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra is a PlaylistStatus name; valueOf throws for any other
					// text.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.melnetra.radio1077estrie.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	// CacheRefreshTask

	final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
	{

		/**
		 * Must be set before execute; doInBackground and onPostExecute reach the playlist, both
		 * services and the list through it.
		 */
		Audio119889 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Reconciles cache entries with the playlist off the UI thread and returns whether any
		 * entry changed. With a playback service it also stops items still marked playing that are
		 * not the service's current item, and marks that current item as streaming, playing or
		 * paused; without one it only rechecks downloaded files.
		 */
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// clearInvalid is true when caching is on; then a downloaded flag is cleared only
				// when its file is gone, while with caching off every downloaded flag is cleared.
				boolean clearInvalid = CacheSettings.isCacheEnabled();
				boolean queue = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null)
				{
					// When the service holds another list, isPlaylistAudio is false, which makes
					// the stop branch below apply to every playing item and skips the now-playing
					// branch, whatever nowPlayingItem is.
					boolean isPlaylistAudio = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = (isPlaylistAudio ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = activity.playlist.size();
					// isCancelled is checked per item so the cancel in onStop ends the walk early.
					for (int index = 0; index < playlistSize && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String key = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									if (!clearInvalid || !activity.isValidLocalItem(key))
									{
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading only when downloads are enabled,
								// and never for streams or non-downloadable items; the third
								// argument is false, as in the Queue menu action.
								if (queue && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// Example: the service plays track 2 of this list while track
									// 5 still carries PLAYING from an earlier run; track 5 is set
									// to STOPPED here and track 2 is set in the branch below.
									if (!isPlaylistAudio || !isNowPlaying)
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The now-playing item's status follows the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped service leaves
							// the status as it is.
							if (isPlaylistAudio && isNowPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// No playback service: only the downloaded-flag check runs.
					int playlistSize = activity.playlist.size();
					for (int index = 0; index < playlistSize && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									if (!clearInvalid || !activity.isValidLocalItem(key))
									{
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}

			// The result is boxed because the task's types are all Object.
			return new Boolean(changed);
		}

		/**
		 * A cancelled task or an unchanged cache skips the redraw; otherwise all rows are rebound
		 * so they show the new cache status.
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Constants and Statics

	private static final String PREFS_NAME = "com.melnetra.radio1077estrie.AudioActivity";
	/**
	 * File the playlist manager loads from and saves to; passed in the LOAD, SAVE and EXPAND
	 * intents.
	 */
	private static final String PLAYLIST_FILENAME = "Audio119889_playlist.json";
	/**
	 * Cache data file the cache service is asked to use once it connects.
	 */
	private static final String CACHE_DATA_FILENAME = "Audio119889_cache.dat";
	/**
	 * Path given to every PlaylistExpander built here, both for resource playlists and for
	 * expansion.
	 */
	private static final String PLAYLIST_NAME = "Audio119889/playlist_575876_580972_119889";
	/**
	 * 24 × 60 × 60 × 1000 ms, one day: the oldest saved playlist the manager is asked to accept on
	 * a normal load.
	 */
	private static final long DEFAULT_PLAYLIST_LOAD_MAX_AGE_MILLISECS = 86400000L;
	private static final long ONE_SECOND = 1000L;
	private static final String THEME_MODE_MATERIAL = "material";

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Sound request codes; the same values serve as runtime-permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids choose the action; the menu item id carries the track position.
	 */
	private static final int MENU_GROUP_SETRINGTONE = 1;
	private static final int MENU_GROUP_SETNOTIFICATION = 2;
	private static final int MENU_GROUP_SETALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_QUEUE = 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int MENU_GROUP_PLAYNOW = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SEEKTO0 = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Keys of the instance-state bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_PENDING_TRACK = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTIONBAR_IS_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Keys in the activity's own preferences, written by savePlaybackPosition.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Keys in the PREFS_NAME file holding the repeat and shuffle mode names.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.ThemeHelper s_themeHelper = new ThemeHelper();

	// Fields

	int defaultColor = -1;
	/**
	 * Sound type and track position of a sound request waiting on a permission; -1 in either means
	 * nothing is pending.
	 */
	private int _pendingPermissionType = -1;
	private int _pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one already shown.
	 */
	private Toast trackToast = null;
	/**
	 * Color of active controls and indicators; applyColorScheme replaces this start value.
	 */
	private int accentColor = -536870913;
	/**
	 * Dimmed color for inactive shuffle and repeat indicators.
	 */
	private int tintColor = -536870913;
	/**
	 * serviceBound is set once the connection callback runs; serviceBinding is set before
	 * bindService so onStart does not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareMenu = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; dialog work from fetch listeners is posted
	 * here.
	 */
	private final Handler handler = new Handler();
	/**
	 * On connect, keeps the cache service and asks it to use CACHE_DATA_FILENAME; on disconnect
	 * clears the bound flag and playlistTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.requestCacheFile(CACHE_DATA_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistTask = null;
		}
	};
	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Connection for AudioService. On connect it refreshes the seek bar and paused blink, then
	 * reconciles playlists: an empty service receives the local list, and a service already on the
	 * same list becomes the source of the local field and adapter.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Runs first so the slider and times show the service's position as soon as it binds.
			updateSeekBar();
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is given this playlist from the start, with autoplay off, so
				// binding never starts playback by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The service's object replaces the local one so its current index and state
					// drive the list rows.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoplay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh waiting on the service starts from the first track once both playlist
				// and service exist.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Indicators are redrawn from the stored modes, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * Set when the cache connection delivers the service; cache calls elsewhere check
	 * audioCacheService for null instead.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheRefreshTask;
	private boolean playlistExpandable;
	/**
	 * When true, the next bind or refreshPlaylistView starts playback at track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu shows it then. Kept in the instance state.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh item stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Each run flips the current-time label between visible and invisible; started while paused
	 * and stopped when playback resumes or stops.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener playlistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View infoDialogView;
	/**
	 * Track info shown in the info dialog, with its description scroll offset; kept in the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose info is being fetched; set while the progress dialog is up, and restored from
	 * the bundle in onCreate.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info request returned no metadata; isNewBadHtml skips a repeat
	 * request for it. Volatile because the download listener writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle; saved and restored with the instance state.
	 */
	private String statusText;
	private int toolbarColor;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Negative positions are ignored; otherwise the tapped row is made current and played.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu: a header with the track title, the info entry only for a real
	 * item, then one entry per enabled sound or share action. Each entry uses the track position
	 * as its id, which onContextItemSelected reads back.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasTelephony is true when there is no TelephonyManager or the device reports a phone
			// type other than none. Only then is the ringtone entry offered.
			if (showRingtoneAction && hasTelephony())
			{
				menu.add(MENU_GROUP_SETRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction)
			{
				menu.add(MENU_GROUP_SETNOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction)
			{
				menu.add(MENU_GROUP_SETALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119889_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent screen counts as reachable only when the theme helper reports it for the material
	 * theme mode.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return s_themeHelper.isReachable(this, THEME_MODE_MATERIAL);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns from the write-settings screen. If writing is now allowed and a request is pending,
	 * the flow moves on to the storage permission; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
		{
			// Continue only if settings can now be written
			if (canWriteSettings())
			{
				// Both pending values must still be set; a request cleared meanwhile does nothing.
				if (_pendingPermissionType != -1 && _pendingTrackIndex != -1)
				{
					requestStoragePermission(_pendingPermissionType, _pendingTrackIndex);
				}
			}
			else
			{
				_pendingPermissionType = -1;
				_pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Activity

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// OnClickListener

	@Override
	public void onClick(View view)
	{
		// Handles the player bar. Play, pause and stop go to the service as start intents; prev
		// and next go to the service only when it holds this list, and otherwise move the local
		// cursor.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this list each time Play is pressed, so Play always
					// plays this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The start index is the list's current index, or 0 without a playlist.
					intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Another list or no service: only the highlighted row moves, nothing plays.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio119889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AddReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio119889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffled and
				// turns shuffling off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Runs the chosen long-press action on the track at the item's id. Handled groups return true;
	 * unknown groups and a -1 id go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;

		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{

			// Sound actions need both the write-settings right and the storage permission; without
			// the first, the settings screen is offered first.
			case MENU_GROUP_SETNOTIFICATION:
				if (showNotificationAction)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
					}
				}
				break;

			case MENU_GROUP_SETALARM:
				if (showAlarmAction)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
					}
				}
				break;

			case MENU_GROUP_PLAYNOW:
			{
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
			}
				break;

			case MENU_GROUP_PLAY:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when the service holds this list and the item is its
			// current track; autoplay is turned off first.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				{
					if (playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoplay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Rewinds a track: the current track of the playing list is seeked to 0, while any
			// other track only has its cached position reset. Rows are redrawn when something
			// changed.
			case MENU_GROUP_SEEKTO0:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemIndex(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemIndex(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Stores the track and shows the progress dialog; onPrepareDialog starts the info
			// fetch for pendingTrack.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isStream();
						pendingTrack = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case MENU_GROUP_SETRINGTONE:
				if (showRingtoneAction)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
				}
				break;

			// Download and Queue both skip streams and non-downloadable items. Download passes
			// true as the third argument to download and its fallback intent sets AUTOPLAY true;
			// Queue passes false for both.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Without a bound cache service the request goes out as a start
								// intent instead.
								Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			case MENU_GROUP_QUEUE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; there is no intent fallback.
			case MENU_GROUP_DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Removes the cached copy, directly or through a DELETE intent.
			case MENU_GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (showShareAction)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = getListeningToText(audioItem);
							// When the listening text is empty, the app name is used instead.
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(Audio119889.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio119889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// Unknown groups return the base class's answer directly, skipping result = true.
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	// Activity

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the screen: inflates the player bar, wires its buttons, sets up the list,
		// restores dialog and title state, then either asks the manager for the saved playlist or
		// builds it from resources right away.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio119889_activity_title);

		// The stub is replaced by the music controls layout; NO_ID leaves the inflated root's own
		// id in place.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Listen to controls input
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size; a
		// linear manager gives one row per track.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = AppInfo.getDefaultNameId(this);
		}

		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restore
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrack = savedInstanceState.getParcelable(KEY_PENDING_TRACK);
			// A restored pending track means an info fetch was under way when the activity was
			// destroyed.
			isGettingTrackInfo = pendingTrack != null;

			infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTIONBAR_IS_READY);

			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		refreshPending = false;
		// isLoadingOrExpanding keeps a second load from starting while the manager is busy.
		if (!Audio119889_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119889_track_types, R.array.Audio119889_track_files);
			if (playlistExpandable)
			{
				// Offer the refresh action and load the saved playlist
				needRefreshAction = true;
				// A showing or pending info dialog loads with max age 0; otherwise a saved list up
				// to one day old is accepted.
				loadPlaylist(!showingTrackInfo && !isGettingTrackInfo ? DEFAULT_PLAYLIST_LOAD_MAX_AGE_MILLISECS : 0);
			}
			else
			{
				// Playlist not expandable, so build it from the resources right away
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_NAME;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio119889_track_files, R.array.Audio119889_track_titles,
						R.array.Audio119889_track_descriptions, R.array.Audio119889_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				// Non-expandable lists come straight from the resource arrays, with the stored
				// modes, and are shown at once.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy: on a fresh start work out whether the list is expandable, and
			// if it is expanding show the refresh progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio119889_track_types, R.array.Audio119889_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio119889_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}

		// -1 asks applyColorScheme to derive the accent from the toolbar theme.
		applyColorScheme(-1);
	}

	/**
	 * Builds the two managed dialogs: the track info dialog with a custom view kept in
	 * infoDialogView, and an indeterminate progress dialog. Their content is filled in
	 * onPrepareDialog, which runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Closing either way clears showingTrackInfo so the dialog is not reopened
					// after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			dialog = builder.create();
		}
			break;

		case DIALOG_PROGRESS:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and drops the pending track; removeDialog
					// discards the dialog so the next showDialog builds a fresh one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;

						Audio119889.this.removeDialog(Audio119889.DIALOG_PROGRESS);
					}
				}
			});
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, pins share as an always-shown icon or removes it, and keeps the
	 * refresh item only when needRefreshAction is set, showing a deferred progress then.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload with the already inflated menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Stops any running info fetch and drops the service reference; the binding itself is released
	 * earlier in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	/**
	 * Handles the overflow menu; modes change through the same setters as the player bar but
	 * without a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			// goto_current_track only shows a message.
			Toast.makeText(Audio119889.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved before expanding so the rebuilt list can scroll back to
			// it.
			savePlaybackPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off)
		{
			// Shuffle items do not set handled, so the base class is also asked.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		else if (id == R.id.share)
		{
			// Share text: the service's now-playing text when prepared, plus the uri of a remote
			// track; otherwise the listening text of the list's current track; an empty result
			// falls back to the app name. Example: now-playing text "X" and remote uri "u" give
			// the listening_to text for "X", a space, then "u".
			String status = "";
			if (audioService != null && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					status = getString(R.string.listening_to, trackTitle);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (status.length() > 0)
					{
						status = status + " ";
					}
					status = status + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				status = getListeningToText(audioItem);
			}

			if (status.length() == 0)
			{
				status = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, status);

			startActivity(intent);
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list scroll and player state when leaving the foreground and clears retainingInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Fills the dialogs each time they show. For track info it writes the title and shows each of
	 * the five sections only when its text is non-empty. For progress it starts the fetch matching
	 * pendingTrack: a stream metadata download, an asset info task, or a remote track info task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// infoDialogView is set only in onCreateDialog; without it there is nothing to fill.
			if (showingTrackInfo && infoDialogView != null)
			{
				TextView textView = infoDialogView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (infoTitle != null && infoTitle.length() > 0)
					{
						textView.setText(infoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View header = infoDialogView.findViewById(R.id.artist_heading);
				View line = infoDialogView.findViewById(R.id.artist_line);
				textView = infoDialogView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text show or hide together.
				if (infoArtist != null && infoArtist.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = infoDialogView.findViewById(R.id.album_heading);
				line = infoDialogView.findViewById(R.id.album_line);
				textView = infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = infoDialogView.findViewById(R.id.year_heading);
				line = infoDialogView.findViewById(R.id.year_line);
				textView = infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = infoDialogView.findViewById(R.id.shoutcast_heading);
				line = infoDialogView.findViewById(R.id.shoutcast_line);
				textView = infoDialogView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				header = infoDialogView.findViewById(R.id.description_heading);
				line = infoDialogView.findViewById(R.id.description_line);
				textView = infoDialogView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0)
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			final AudioItem item = pendingTrack;
			if (item != null)
			{
				if (item.type.isStream())
				{
					// A stream whose uri last gave no info is not asked again; it opens with
					// StreamMetadata.empty() at once.
					if (isNewBadHtml(item.uri))
					{
						pendingTrack = item;

						Downloader.DownloadListener listener = new Downloader.DownloadListener()
						{
							@Override
							public final void onMetadata(StreamMetadata metadata)
							{
								if (metadata == null)
								{
									// Remember the stream that gave no info
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}

							@Override
							public final void onStatus(String uri, int code)
							{
							}
						};
						Downloader htmlTask = new Downloader(listener);
						trackInfoTask = htmlTask;

						// The download result arrives in onMetadata, which passes it to
						// showTrackInfo.
						htmlTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrack = item;

					// Files use a listener of their own that receives the tag info.
					TrackInfoListener listener = new Audio119889_FileInfoListener(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String sourceUri = item.uri;
							// Assets are opened under the playlist folder: folder "audio" and uri
							// "a.mp3" open "audio/a.mp3". A null or empty folder uses the uri as
							// is.
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								sourceUri = folder + "/" + sourceUri;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(sourceUri);
							task.execute(new AssetFileDescriptor[] { descriptor });
						}
						catch (IOException error)
						{
							error.printStackTrace();
							// On an unreadable asset the fetch is dropped and the info dialog
							// shows only the title and description.
							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(DIALOG_PROGRESS);

										infoTitle = item.title;
										infoArtist = "";
										infoAlbum = "";
										infoYear = "";
										infoShoutcast = "";
										infoDescription = item.description;
										infoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Without a pending track there is nothing to fetch, so the progress dialog is
				// removed through the handler.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat radio items that match the stored modes; an unknown repeat
	 * mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		MenuItem shuffleModeSubmenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeSubmenu != null)
		{
			SubMenu menuShuffle = shuffleModeSubmenu.getSubMenu();
			if (menuShuffle != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem checkItem = menuShuffle.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeSubmenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeSubmenu != null)
		{
			SubMenu menuRepeat = repeatModeSubmenu.getSubMenu();
			if (menuRepeat != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkItem = menuRepeat.findItem(itemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request: for the three sound codes a grant sets the sound for
	 * the pending track and a denial does nothing. Other codes go to the base class. The pending
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		boolean handled = false;
		switch (requestCode)
		{
		case REQUEST_SET_NOTIFICATION:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
			handled = true;
			break;

		case REQUEST_SET_ALARM:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(_pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
			handled = true;
			break;

		case REQUEST_SET_RINGTONE:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		_pendingPermissionType = -1;
		_pendingTrackIndex = -1;
	}

	/**
	 * When coming back to an expandable list, ads refresh and the playlist is rebuilt the way it
	 * last was: EXPANDED lists expand again, SAVED lists reload with the one-day age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio119889_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Playlist had been previously expanded, so expand again...
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Playlist had been previously saved, so load again...
				loadPlaylist(DEFAULT_PLAYLIST_LOAD_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch, the last stream without metadata, the info dialog state and text,
	 * the refresh progress flags and the title.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable(KEY_PENDING_TRACK, pendingTrack);
		}

		savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// not written and onCreate reads 0.
		if (showingTrackInfo && infoDialogView != null)
		{
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, infoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, infoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, infoDescription);

		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTIONBAR_IS_READY, startProgressPending);

		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the playback service unless already bound or binding, registers each of the three
	 * receivers once, and refreshes the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// playerType is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			// Create the service
			Intent intent = new Intent("com.melnetra.radio1077estrie.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);

			// Set before binding so a second onStart before the callback does not bind again.
			serviceBinding = true;

			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Use BroadcastReceivers for player, ringtone and playlist messages
		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters it and clears the field, pairing each registration with one
			// unregistration.
			IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
			filter.addAction("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED");
			filter.addAction("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED");
			filter.addAction("com.melnetra.radio1077estrie.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melnetra.radio1077estrie.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI to reflect changes
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters receivers and drops cached views so they are looked up
	 * again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio119889_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Unbind from service
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// setTrackTitle and updateSeekBar look these up again when null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Colors the player bar with the toolbar background when one is given (-1 means none), then
	 * recolors the controls with the accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int accent)
	{
		if (background != -1)
		{
			toolbarColor = background;
			LinearLayout playerBar = findViewById(R.id.music_controls);
			if (playerBar != null)
			{
				playerBar.setBackgroundColor(toolbarColor);
			}
		}

		applyColorScheme(accent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Picks the accent: with -1 it is the contrast color of the toolbar theme background,
	 * otherwise the given value. The tint is a dimmed mix of that background and the accent.
	 * Buttons, title and times use the accent; shuffle and repeat start in the tint until their
	 * indicators are updated.
	 */
	private void applyColorScheme(int accent)
	{
		if (accent == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, theme));
			}
		}
		else
		{
			accentColor = accent;
		}
		// Without a toolbar theme attribute the tint equals the accent.
		tintColor = accentColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, theme), accentColor);
		}

		ImageView image;
		image = findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		image = findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Builds the "listening to" text for a track: its title with artist, album and year when known, or its uri when
	 * it has no title.
	 *
	 * @param currentSong
	 *            the audio item currently listening to
	 * @return a text message
	 */
	private String getListeningToText(AudioItem currentSong)
	{
		String status;
		if (currentSong != null)
		{
			status = currentSong.title;
			if (status == null || status.length() <= 0)
			{
				status = currentSong.uri;
				if (status == null || status.length() <= 0)
				{
					status = "";
				}
			}
			else
			{
				String artist = currentSong.artist;
				String album = currentSong.album;
				String year = currentSong.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
				// with album "B" as well it gives "Song (A, B, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					status += " (";
					if (hasArtist)
					{
						status += artist;
						if (hasAlbum)
						{
							status += ", " + album;
						}
						if (hasYear)
						{
							status += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						status += album;
						if (hasYear)
						{
							status += ", " + year;
						}
					}
					else if (hasYear)
					{
						status += year;
					}
					status += ")";
				}
				// Remote tracks also get their uri after a space.
				if (currentSong.isRemote())
				{
					if (status.length() > 0)
					{
						status += " ";
					}
					status += currentSong.uri;
				}
			}
		}
		else
		{
			status = "";
		}

		String text = getString(R.string.listening_to, status);

		return text;
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		String typeLabel;
		switch (ringtoneType)
		{
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		}
		return typeLabel;
	}

	/**
	 * Second step of the sound flow. It stores the request, then asks for storage write
	 * permission, showing a confirm dialog first when the platform says a rationale is due. When
	 * already granted it sets the sound at once and clears the pending request.
	 */
	private void requestStoragePermission(int permissionType, int trackIndex)
	{
		// Remember the request until the permission is answered
		_pendingPermissionType = permissionType;
		_pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{

			// We don't have permission yet.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type doubles as the request code, which
							// onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Audio119889.this, new String[]
							{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, _pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							_pendingPermissionType = -1;
							_pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						_pendingPermissionType = -1;
						_pendingTrackIndex = -1;
					}
				});

			}
			else
			{

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]
				{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		}
		else
		{
			// The permission has already been granted, use it...
			switch (permissionType)
			{
			// Example: REQUEST_SET_ALARM (3) maps to RingtoneManager.TYPE_ALARM for the stored
			// track.
			case REQUEST_SET_RINGTONE:
				setRingtone(_pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtone(_pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtone(_pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			_pendingPermissionType = -1;
			_pendingTrackIndex = -1;
		}
	}

	/**
	 * Last step: checks that external storage is mounted, the index valid and the track settable,
	 * then starts SetRingtoneService with the item, playlist folder and sound type. Each failure
	 * shows a toast instead.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					// Live streams cannot be set. A ringtone is refused when hasTelephony is false;
					// notification and alarm sounds are not.
					if (audioItem.type.isStream())
					{
						Toast.makeText(Audio119889.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(Audio119889.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(Audio119889.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio119889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio119889.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the label up lazily and ignores the call when the layout has none.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes the position current and, when the adapter has an item there and the service exists,
	 * hands the service this list and starts playing that index.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The item is taken from the adapter, not the playlist; a null adapter skips playback,
		// though the index is already set.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoplay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view makes the next updateSeekBar set the title from the service.
			trackTitleView = null;

			// When not bound, bindService is called with the play intent; otherwise the seek bar
			// is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * @param title
	 *            the text shown as the track title
	 */
	private void setTrackTitle(String title)
	{
		// Stored first so the title survives recreation even when the view is missing.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts a rebuild of the playlist by the manager: an expander with the path, current modes
	 * and owner class is stored as the manager's current playlist, and an EXPAND intent carries
	 * the resource arrays and file name with save-after set. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, with the refresh progress shown meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119889_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = PLAYLIST_NAME;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio119889_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119889_track_files);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119889_track_titles);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119889_track_descriptions);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119889_track_types);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// The first call creates the adapter with this activity as click and context-menu
				// listener; later calls only swap its playlist.
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119889);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Scrolls back to the row saved by savePlaybackPosition, or to the top.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh plays track 0 when the service is stopped, or paused on another
			// list.
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track when the lists match
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new list nothing happens. If the service has a list that is not
		// the same list, it keeps it. Otherwise the service's current track and player state are
		// carried onto the new list before the handover.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// In both calls shown here the field already holds newPlaylist, so this compares
				// the service's list with the new one.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Choose current track
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when it points at the item the service
					// reports as current; else that item is searched for in the new list, first by
					// identity, then by uri.
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem trackFromService = audioService.getCurrentItem();
						if (trackFromService != null)
						{
							// Example: the service plays X with index -1, indexOf finds nothing
							// and indexOfUri finds X's uri at 4, so the new list starts at 4.
							position = newPlaylist.indexOf(trackFromService);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(trackFromService.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					// A position outside the new list, such as -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// A service that had no list gets the new one without any carry-over.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reads the repeat mode saved by setRepeatMode, OFF by default. The playlist and service
	 * fallbacks run only when the preferences object is null; a stored name that is not a
	 * RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// First try from preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			mode = Playlist.RepeatMode.valueOf(settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			// Then try from current playlist
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, SEQUENTIAL by default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// First try from preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			mode = Playlist.ShuffleMode.valueOf(settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			// Then try from current playlist
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME if it is no older than maxAgeMills; the answer
	 * comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which then starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMills)
	{
		Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.action.LOAD", null, this, Audio119889_PlaylistManager.class);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 when none) and, with a playlist, its player state name
	 * and current index in the activity's preferences.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service whose playlist isSameAs the local one.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 it returns true; from 23 on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);

		}
		else
		{
			return true;
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise remembers the request
	 * in startProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Collapses the action view if present and always clears the deferred request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (trackToast == null)
			{
				trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (trackToast != null)
			{
				trackToast.setText(message);
				trackToast.show();
			}
		}
	}

	/**
	 * First step of the sound flow when settings cannot be written: stores the request and asks
	 * the user to open the write-settings screen for this package. OK opens it with
	 * REQUEST_MANAGE_WRITE_SETTINGS; Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex)
	{
		// Remember the request until the settings screen returns
		_pendingPermissionType = permissionType;
		_pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.melnetra.radio1077estrie"));
					startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					_pendingPermissionType = -1;
					_pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				_pendingPermissionType = -1;
				_pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119889.PlaylistManager.action.SAVE", null, this, Audio119889_PlaylistManager.class);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio119889_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing this screen's list, play
	 * otherwise.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			boolean enabled = !showPause;
			if (!enabled)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (!showPause)
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the mode on the local list and on the service's list, shuffling each when turning
	 * shuffle on, then redraws the indicator, stores the mode name and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist updatePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (updatePlaylist != null)
		{
			updatePlaylist.shuffleMode = mode;
			// The service's list is shuffled as well, unless isSameOrder reports it as the local list
			// already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !updatePlaylist.isSameOrder(playlist) : true))
			{
				updatePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * @param url
	 *            the stream to ask about
	 * @return false when the url is null or the last one that gave no info
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean result;

		if (url == null || url.equals(lastBadHtml))
		{
			result = false;
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Sets the repeat mode on the service and the local list, redraws the indicator, stores the
	 * mode name and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Active shuffle is drawn in the accent color, sequential in the dimmed tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton image = findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Repeat-one uses its own icon; both active repeat modes are drawn in the accent color and OFF
	 * in the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (mode)
			{
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Refreshes the slider from the service: disabled unless playing this list; when prepared it
	 * sets max, position and both times, and starts the one-second updater while playing. It also
	 * installs the drag listener and updates the play/pause buttons.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				// No player yet
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position or duration of -1 shows as 0:00.
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTime(TimeFormat.format(dur));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Only a playing service starts the updater, which reposts itself while
					// playback lasts.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, ONE_SECOND);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only when it holds this list; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Must reflect the seek in the service
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean changedByUser)
					{
						if (changedByUser)
						{
							// User dragged the slider
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * Called when a fetch ends: clears the task and pending track, then on the handler closes the
	 * progress dialog, fills the info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_PROGRESS);

					String newLine = System.getProperty("line.separator");

					// Stream metadata adds the current song under the title and builds the stream
					// info text line by line; empty or missing metadata leaves only the title and
					// description.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						if (metadata.getSongTitle().length() > 0)
						{
							infoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else
						{
							infoTitle = item.title;
						}
						// A nonzero status shows the online text, zero the offline text.
						infoShoutcast = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						infoShoutcast += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						infoShoutcast += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						infoShoutcast += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						infoShoutcast += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
						infoDescription = item.description;
						infoScrollY = 0;
					}
					else
					{
						infoTitle = item.title;
						infoArtist = "";
						infoAlbum = "";
						infoYear = "";
						infoShoutcast = "";
						infoDescription = item.description;
						infoScrollY = 0;
					}

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the cache service exists, the key is non-empty and a file exists at its cache
	 * path.
	 */
	private boolean isValidLocalItem(String key)
	{
		return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getItemPath(key)).exists();
	}

	/**
	 * Updates the slider and current time from the service every second, reposting itself only
	 * while the service reports playing; it stops once seekBar is null or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormat.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, ONE_SECOND);
					}
				}
			}
		}
	};

}
