/*
 * Shows one fixed playlist of audio tracks, lets the user play, pause, seek, shuffle, repeat and
 * share them, and lets the user set a track as a ringtone, notification or alarm sound. Playback
 * runs in AudioService: the activity binds to it in onStart, sends it commands as start intents,
 * and mirrors its state through broadcasts caught by AudioServiceReceiver. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio119442_PlaylistManager, whose
 * results arrive through PlaylistManagerReceiver and are handed over through that manager's static
 * current playlist. The local playlist, the bound service and cached views are shared fields read
 * by most methods, so receivers and UI updates check each of them for null. Shuffle and repeat
 * choices are stored in shared preferences and reapplied to every playlist that is loaded or
 * expanded.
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

/**
 * Row taps and row context menus come back through the two PlaylistAdapter listener interfaces,
 * because refreshList passes this activity to the adapter as both listeners.
 */
public class Audio119442 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop, so it only runs while the activity is
	 * started. Every broadcast is ignored unless the local playlist matches the service's
	 * playlist, so a service playing another playlist never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED".equals(action))
				{
					String sPlayerState = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
					intent.getIntExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws if the extra is missing or does not name a PlayerState
					// constant, so the service must always send a valid state name.
					AudioService.PlayerState ePlayerState = AudioService.PlayerState.valueOf(sPlayerState);

					switch (ePlayerState)
					{
					case Stopped:
						// The seek bar reference is cleared in onStop, so it may have to be found
						// again here before it can be reset.
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						// Stopping the blinker alone could leave the time view in its hidden
						// phase, so it is forced visible each time blinking ends.
						if (blinker != null && blinkView != null)
						{
							blinker.stop();
							blinkView.setVisibility(View.VISIBLE);
						}

						// A stop clears the title, but the "no track" message is kept when it is
						// already showing.
						if (statusText != null && ! statusText.equals(Audio119442.this.getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// While preparing, the title already shows the service's now playing text and
					// the pause button is shown, even though no position exists yet.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && blinkView != null)
						{
							blinker.stop();
							blinkView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinker != null && blinkView != null)
						{
							blinker.stop();
							blinkView.setVisibility(View.VISIBLE);
						}
						break;

					// Only the paused state starts the blinker; the time view then flashes until
					// another state stops it.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) blinker.start();
						break;

					default:
						break;
					}

					// Every state change redraws all rows, so rows that depend on the player state
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position broadcasts are dropped while no seek bar is cached, which is the
					// case after onStop until updateSeekBar finds it again.
					if (seekBar != null)
					{
						int iSeekPosition = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", 0);
						seekBar.setProgress(iSeekPosition);
						setCurrentTime(TimeFormat.format(iSeekPosition));
					}
				}
				else if ("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String status;

					status = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the "no track" message; with the service
					// stopped, any other text is blanked unless the current status already is that
					// message.
					if (status == null || status.length() == 0)
					{
						status = Audio119442.this.getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null && ! statusText.equals(Audio119442.this.getString(R.string.no_track)))
						{
							status = "";
						}
					}

					setTrackTitle(status);
				}
				else if ("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.melnetra.radio1077estrie.broadcast.ERROR".equals(action))
				{
					String text = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
					if (text != null) setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Handles the results of load, expand and save requests sent to Audio119442_PlaylistManager;
	 * the playlist itself is not in the intent but is read from the manager's static current
	 * playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because it must compare the
				// service's playlist with the old local one; after the assignment it would test
				// the new one.
				boolean bSyncPlaylist = audioService != null
				                     && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist loadedPlaylist;
				// The saved modes come from preferences, so the user's current shuffle and repeat
				// choice overrides whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				loadedPlaylist = Audio119442_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncWithService moves the loaded list's current index to the track the
					// service is playing and copies the player state, before the list is shown.
					syncWithService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only a loaded playlist is written back here; the expand request sent by
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					// The service gets the new list again when it had none or held the old local
					// list, and its retry count is reset.
					if (bSyncPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// A paused track in this playlist resumes blinking after the reload, since the
					// view state was rebuilt.
					if (audioService != null
					 && isPlayingCurrentPlaylist()
					 && audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so one is built from the resource arrays by
				// the manager instead.
				expandPlaylist();
			}
			else if ("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same sequence as for a loaded playlist, without saving, because the expand
				// request already carries SAVE_AFTER_EXPANDING.
				boolean bSyncPlaylist = audioService != null
				                     && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist expandedPlaylist;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				expandedPlaylist = Audio119442_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (bSyncPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh action view is collapsed
				// after every expand result.
				hideRefreshAction();
			}
			else if ("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String sPlaylistStatus = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS");
				if (sPlaylistStatus != null)
				{
					// Enum valueOf throws on an unknown status name; only ERROR_EXPANDING needs a
					// reaction, which ends the refresh action.
					PlaylistStatus eStatus = PlaylistStatus.valueOf(sPlaylistStatus);

					switch (eStatus)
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
		public SetRingtoneReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.melnetra.radio1077estrie.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Runs in the background to reconcile the cache entries of this playlist's tracks with the
	 * files on disk and with the service's player state. It returns a Boolean telling whether any
	 * entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheCleanupTask extends AsyncTask<Object, Object, Object>
	{
		Audio119442 owner;

		public CacheCleanupTask() {}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean bCacheChanged = false;

			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean bCacheEnabled = CacheSettings.isCacheEnabled();
				boolean bQueueEnabled = CacheSettings.isDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean bLocalPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item for the comparisons below.
					AudioItem currentItem = bLocalPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int nTrackCount = owner.playlist.size();

					// The loop checks isCancelled on each pass, so cancel(true) from onStop ends
					// the scan between tracks.
					for (int ii = 0; ii < nTrackCount && !isCancelled(); ++ii)
					{
						AudioItem audioItem = owner.playlist.getItem(ii);

						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							boolean sameAndCurrent = audioItem.isSameAs(currentItem);

							if (owner.audioCacheService.hasItem(fromUri))
							{
								boolean bRemoveItem = false;

								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
								// A downloaded entry keeps its flag only if caching is enabled and
								// its file is still on disk. With caching disabled, every downloaded
								// entry in the list has its flag cleared.
								if (cacheItem.downloaded)
								{
									// Keep the flag only if caching is enabled and the cached file exists
									boolean bFileExists = false;

									if (bCacheEnabled
									 && owner.audioCacheService != null
									 && fromUri != null
									 && fromUri.length() > 0)
									{
										String filePath = owner.audioCacheService.getItemPath(fromUri);
										File file = new File(filePath);
										bFileExists = file.exists();
									}

									if (!bFileExists) bRemoveItem = true;
								}

								if (bRemoveItem)
								{
									owner.audioCacheService.setItemFlag(fromUri, false);
									bCacheChanged = true;
								}

								// The status is read from the entry fetched before the flag was
								// cleared, so such an entry can still be re-queued below.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued entries are requested again only when downloads are
								// enabled and the track is downloadable and not a stream.
								if (bQueueEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									// Make sure this track is enqueued
									if (audioItem.isDownloadable() && !audioItem.type.isStream())
									{
										owner.audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if (cacheStatus == CacheItem.CacheStatus.PLAYING
							          || cacheStatus == CacheItem.CacheStatus.STREAMING)
								{
									// A playing or streaming mark is reset to STOPPED for each
									// track that is not the service's current track in this
									// playlist.
									if (!bLocalPlaylist || !sameAndCurrent)
									{
										owner.audioCacheService.setItemStatus(fromUri,
										                                  CacheItem.CacheStatus.STOPPED);
										bCacheChanged = true;
									}
								}
							}

							// The service's current track then gets its mark from the live player:
							// STREAMING or PLAYING when playing, PAUSED when paused; a stopped
							// current track keeps the mark it already had.
							if (bLocalPlaylist)
							{
								if (sameAndCurrent)
								{
									if (owner.audioService.isPlaying())
									{
										if (owner.audioService.isStreaming())
										{
											owner.audioCacheService.setItemStatus(fromUri,
											                                  CacheItem.CacheStatus.STREAMING);
											bCacheChanged = true;
										}
										else
										{
											owner.audioCacheService.setItemStatus(fromUri,
											                                  CacheItem.CacheStatus.PLAYING);
											bCacheChanged = true;
										}
									}
									else if (owner.audioService.isPaused())
									{
										owner.audioCacheService.setItemStatus(fromUri,
									                                      CacheItem.CacheStatus.PAUSED);
										bCacheChanged = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded flags are checked; play
					// marks are left untouched.
					int nTrackCount = owner.playlist.size();

					for (int ii = 0; ii < nTrackCount && !isCancelled(); ++ii)
					{
						AudioItem audioItem = owner.playlist.getItem(ii);

						if (audioItem != null)
						{
							String fromUri = audioItem.uri;

							if (owner.audioCacheService.hasItem(fromUri))
							{
								// See if the file still exists
								boolean bRemoveItem = false;

								CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);

								if (cacheItem.downloaded)
								{
									// Keep the flag only if caching is enabled and the cached file exists
									boolean bFileExists = false;

									if (bCacheEnabled
									 && owner.audioCacheService != null
									 && fromUri != null
									 && fromUri.length() > 0)
									{
										String filePath = owner.audioCacheService.getItemPath(fromUri);
										File file = new File(filePath);
										bFileExists = file.exists();
									}

									if (!bFileExists) bRemoveItem = true;
								}

								if (bRemoveItem)
								{
									owner.audioCacheService.setItemFlag(fromUri, false);
									bCacheChanged = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					if (owner.audioCacheService != null)
					{
					}
				}
			}

			// Boxed so that onPostExecute can cast the result back to Boolean.
			return new Boolean(bCacheChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean bCacheChanged = (Boolean) result;
			// The list is not redrawn for a cancelled task or when no entry changed.
			if (!isCancelled() && bCacheChanged)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created with no looper argument, so it uses the looper of the thread that builds the
	 * activity, and runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String LAST_BAD_HTML_BUNDLE_KEY            = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_BUNDLE_KEY       = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_BUNDLE_KEY       = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY      = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_BUNDLE_KEY         = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_BUNDLE_KEY         = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_BUNDLE_KEY        = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_BUNDLE_KEY          = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY     = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY   = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_READY_BUNDLE_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_BUNDLE_KEY              = "StatusText";

	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID                 = 2;
	private static final int GET_TRACK_INFO_DIALOG_ID             = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	// Sound request ids, used both as permission request codes and context menu groups
	private static final int RINGTONE_REQUEST     = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST        = 3;

	private static boolean         showAtStart = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable asks it about the "material"
	 * theme.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Set when the binding connects and cleared in onDestroy; every caller checks it for null
	 * because commands may arrive before binding.
	 */
	private AudioService           audioService;
	private boolean                cacheServiceBound;
	private AudioCacheService      audioCacheService;

	protected RecyclerView         recyclerView;
	protected LinearLayoutManager  layoutManager;
	private SeekBar                seekBar;
	private TextView               totalTimeView;
	private ImageButton            playButton;
	private ImageButton            pauseButton;
	private TextView               blinkView;
	private TextView               trackTitleView;

	/**
	 * The local playlist; after onServiceConnected it may be the very object the service holds, so
	 * changes to it then reach the service as well.
	 */
	private Playlist               playlist;
	/**
	 * Restored from the bundle or computed from the resource arrays; decides whether onStop saves
	 * and onRestart reloads the playlist.
	 */
	private boolean                playlistExpandable;
	/**
	 * Keeps the refresh menu item in onCreateOptionsMenu; saved across recreation.
	 */
	private boolean                needRefreshAction;
	private CacheListener          trackInfoHolder;

	/**
	 * Sound type and row waiting on a permission answer; -1 in either means no request is pending,
	 * and both are reset once it is handled or refused.
	 */
	private int                    pendingType         = -1;
	private int                    pendingPosition     = -1;

	private PlayerType             playerType          = PlayerType.STREAM;

	private Toast                  toast               = null;

	int                            listeningTheme      = -1;
	/**
	 * Starting tints only; applyToolbarTheme replaces both from the theme or the toolbar swatch.
	 */
	private int                    activeColor         = 0xDFFFFFFF;
	private int                    inactiveColor       = 0xDFFFFFFF;
	int                            trackInfoScrollY;
	/**
	 * Asks for the first track to start once both the playlist and the service are available;
	 * cleared in onCreate and after use.
	 */
	private boolean                startProgressPending;
	/**
	 * True when the refresh action was asked to show before the menu item existed, so
	 * onCreateOptionsMenu expands it later.
	 */
	private boolean                startProgressWhenReady;

	/**
	 * serviceBound follows the connection callbacks, while bindRequested stops onStart from
	 * binding twice before the first connection arrives.
	 */
	private boolean				   serviceBound        = false;
	private boolean                bindRequested       = false;

	/**
	 * Current blink phase, flipped on each blinker tick.
	 */
	private boolean                blinkOn             = false;
	private MenuItem               refreshItem;

	private AudioServiceReceiver   audioServiceReceiver;
	private SetRingtoneReceiver    setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private int                    toolbarColor;
	/**
	 * Last text given to setTrackTitle, saved in the bundle so the title survives recreation.
	 */
	private String                 statusText;
	/**
	 * Track whose info dialog is being prepared; saved as a Parcelable so the fetch starts again
	 * after recreation.
	 */
	AudioItem                      pendingTrackInfo;
	private boolean                retainingInstance;

	String                         trackInfoTitle;
	String                         trackInfoAlbum;
	String                         trackInfoArtist;
	String                         trackInfoYear;
	String                         trackInfoShoutcast;
	String                         trackInfoDescription;

	TrackInfoTask                  trackInfoTask;
	private View                   trackInfoView;
	/**
	 * True while the track info dialog should be shown; both dialog buttons clear it and the
	 * bundle carries it across recreation.
	 */
	boolean                        showingTrackInfo;

	private int                    displayRotation     = -1;

	private CacheCleanupTask       cacheTask;

	/**
	 * Volatile, so a write from any thread is visible to the reads in hasHtmlChanged and
	 * onSaveInstanceState.
	 */
	volatile String                lastBadHtml;

	/**
	 * Switches for the context menu entries and for the share item in the options menu; each
	 * context action checks its switch again when selected.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * Builds the "listening to" text. For example, title "Show" with no artist, album "Live" and
	 * year "2020" gives "Show (Live, 2020)", with the uri appended if the item is remote. Without a
	 * title only the uri is used and no details are added.
	 */
	private String formatTrackLabel(AudioItem track)
	{
		String title = "";

		if (track != null)
		{
			// If present, use the track title
			if (track.title != null && track.title.length() > 0)
			{
				title = track.title;

				// Include the artist/album/year if present
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// Append the link if the item is remote
				if (track.isRemote())
				{
					if (title.length() > 0) title += " ";
					title += track.uri;
				}
			}

			// else fall back to the link
			else if (track.uri != null && track.uri.length() > 0)
			{
				title = track.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Called after the system write-settings screen closes; if writing is now allowed, the
		// remembered sound request goes on to the storage permission step, otherwise it is
		// dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					saveToStorage(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only later
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			writeSettings = true;
		}
		else
		{
			if (Settings.System.canWrite(this)) writeSettings = true;
		}

		return writeSettings;
	}

	/**
	 * Stores the request first, because the permission dialog and callbacks read it later. With
	 * storage permission granted, the request code is mapped to a RingtoneManager type and handed
	 * to setAsSound, then cleared. Otherwise a rationale dialog or a direct permission request
	 * follows, using the request code as the permission request code so onRequestPermissionsResult
	 * can tell which sound was asked for.
	 */
	private void saveToStorage(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		boolean writeStorage = ContextCompat.checkSelfPermission(this,
		                                                         Manifest.permission.WRITE_EXTERNAL_STORAGE)
		                                              == PackageManager.PERMISSION_GRANTED;
		if (writeStorage)
		{
			switch (type)
			{
			case RINGTONE_REQUEST:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_REQUEST:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_REQUEST:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The pending type doubles as the permission request code, so it is
							// passed here unchanged.
							ActivityCompat.requestPermissions(Audio119442.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingType);
							break;

						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
	}

	/**
	 * True when there is no TelephonyManager or the device reports a phone type; the ringtone
	 * entry and the ringtone action both depend on it.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the age limit in
	 * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.action.LOAD", null, this,
		                           Audio119442_PlaylistManager.class);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119442_playlist.json");
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * The binder must be a ServiceBinder whose reference holds the AudioService; any other binder
	 * fails the casts.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService =
					((AudioService) ((ServiceBinder) binder).serviceReference.get());
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				if (blinker != null) blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist otherPlaylist = audioService.getPlaylist();

				// An empty service gets the local playlist without autoplay; a service holding the
				// same playlist wins instead, and the local field and adapter switch to the
				// service's object so both share index and state.
				if (otherPlaylist == null || otherPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSameAs(otherPlaylist))
				{
					playlist = otherPlaylist;

					audioService.retryCount = 0;
					audioService.setAutoplay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(otherPlaylist);
					}
				}

				// A first track requested before binding starts here once the service is known.
				if (startProgressPending)
				{
					playTrack(0);
					startProgressPending = false;
				}
			}

			// Indicators are repainted on every connection because the service may report
			// different modes than the ones shown before binding.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Keeps the cache service reference and then asks it to use this activity's own cache
			// file.
			audioCacheService =
					((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());

			cacheServiceBound = true;

			audioCacheService.requestCacheFile("Audio119442_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The track info holder is dropped with the connection, since it belongs to the cache
			// service.
			trackInfoHolder = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; the controller decides
	 * the timing and is started only while paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (blinkView != null)
			{
				if (blinkOn)
					blinkView.setVisibility(View.VISIBLE);
				else blinkView.setVisibility(View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});

	/**
	 * Clears the task and pending track at once so a later progress dialog cancel does nothing,
	 * then posts the rest to the UI thread. For example, item title "Show" with song title "Live
	 * set" becomes "Show", two line separators, then "Live set"; a nonzero status selects the
	 * online text. Artist, album and year are blanked, which hides those sections in
	 * onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata meta)
	{
		trackInfoTask = null;
		pendingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG_ID);

					String lineSep = System.getProperty("line.separator");

					if (meta == null || meta == StreamMetadata.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (meta.getSongTitle().length() > 0)
						{
						trackInfoTitle = audioItem.title + lineSep + lineSep + meta.getSongTitle();
						}
						else trackInfoTitle = audioItem.title;

						String streamStatus = meta.status != 0
								 ? getString(R.string.metadata_status_online)
								 : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = streamStatus + lineSep
						                   + getString(R.string.metadata_current_listeners,
						                               meta.currentListeners, meta.uniqueListeners) + lineSep
						                   + getString(R.string.metadata_peak_listeners,
						                               meta.peakListeners) + lineSep
						                   + getString(R.string.metadata_max_listeners,
						                               meta.maxListeners) + lineSep
						                   + getString(R.string.metadata_bitrate,
						                               meta.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG_ID);

					hasHtmlChanged(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it active; every other mode resets the shuffle icon
	 * with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffles the local playlist, then the service's playlist only when its order differs from
	 * the local one; when both are the same object the order already matches, so it is not
	 * shuffled twice. The mode is stored under PLAYLIST_MODE with a synchronous commit, and the
	 * message, if any, is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist otherPlaylist;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		otherPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (otherPlaylist != null)
		{
			otherPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || otherPlaylist.isSameOrder(playlist) == false)
				{
					otherPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save preference
		SharedPreferences state = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted active, OFF
	 * and unknown values inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatImage = findViewById(R.id.indicator_repeat);

		if (repeatImage != null)
		{
			switch (mode)
			{
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode goes to the service and the local playlist, then is stored under REPEAT_MODE, where
	 * getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		// Save preference
		SharedPreferences state = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * One Toast is created and reused, so quick successive messages replace the text instead of
	 * queuing separate toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String getAudioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws for any type other than ringtone, notification or alarm, so callers pass only those
	 * RingtoneManager types.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio119442_activity_title);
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

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen counts as reachable only when the static theme helper reports the
		// "material" theme reachable.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before any track
	 * starts.
	 */
	@Override
	public final void onTrackClick(int pos)
	{
		if (pos < 0) return;

		playTrack(pos);
		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position;
	 * onContextItemSelected reads both back. Track info needs a non-null item, and the ringtone
	 * entry is offered only on phone devices.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem audioItem = playlist.getItem(pos);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneDevice())
			{
				menu.add(RINGTONE_REQUEST,
				         pos,
			             0,
			             R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(NOTIFICATION_REQUEST,
				         pos,
				         0,
				         R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{

				menu.add(ALARM_REQUEST,
				         pos,
				         0,
				         R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4,
				         pos,
						 0,
				         R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Controls are inflated before the buttons are looked up, and the saved state is restored
	 * before the playlist is chosen. The playlist then comes from one of three paths: an
	 * expandable playlist is loaded by the manager, a fixed one is built at once from resource
	 * arrays, and while the manager is busy nothing new is started.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio119442_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatImage = findViewById(R.id.indicator_repeat);
		if (repeatImage != null) repeatImage.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listeningTheme == -1)
		{
			listeningTheme = AppInfo.getDefaultNameId(this);
		}

		boolean bTrackInfoPending;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);

			pendingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
			// The track info flow counts as pending when a fetch or an open dialog was saved; it
			// makes the playlist load below use an age limit of zero.
			bTrackInfoPending = pendingTrackInfo != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);

			// A restored title is shown at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
		}
		else
		{
			bTrackInfoPending = false;
		}

		startProgressPending = false;

		// Starting a second load while the manager is still loading or expanding is avoided; in
		// that case only the flags and the refresh action are brought up to date.
		if (Audio119442_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this,
			                                R.array.Audio119442_track_types,
			                                R.array.Audio119442_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAgeMillis;
				if (showingTrackInfo || bTrackInfoPending)
				{
					maxAgeMillis = 0;
				}
				else
				{
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, an age limit of one day for the saved
					// playlist.
					maxAgeMillis = 1000 * 60 * 60 * 24;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A playlist that is not expandable is built synchronously from the track arrays,
				// with the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio119442/playlist_575876_580972_119442";

				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
				           R.array.Audio119442_track_files,
				           R.array.Audio119442_track_titles,
				           R.array.Audio119442_track_descriptions,
				           R.array.Audio119442_track_types);
			    trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			    trackExpander.shuffleMode = getShuffleMode();
			    trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
			    playlist = trackExpander.build();

			    refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
				                                R.array.Audio119442_track_types,
				                                R.array.Audio119442_track_files);
				// Only a fresh start needs the flags recomputed; after recreation they came from
				// the bundle.
				needRefreshAction = playlistExpandable;
			}

			if (Audio119442_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The rotation at creation is recorded when a display is available.
		if (display != null) displayRotation = display.getRotation();

		// -1 means no toolbar text colour yet, so the controls take colours from the toolbar theme
		// until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it each
	 * time it is shown; both ways of closing it clear showingTrackInfo so it is not restored.
	 * Cancelling the progress dialog cancels any running fetch and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case TRACK_INFO_DIALOG_ID:
			trackInfoView = LayoutInflater.from(
					this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;

		case GET_TRACK_INFO_DIALOG_ID:
			dialog = new ProgressDialog(this);

			ProgressDialog pdialog = (ProgressDialog) dialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfo = null;
						removeDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The refresh item is kept only when a refresh action is needed; a progress request that
	 * arrived before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// Any running info fetch is cancelled and the service reference dropped, so late callbacks
		// find nothing to act on.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfo = null;

		audioService = null;
	}

	/**
	 * The repeat items act only with a playlist present, and the result is also true whenever the
	 * base class handles the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean result = false;

		switch (menuItem.getItemId())
		{
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		}

		switch (menuItem.getItemId())
		{
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.refresh:
			// The scroll position is saved first, since refreshList restores it after the expanded
			// playlist arrives.
			savePosition();
			expandPlaylist();

			getAudioEventName();
			getActivityTitleForAnalytics();

			result = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		// With a prepared service the message is the now playing text, except the "no track"
		// message, plus the current item's uri when remote; otherwise it is the label of the local
		// current track, and an empty message falls back to the app name.
		case R.id.share:
			{
				String message = "";
				AudioItem audioItem;

				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
					 && trackTitle.length() > 0
					 && trackTitle.equals(Audio119442.this.getString(R.string.no_track)) == false)
					{
						message = getString(R.string.listening_to, trackTitle);
					}

					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = formatTrackLabel(playlist.getCurrentItem());
				}

				if (message.length() == 0) message = getString(R.string.listening_to,
				                                               AppInfo.getAppName(this, listeningTheme));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
			}

			result = true;
			break;
		}

		// Preserve the base class return value
		result = result || super.onOptionsItemSelected(menuItem);

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving here keeps the scroll position and current track whenever the activity leaves the
		// foreground.
		savePosition();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of the artist, album, year, stream and description sections is
	 * hidden when its text is empty or null. For the progress dialog, this is where the fetch for
	 * pendingTrackInfo is started, so the request also runs again after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else textView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog's layout pass, when
                            // the saved offset can apply.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
					}
				}
			}
		}

		else if (id == GET_TRACK_INFO_DIALOG_ID)
		{
			final AudioItem trackItem = pendingTrackInfo;

			if (trackItem != null)
			{
				// Streams are fetched with Downloader unless their uri equals the last page
				// recorded as bad, in which case the dialog opens without stream metadata.
				if (trackItem.type.isStream())
				{
					// Fetch the stream metadata unless this page already failed to parse
					if (hasHtmlChanged(trackItem.uri))
					{
						pendingTrackInfo = trackItem;

						Downloader.DownloadListener listener =
								new Audio119442_StreamInfoListener(this, trackItem);

						Downloader streamTask = new Downloader(listener);
						trackInfoTask = streamTask;
						streamTask.execute(trackItem.uri);
					}
					else
					{
						showTrackInfo(trackItem, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfo = trackItem;

					TrackInfoListener listener =
							new Audio119442_FileInfoListener(this, trackItem);

					if (trackItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String assetPath = trackItem.uri;

							// An asset in a folder is opened under that folder, for example folder
							// "music" and uri "a.mp3" give "music/a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && folder.equals("") == false)
							{
								assetPath = folder + "/" + assetPath;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							assetTask.execute(afd);
						}
						catch (IOException exception)
						{
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfo = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(GET_TRACK_INFO_DIALOG_ID);
										showTrackInfo(trackItem, StreamMetadata.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = infoTask;
						infoTask.execute(trackItem.uri);
					}
				}
			}
			else if (handler != null)
			{
				// Without a pending track the progress dialog is removed through a post instead of
				// during its own preparation.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes: any shuffle mode other than
	 * SEQUENTIAL checks "on", and repeat defaults to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int itemId;
		SubMenu submenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();

			if (submenu != null)
			{
				shuffleMode = getShuffleMode();
				itemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}

				item = submenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();

			if (submenu != null)
			{
				repeatMode = getRepeatMode();
				itemId = R.id.repeat_mode_off;
				switch (repeatMode)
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
				}

				item = submenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type chosen in saveToStorage; the pending request is cleared
	 * afterwards in every case, including unrelated codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case NOTIFICATION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * An expanded playlist is expanded again; a saved one is loaded with a one-day age limit, 1 *
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio119442_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long minDaysToExpand = 1;
				long minMillisToExpand = minDaysToExpand
			                       * 24
			                       * 60
			                       * 60
			                       * 1000;
				loadPlaylist(minMillisToExpand);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view so the restored dialog reopens at the
	 * same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfo != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingTrackInfo);
		}

		outState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_BUNDLE_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
	}

	/**
	 * The service is bound with BIND_AUTO_CREATE, which creates it if it is not running. Each
	 * receiver is registered only when its field is null, and onStop sets the fields back to null,
	 * so every start registers them once again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService if it's already running, and start it if it's not
		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;

			Intent startIntent =
					new Intent("com.melnetra.radio1077estrie.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
			bindService(startIntent,
			            serviceConnection,
			            Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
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
			IntentFilter filter =
					new IntentFilter("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET");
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
			IntentFilter filter =
					new IntentFilter("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * The playlist is saved only if the manager is not saving or expanding already. The cache task
	 * is cancelled, the service unbound and the receivers unregistered, and the cached title view
	 * and seek bar are cleared so later updates look them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (Audio119442_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * -1 means no swatch colour; then only the text colour is applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and starts it at the current index, 0 without a
	 * playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", playlist != null
				                                              ? playlist.getCurrentIndex()
				                                              : 0);
				intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAudioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AddReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
			// Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
				              getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
				              getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
				              getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Needs mounted external storage, a valid row and a track that is not a live stream; a
	 * ringtone also needs a phone device. The item, the playlist folder and the RingtoneManager
	 * type are then passed to SetRingtoneService.
	 */
	private void setAsSound(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;

				audioItem = playlist.isValidIndex(position)
				          ? playlist.getItem(position)
				          : null;

				if (audioItem != null)
				{
					if (audioItem.type.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						                               getSoundTypeName(type)),
						               Toast.LENGTH_LONG).show();
					}
					else if (isPhoneDevice() == false
					      && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						               Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_FOLDER",
						                playlist.folder);
						intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
					               Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage,
			               getSoundTypeName(type)),
			               Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The item id is the row position and the group id the action, as set in onTrackContextMenu. A
	 * sound request first needs the write-settings permission, then saveToStorage asks for the
	 * storage permission, so a sound is set only after both steps pass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result;
		Intent intent;

		int position = menuItem.getItemId();

		result = true;

		if (position != -1)
		{
			AudioItem audioItem;

			switch (menuItem.getGroupId())
			{
			case RINGTONE_REQUEST:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						saveToStorage(RINGTONE_REQUEST, position);
					}
					else requestWriteSettingsPermission(RINGTONE_REQUEST,
					                                    position);
				}
				break;

			case NOTIFICATION_REQUEST:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						saveToStorage(NOTIFICATION_REQUEST, position);
					}
					else requestWriteSettingsPermission(NOTIFICATION_REQUEST,
					                                    position);
				}
				break;

			case ALARM_REQUEST:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						saveToStorage(ALARM_REQUEST, position);
					}
					else requestWriteSettingsPermission(ALARM_REQUEST,
					                                    position);
				}
				break;

			// Group 4 is the share entry; its message is the formatted label of the chosen track,
			// with the app name used when the label is empty.
			case 4:
				if (shareEnabled)
				{
					intent = null;

					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String message = formatTrackLabel(audioItem);

							if (message.length() == 0)
							{
								message = getString(R.string.listening_to,
								                    AppInfo.getAppName(this, listeningTheme));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								       Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) startActivity(intent);
				}
				break;

			// Both branches do the same: remember the track and open the progress dialog, whose
			// preparation starts the fetch.
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioItem.type.isStream())
						{
							pendingTrackInfo = audioItem;
						}
						else
						{
							pendingTrackInfo = audioItem;
						}

						showDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;

			// Requests a download that starts playback when done, through the bound cache service
			// or, when it is not bound, through a DOWNLOAD start intent.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						String audioUri = audioItem.uri;

						if (audioCacheService != null)
						{
							audioCacheService.download(audioUri, false, true);
						}
						else
						{
							intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD",
							                    null,
							                    getApplicationContext(),
							                    AudioCacheService.class);
							intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioUri);
							intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAudioEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same as the previous group but without autoplay.
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
					{
						String audioUri = audioItem.uri;

						if (audioCacheService != null)
						{
							audioCacheService.download(audioUri, false, false);
						}
						else
						{
							intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD",
							                    null,
							                    getApplicationContext(),
							                    AudioCacheService.class);
							intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioUri);
							intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				playTrack(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause acts only when the row is the service's current track in this same playlist.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean isPlayingThisTrack =
							   playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isPlayingThisTrack)
					{
						audioService.retryCount = 0;
						audioService.setAutoplay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// Stop follows the same rule as pause.
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isPlayingThisTrack =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

					if (isPlayingThisTrack)
					{
						audioService.retryCount = 0;
						audioService.setAutoplay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// For the playing row, the service seeks to the start and the cached index is reset;
			// for any other row only the cached index is reset, which needs the cache service.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean isPlayingThisTrack =
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean update = false;

					if (isPlayingThisTrack)
					{
						audioService.retryCount = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemIndex(playlist.getUri(position), 0);
						}

						update = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemIndex(playlist.getUri(position), 0);
						update = true;
					}

					if (update)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file, directly when the cache service is bound and otherwise
			// through a DELETE start intent.
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							String audioUri = audioItem.uri;

							intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DELETE",
							                    null,
							                    getApplicationContext(),
							                    AudioCacheService.class);
							intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioUri);
							startService(intent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(menuItem);
			}
		}
		else
		{
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1, the active colour is a contrast colour for the toolbar theme background; otherwise
	 * it is the given text colour. The inactive colour is a dimmed mix of background and active
	 * colour when the theme defines one, else equal to the active colour. Shuffle and repeat start
	 * with the inactive tint, and the indicator updates re-tint them later.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int materialTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (materialTheme != 0)
			{
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, materialTheme));
			}
		}
		else
		{
			activeColor = textColor;
		}

		inactiveColor = activeColor;

		int materialTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (materialTheme != 0)
		{
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, materialTheme),
			                                           activeColor);
		}

		ImageView playButtonView = findViewById(R.id.play);
		if (playButtonView != null)
		{
			playButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonView = findViewById(R.id.pause);
		if (pauseButtonView != null)
		{
			pauseButtonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = findViewById(R.id.track_title);
		if (trackTitleText != null)
		{
			trackTitleText.setTextColor(activeColor);
		}

		TextView timeCurrentText = findViewById(R.id.time_current);
		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(activeColor);
		}

		ImageView image = findViewById(R.id.prev);
		if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		image = findViewById(R.id.next);
		if (image != null) image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		image = findViewById(R.id.indicator_shuffle);
		if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		image = findViewById(R.id.indicator_repeat);
		if (image != null) image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * The current-time view is also the view the blinker flashes, so both share the same field.
	 */
	private void setCurrentTime(String text)
	{
		if (blinkView == null)
		{
			blinkView = findViewById(R.id.time_current);
		}

		if (blinkView != null)
		{
			blinkView.setText(text);
		}
	}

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
	 * Stores the text before showing it, so onSaveInstanceState keeps it even when no title view
	 * exists.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * True only for a non-null url other than the last page recorded as bad, so a null url never
	 * starts a stream fetch.
	 */
	private boolean hasHtmlChanged(String url)
	{
		boolean result = false;

		if (url != null && url.equals(lastBadHtml) == false)
		{
			result = true;
		}

		return result;
	}

	/**
	 * Reads the stored name, with OFF as default; valueOf throws if the stored name is not a
	 * RepeatMode constant. The playlist and service fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Return preference
		SharedPreferences state = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
		if (state != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default for PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// Return preference
		SharedPreferences state = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
		if (state != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The first fully visible row is stored, 0 when none is fully visible, in this activity's own
	 * preferences together with the playlist's player state and current index.
	 */
	private void savePosition()
	{
		int listIndex;

		if (layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static field before the start intent, so the
	 * manager finds it when the SAVE action runs.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.action.SAVE", null, this,
		                           Audio119442_PlaylistManager.class);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119442_playlist.json");

		Audio119442_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands the manager a new playlist carrying the current modes and owner class, plus the
	 * resource array ids and the file name; the manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR. The refresh action is shown until that answer arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119442.PlaylistManager.action.EXPAND", null, getApplicationContext(),
		                           Audio119442_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Audio119442/playlist_575876_580972_119442";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist expandPlaylist = expander.build();

		Audio119442_PlaylistManager.setCurrentPlaylist(expandPlaylist);

		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119442_track_files);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119442_track_titles);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119442_track_descriptions);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119442_track_types);
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119442_playlist.json");
		intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Only acts with a bound service and a new playlist. When the service's playlist differs from
	 * the local field but matches the new one, the playing track is located in the new list, first
	 * by item and then by uri; for example, a service at index 3 whose track now sits at index 5
	 * makes 5 the new current index. An invalid index leaves the new list's index as it was. The
	 * new playlist then takes the service's player state and is handed to the service.
	 */
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist localPlaylist = audioService.getPlaylist();
			if (localPlaylist != null)
			{
				Playlist.reset();

				if (localPlaylist.isIdenticalTo(playlist) == false)
				{
					if (localPlaylist.isSameAs(newPlaylist) == false) return;

					// Find the playing track in the new playlist
					int nNextIndex = localPlaylist.getCurrentIndex();
					if (nNextIndex == -1
					 || ! AudioItem.areSame(localPlaylist.getItem(nNextIndex),
					                        audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							nNextIndex = newPlaylist.indexOf(currentTrack);
							if (nNextIndex == -1)
							{
								nNextIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							nNextIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(nNextIndex))
					{
						newPlaylist.setCurrentIndex(nNextIndex);
					}
				}

				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * The adapter is created once and later just given the new playlist; the saved scroll position
	 * is reapplied after each refresh.
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist,
			                            R.layout.audio_list_row_audio119442));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Set the scroll position to the saved value
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}

			// Start the first track if playback was requested before the playlist was available
			if (startProgressPending && playlist != null && audioService != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean startPlaying = false;

				// A stopped service always starts the first track; a paused one only when it was
				// paused on another playlist.
				if (audioService.isStopped())
				{
					startPlaying = true;
				}
				else if (audioService.isPaused())
				{
					// Start playing only if another playlist is paused
					if (! isPlayingThisPlaylist)
					{
						startPlaying = true;
					}
				}

				if (startPlaying)
				{
					playTrack(0);
				}

				startProgressPending = false;
			}
		}
	}

	/**
	 * Sets the local index first, then reads the item through the adapter, so positions are
	 * adapter positions. Nothing is sent without both an item and a service. The title view cache
	 * is cleared so the next updateSeekBar shows the new title, and an unbound service is bound
	 * with the same play intent.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null) playlist.setCurrentIndex(pos);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoplay(false);

			Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", pos);
			startService(intent);

			trackTitleView = null;

			if (serviceBound == false)
			{
				bindRequested = true;

				bindService(intent,
			                serviceConnection,
			                Context.BIND_AUTO_CREATE);
			}
			else updateSeekBar();
		}
	}

	/**
	 * Without a menu item yet, the request is stored and applied in onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Remembers the request, then opens the system screen that grants write-settings access to
	 * this package; the answer comes back in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.melnetra.radio1077estrie"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
					break;

				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button it receives;
	 * dismissing the dialog calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);

		builder.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * The pause button shows only while playing this activity's own playlist in the service; in
	 * every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean bPlaying)
	{
		boolean bHide = false;

		if (bPlaying)
		{
			if (isPlayingCurrentPlaylist()) bHide = true;
		}

		if (playButton == null) playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			if (bHide)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (bHide)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Seeking is enabled only while the service plays this playlist. Once prepared, the bar's
	 * range is the duration and its progress the current position, with -1 from the service shown
	 * as 0:00. While playing, the updater is posted for one second later. The listener seeks only
	 * for changes made by the user, so programmatic progress updates never seek.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);

						setCurrentTime(TimeFormat.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int totalMillis = audioService.getDuration();
					if (totalMillis != -1)
					{
						setTotalTime(TimeFormat.format(totalMillis));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Refreshes position and time from the service and posts itself again every 1000 ms while
	 * playing, so the chain ends by itself once playback stops or pauses.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormat.format(currentPos));
					}
					else
					{
						seekBar.setProgress(currentPos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};
}
