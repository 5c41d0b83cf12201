/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView with
 * play, pause, previous, next, shuffle and repeat controls, and drives playback through a bound
 * AudioService. Loading and expansion happen in Audio119407_PlaylistManager, which the activity
 * starts with intents and which answers through PlaylistManagerReceiver; the adopted playlist goes
 * to the service when the service holds no playlist or the same one. Service state arrives as
 * broadcasts to AudioServiceReceiver, which touches the seek bar, title, buttons and rows only
 * while this screen's playlist is the loaded one. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local and the service playlist. A per-track context menu
 * sets a track as a system sound after a permission sequence, shares it, or opens a
 * track-information dialog. onStart binds and registers receivers and onStop saves, unbinds and
 * unregisters them, so many methods test audioService for null first.
 */
package com.melnetra.radio1077estrie;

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

public class Audio119407 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Background pass that reconciles each playlist entry's cache record with the disk and with
     * the service's playback state, and returns a Boolean telling onPostExecute whether any record
     * changed. The owner field must be set before execute, because doInBackground reads it with no
     * null check. onStop cancels the task and clears the field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, audio service and cache service are read during the background
         * pass; the task holds no copy of them, so it sees their values as they stand while it
         * runs.
         */
        Audio119407 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Both a playlist and a bound cache service are needed; without either the pass
            // touches nothing and reports no change.
            if ((this.owner.playlist != null) && (this.owner.audioCacheService != null))
            {
                // Both settings are read once before the loop, so a change made while the pass
                // runs takes effect on the next pass only.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if (this.owner.audioService != null)
                {
                    // active is true when the service holds this screen's playlist. When it does
                    // not, the empty item is compared against instead, and the status updates
                    // further down, which need active, are skipped for every entry.
                    boolean active = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = active ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items instead of after the whole list.
                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                // A cached flag without a usable file on disk is cleared
                                if (cacheItem.downloaded && !(cacheEnabled && this.owner.isCachedFilePresent(uri)))
                                {
                                    this.owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED entry is downloaded only when downloads are enabled and
                                // the item is downloadable and not a stream. The arguments match
                                // the context menu's group 12, whose fallback intent sends
                                // AUTOPLAY false.
                                if ((downloadEnabled) && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.type.isStream()))
                                        this.owner.audioCacheService.download(item.uri, false, false);
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!active) || (!isCurrent)))
                                {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item then takes its status from the service: playing and
                            // streaming gives STREAMING, playing alone gives PLAYING, paused gives
                            // PAUSED, and any other service state leaves the stored status as it
                            // is. Each of these sets the change flag even when the stored status
                            // was already the same.
                            if ((active) && (isCurrent))
                            {
                                if (this.owner.audioService.isPlaying())
                                {
                                    if (this.owner.audioService.isStreaming())
                                    {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.owner.audioService.isPaused())
                                {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the stale downloaded-flag cleanup runs;
                    // playback statuses are left alone because there is no player state to compare
                    // with.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if ((this.owner.audioCacheService.hasItem(uri)) && (this.owner.audioCacheService.getItem(uri).downloaded) && !(cacheEnabled && this.owner.isCachedFilePresent(uri)))
                            {
                                this.owner.audioCacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            // The raw AsyncTask type passes results as Object, so the flag is boxed here and cast
            // back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // recycler exists, which avoids a full adapter refresh after a pass that found
            // nothing.
            if ((!isCancelled()) && (changed.booleanValue()) && (this.owner.playlistRecycler != null))
            {
                RecyclerView.Adapter adapter = this.owner.playlistRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts.
     * It is registered in onStart and unregistered in onStop, so it only acts while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless this screen's playlist is the one the service holds,
            // so playback started from another playlist does not move this screen's seek bar or
            // title.
            if (Audio119407.this.isPlaylistActive())
            {
                if ("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
                    intent.getIntExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                    // PlayerState.valueOf throws when the STATE extra is missing or is not a
                    // constant name, so the service must always send a valid state name with this
                    // action.
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                    // Preparing shows the pause button and the new now-playing title, and resets
                    // progress to 0:00 because the duration and position of the new track are not
                    // known yet.
                    case Preparing:
                        if (Audio119407.this.audioService != null)
                            Audio119407.this.setTrackTitle(Audio119407.this.audioService.getNowPlayingText());
                        Audio119407.this.updatePlayPauseButtons(true);
                        Audio119407.this.stopBlinking();
                        if (Audio119407.this.seekBar != null)
                            Audio119407.this.seekBar.setProgress(0);
                        Audio119407.this.setCurrentTimeLabel("0:00");
                        break;
                    // On Stopped the title is cleared unless it already shows the no-track text.
                    // For example, a stale track name becomes "", while the no-track message
                    // stays.
                    case Stopped:
                        Audio119407.this.resetProgress();
                        Audio119407.this.updatePlayPauseButtons(false);
                        Audio119407.this.stopBlinking();
                        if ((Audio119407.this.statusText != null) && (!Audio119407.this.statusText.equals(Audio119407.this.getString(R.string.no_track))))
                            Audio119407.this.setTrackTitle("");
                        break;
                    // updateSeekBar reads the duration and position now that the track is
                    // prepared, and schedules the one-second progress ticker.
                    case Playing:
                        Audio119407.this.updateSeekBar();
                        Audio119407.this.updatePlayPauseButtons(true);
                        Audio119407.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the time label blinking until
                    // another state stops it.
                    case Paused:
                        Audio119407.this.updatePlayPauseButtons(false);
                        Audio119407.this.startBlinking();
                        break;
                    default:
                        break;
                    }
                    // Rows are redrawn after every state change so each row's state matches the
                    // service. playlistRecycler is set in onCreate, which runs before onStart
                    // registers this receiver.
                    RecyclerView.Adapter adapter = Audio119407.this.playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Audio119407.this.seekBar != null)
                    {
                        // The position is in the same units as the seek bar maximum that
                        // updateSeekBar takes from getDuration; the label formats the same value.
                        int position = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", 0);
                        Audio119407.this.seekBar.setProgress(position);
                        Audio119407.this.setCurrentTimeLabel(TimeFormat.format(position));
                    }
                }
                else if ("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no-track message. A non-empty text is blanked
                    // when the service is Stopped and the title does not already show the no-track
                    // message, matching the Stopped case above.
                    if ((text != null) && (text.length() != 0))
                    {
                        if ((Audio119407.this.audioService != null) && (Audio119407.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (Audio119407.this.statusText != null) && (!Audio119407.this.statusText.equals(Audio119407.this.getString(R.string.no_track))))
                            text = "";
                    }
                    else
                    {
                        text = Audio119407.this.getString(R.string.no_track);
                    }
                    Audio119407.this.setTrackTitle(text);
                }
                else if ((!"com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED".equals(action)) && ("com.melnetra.radio1077estrie.broadcast.ERROR".equals(action)))
                {
                    String message = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
                    if (message != null)
                        Audio119407.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the results of the load and expand requests made by loadPlaylistFile and
     * expandPlaylist. A loaded or expanded playlist is adopted with the saved modes, a failed load
     * falls back to expanding from resources, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Decides whether the adopted playlist is also given to the service and its retry
            // count reset.
            boolean handOver = true;
            String action = intent.getAction();
            if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before the playlist field is replaced: the hand-over needs a service
                // whose playlist is null or isSameAs the playlist this screen held until now. A
                // service busy with another playlist is left alone.
                if ((Audio119407.this.audioService == null) || ((Audio119407.this.audioService.getPlaylist() != null) && (!Audio119407.this.audioService.getPlaylist().isSameAs(Audio119407.this.playlist))))
                    handOver = false;
                // The modes come from shared preferences and overwrite whatever modes the
                // manager's playlist carries, so a reload never changes the user's shuffle or
                // repeat choice.
                Playlist.RepeatMode repeatMode = Audio119407.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio119407.this.getShuffleMode();
                // The manager hands the result over through a static slot rather than in the
                // broadcast intent.
                Playlist loadedPlaylist = Audio119407_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio119407.this.playlist = loadedPlaylist;
                    Audio119407.this.playlist.repeatMode = repeatMode;
                    Audio119407.this.playlist.shuffleMode = shuffleMode;
                    Audio119407.this.syncServicePlaylist(Audio119407.this.playlist);
                    Audio119407.this.refreshPlaylistView();
                    Audio119407.this.updateShuffleIcon(Audio119407.this.getShuffleMode());
                    Audio119407.this.updateRepeatIcon(Audio119407.this.getRepeatMode());
                    // Only a loaded playlist is saved back here; the expand request already asks
                    // the manager to save after expanding.
                    Audio119407.this.savePlaylistFile();
                    if (handOver)
                    {
                        // handOver true implies audioService was non-null when it was computed, so
                        // no null check is needed.
                        Audio119407.this.audioService.setPlaylist(Audio119407.this.playlist);
                        Audio119407.this.audioService.retryCount = 0;
                    }
                    Audio119407.this.updateSeekBar();
                    // A paused service gets the blinking label back, because the new playlist
                    // object was just bound to the views.
                    if ((Audio119407.this.audioService != null) && (Audio119407.this.isPlaylistActive()) && (Audio119407.this.audioService.getPlayerState() == AudioService.PlayerState.Paused))
                        Audio119407.this.startBlinking();
                }
            }
            else if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved file could be used, the playlist is rebuilt from the resource
                // arrays and the spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
                Audio119407.this.expandPlaylist();
            }
            else if ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((Audio119407.this.audioService == null) || ((Audio119407.this.audioService.getPlaylist() != null) && (!Audio119407.this.audioService.getPlaylist().isSameAs(Audio119407.this.playlist))))
                    handOver = false;
                Playlist.RepeatMode repeatMode = Audio119407.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio119407.this.getShuffleMode();
                Playlist expandedPlaylist = Audio119407_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    Audio119407.this.playlist = expandedPlaylist;
                    Audio119407.this.playlist.repeatMode = repeatMode;
                    Audio119407.this.playlist.shuffleMode = shuffleMode;
                    Audio119407.this.syncServicePlaylist(Audio119407.this.playlist);
                    Audio119407.this.refreshPlaylistView();
                    Audio119407.this.updateShuffleIcon(Audio119407.this.getShuffleMode());
                    Audio119407.this.updateRepeatIcon(Audio119407.this.getRepeatMode());
                    if (handOver)
                    {
                        Audio119407.this.audioService.setPlaylist(Audio119407.this.playlist);
                        Audio119407.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager's slot is empty, so a failed expansion
                // cannot leave it spinning.
                Audio119407.this.stopRefreshSpinner();
            }
            else if ((!"com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                String status = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, by stopping the spinner that expandPlaylist started.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        Audio119407.this.stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();
    private static boolean sFirstRun = true;
    private boolean alarmEnabled = true;
    /**
     * Color for active controls and the highlighted shuffle and repeat icons; applyThemeColors
     * replaces this starting value from the theme or the toolbar swatch.
     */
    private int accentColor = -536870913;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Clicks and broadcasts can arrive before
     * binding completes, which is why callers test it for null.
     */
    private AudioService audioService;
    /**
     * Set only by audioCacheServiceConnection. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private BlinkController blinker;
    /**
     * Which visibility the next blink tick applies; it flips on every tick while blinking.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    private CacheListener cacheBinding;
    /**
     * Cancelled and cleared in onStop so a pass cannot outlive the started screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Refreshes the seek bar and current time once a second while the service plays, re-posting
     * itself on the seek bar.
     */
    private Runnable progressTicker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    /**
     * This screen's playlist. It is replaced by load and expand results, and by the service's own
     * instance when onServiceConnected finds the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * Item whose track information is being fetched; onSaveInstanceState stores it as
     * GettingTrackInfo so a recreated activity knows a lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Track index waiting on a permission step; -1 means nothing is pending. It is set and cleared
     * together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Running track-information lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Which sound type (1 ringtone, 2 notification, 3 alarm) waits on a permission step; it also
     * serves as the permission request code. -1 means none.
     */
    private int pendingPermissionType = -1;
    /**
     * URI whose last stream lookup reported code -1 or -3; isNewHtml makes the next lookup for
     * that URI skip the download and show empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so its posts run on the thread that built the activity; lookup
     * callbacks use it to update dialogs.
     */
    private final Handler uiHandler = new Handler();
    private boolean ringtoneEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Scroll offset of the track-information dialog, restored by a post in onPrepareDialog and
     * saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getDefaultNameId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeAccentColor = -1;
    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    private boolean notificationEnabled = true;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist is expandable. It is
     * saved in instance state.
     */
    private boolean needsRefresh;
    /**
     * Dimmed color for inactive shuffle and repeat icons; equals accentColor when the toolbar
     * theme is not found.
     */
    private int tintColor = -536870913;
    /**
     * True from a bindService call until onStop unbinds, so onStart does not bind twice while a
     * connection is pending.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Refresh action, or null before the menu exists or when refresh is removed; the spinner
     * methods test it for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when no view exists and compared with the
     * no-track message by the receivers.
     */
    private String statusText;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track-information dialog is meant to be on screen; its OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    private boolean startPlaybackPending;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;
    protected LinearLayoutManager playlistLayoutManager;
    protected RecyclerView playlistRecycler;

    /**
     * Only callbacks and runnables are built here; none of them touches a view until the framework
     * or a post runs it later.
     */
    public Audio119407()
    {
        this.audioServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder carries a reference to the running service, which is read out once
                // per connection.
                Audio119407.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio119407.this.serviceBound = true;
                Audio119407.this.updateSeekBar();
                if (Audio119407.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    Audio119407.this.startBlinking();
                if ((Audio119407.this.playlist != null) && (Audio119407.this.audioService != null))
                {
                    Playlist servicePlaylist = Audio119407.this.audioService.getPlaylist();
                    // A non-empty service playlist is adopted only when it isSameAs this screen's,
                    // so the UI and the service advance one shared object. An empty or missing one
                    // is replaced by this screen's playlist. A different non-empty playlist is
                    // left playing untouched.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        if (Audio119407.this.playlist.isSameAs(servicePlaylist))
                        {
                            Audio119407.this.playlist = servicePlaylist;
                            Audio119407.this.audioService.retryCount = 0;
                            // Autoplay is turned off in both branches, so connecting never starts
                            // sound by itself.
                            Audio119407.this.audioService.setAutoplay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio119407.this.playlistRecycler.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        Audio119407.this.audioService.setPlaylist(Audio119407.this.playlist);
                        Audio119407.this.audioService.retryCount = 0;
                        Audio119407.this.audioService.setAutoplay(false);
                    }
                    // A start request made before the service connected is carried out now, from
                    // the first track.
                    if (Audio119407.this.startPlaybackPending)
                    {
                        Audio119407.this.playTrackAt(0);
                        Audio119407.this.startPlaybackPending = false;
                    }
                }
                // Icons are redrawn because the service may hold different modes than the ones
                // shown before connecting.
                Audio119407.this.updateShuffleIcon(Audio119407.this.getShuffleMode());
                Audio119407.this.updateRepeatIcon(Audio119407.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                Audio119407.this.serviceBound = false;
            }
        };
        this.audioCacheServiceConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // Only the cache service reference is stored here; the cache file name ties its
                // records to this screen.
                Audio119407.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio119407.this.cacheBound = true;
                Audio119407.this.audioCacheService.requestCacheFile("Audio119407_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                Audio119407.this.cacheBound = false;
                // Both the cache flag and cacheBinding are cleared when the cache service
                // disconnects.
                Audio119407.this.cacheBinding = null;
            }
        };
        // Toggles the current time label on and off while playback is paused
        this.blinker = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (Audio119407.this.currentTimeView != null)
                {
                    // When blinkOn is true the next tick shows the label. When false it hides the
                    // label with INVISIBLE, which keeps its space so the layout does not
                    // shift.
                    if (Audio119407.this.blinkOn)
                        Audio119407.this.currentTimeView.setVisibility(View.VISIBLE);
                    else
                        Audio119407.this.currentTimeView.setVisibility(View.INVISIBLE);
                    Audio119407.this.blinkOn = !Audio119407.this.blinkOn;
                }
            }
        });
        // Each tick copies the service position into the seek bar and label, and re-posts itself
        // only while the service is playing, so pausing or stopping ends the chain. updateSeekBar
        // starts it again. A position of -1 sets progress -1, which SeekBar clamps to its minimum,
        // and shows 0:00.
        this.progressTicker = new Runnable()
        {
            @Override
            public final void run()
            {
                if (Audio119407.this.audioService != null)
                {
                    if (Audio119407.this.seekBar != null)
                    {
                        int position = Audio119407.this.audioService.getPosition();
                        if (position != -1)
                        {
                            Audio119407.this.seekBar.setProgress(position);
                            Audio119407.this.setCurrentTimeLabel(TimeFormat.format(position));
                        }
                        else
                        {
                            Audio119407.this.seekBar.setProgress(position);
                            Audio119407.this.setCurrentTimeLabel("0:00");
                        }
                        if (Audio119407.this.audioService.isPlaying())
                            Audio119407.this.seekBar.postDelayed(Audio119407.this.progressTicker, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Called on the Preparing, Stopped and Playing states. It does nothing before the label view
     * has been looked up.
     */
    private void stopBlinking()
    {
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.stop();
            // Forces the label back to VISIBLE, since stopping mid-cycle may leave it hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on Paused, when a connection or a newly loaded playlist finds the service paused.
     */
    private void startBlinking()
    {
        if (this.blinker != null)
            this.blinker.start();
    }

    /**
     * The seek bar is looked up again when missing because onStop clears the cached reference.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
            this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTimeLabel("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the service's
     * path for it. For example, a null or empty URI returns false without touching the disk.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return (this.audioCacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.audioCacheService.getItemPath(uri)).exists());
    }

    // Keeps the service's playlist and its current track in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new playlist to this.playlist before calling, so the identity test
        // below compares the service playlist with the new one. With no service or no new playlist
        // nothing happens.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // When the service playlist isSameAs the new one, the current track is carried
                // over. The service's index is kept if it still points at the service's current
                // item; otherwise the item is found in the new playlist by identity, then by URI.
                // For example, if track "b" sat at index 3 and moved to 5 in the new list, index
                // becomes 5. A different playlist returns early and is not replaced.
                if (!servicePlaylist.isIdenticalTo(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's player state so its rows show the same
                // playing or paused state at once.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Reached also when the service held no playlist, which hands the new one over with a
            // fresh retry count.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. A title with details
     * becomes, for example, "Song (Artist, Album, 1999)" or "Song (1999)"; a remote item gets a
     * space and its URI appended. Without a title the URI, or "", is used. A null item gives
     * listening_to with "".
     */
    private String describeTrack(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if ((text != null) && (text.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
                else
                    text = "";
            }
        }
        else
        {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of the ringtone, notification and alarm sequence. The pending type and index are
     * stored before any dialog so the asynchronous answers can read them. When storage permission
     * is already granted, the type is mapped to a RingtoneManager constant and the track is
     * applied at once, and the pending values are cleared.
     */
    private void requestSavePermission(int permissionType, int trackIndex)
    {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, a confirm dialog comes first. OK requests
            // the permission using the pending type as request code; Cancel, dismissal or any
            // other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any other outcome discards the pending request.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio119407.this.pendingPermissionType = -1;
                            Audio119407.this.pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio119407.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio119407.this.pendingPermissionType);
                            break;
                        default:
                            Audio119407.this.pendingPermissionType = -1;
                            Audio119407.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio119407.this.pendingPermissionType = -1;
                        Audio119407.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The request code is the sound type 1 to 3, which onRequestPermissionsResult
                // switches on to resume.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
            }
        }
        else
        {
            // Types other than 1, 2 or 3 do nothing but still clear the pending pair below.
            switch (permissionType)
            {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. For example, onCreate passes
     * 86400000, one day, unless track information is being shown or restored, when it passes 0.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.LOAD", null, this, Audio119407_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119407_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Can be called from a lookup callback. It clears the task fields at once and posts the dialog
     * work: the progress dialog 3 is removed, the information fields are filled, and dialog 2 is
     * shown, whose views onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        this.infoLoadTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null)
        {
            this.uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio119407.this.removeDialog(3);
                    // Only metadata other than the shared empty value counts. With a song title
                    // the dialog title reads, for example, "Station", a blank line, then "Now
                    // Song"; without one it is the item title alone.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            Audio119407.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            Audio119407.this.trackInfoTitle = item.title;
                        // A non-zero status reads as online. The listener, peak, max and
                        // bitrate lines follow, one per line.
                        Audio119407.this.trackInfoShoutcast = new StringBuilder()
                                .append(metadata.status != 0 ? Audio119407.this.getString(R.string.metadata_status_online) : Audio119407.this.getString(R.string.metadata_status_offline)).append(separator)
                                .append(Audio119407.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                                .append(Audio119407.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                                .append(Audio119407.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                                .append(Audio119407.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
                    }
                    else
                    {
                        Audio119407.this.trackInfoTitle = item.title;
                        Audio119407.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are filled in only by non-stream lookups, through
                    // onTrackInfo.
                    Audio119407.this.trackInfoArtist = "";
                    Audio119407.this.trackInfoAlbum = "";
                    Audio119407.this.trackInfoYear = "";
                    Audio119407.this.trackInfoDescription = item.description;
                    Audio119407.this.trackInfoScrollY = 0;
                    Audio119407.this.showingTrackInfo = true;
                    Audio119407.this.showDialog(2);
                    Audio119407.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the button with the accent color and keeps its drawable; SEQUENTIAL
     * and any other mode reset the shuffle drawable with the dimmed tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode is applied to this screen's playlist, shuffling it when SHUFFLE. Then it is applied
     * to the service playlist, which is shuffled only when there is no local playlist or
     * isSameOrder says the two orders differ. The choice is then drawn, saved under PLAYLIST_MODE
     * and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.isSameOrder(this.playlist))))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // The same shared-preferences file as getShuffleMode; commit writes synchronously, so an
        // immediate read sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showMessage(message);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in the accent
     * color and OFF in the dimmed tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The mode goes to the service, to this screen's playlist, to the icon and to REPEAT_MODE in
     * shared preferences, each step skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showMessage(message);
    }

    /**
     * The one click listener serves both buttons, so each caller switches on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; back or outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while this activity's playlist is playing. Otherwise play is shown,
        // even while another playlist plays. Exactly one of the two buttons is visible and the
        // other is GONE.
        boolean showPause = (playing) && (isPlaylistActive());
        if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URI or for the one recorded in lastBadHtml. For example, after a lookup for
     * URI u reported -3, isNewHtml(u) is false and the dialog shows empty metadata without a new
     * download.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null) && (!uri.equals(this.lastBadHtml));
    }

    /**
     * Used when system settings are not writable. OK opens the write-settings screen for this
     * package with request code 50, and onActivityResult resumes the sequence; Cancel or dismissal
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio119407.this.pendingPermissionType = -1;
                    Audio119407.this.pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.melnetra.radio1077estrie"));
                    Audio119407.this.startActivityForResult(intent, 50);
                    break;
                }
                default:
                    Audio119407.this.pendingPermissionType = -1;
                    Audio119407.this.pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio119407.this.pendingPermissionType = -1;
                Audio119407.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are dropped; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showMessage(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the accent from the contrast of the toolbar theme's background,
     * if that theme attribute resolves; any other value is used as given. tintColor starts equal
     * to the accent and is dimmed against the toolbar background when the theme exists. Every
     * control found in the layout is then painted.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
        }
        else
        {
            this.accentColor = color;
        }
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), this.accentColor);
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.accentColor);
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(this.accentColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(this.accentColor);
    }

    /**
     * Last step of the sound sequence, reached only with permissions in place. The actual change
     * is delegated to SetRingtoneService, whose outcome comes back as a broadcast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // Needs mounted external storage. Each failure is reported with a long toast rather
        // than an exception.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item;
                // An out-of-range index, including the -1 left by a cleared pending pair, yields
                // no item and the could-not-get-item toast.
                if (this.playlist.isValidIndex(trackIndex))
                    item = this.playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // A ringtone is refused while hasTelephony() is false.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setTotalTimeLabel(String text)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Sets the current index locally, then plays only when the adapter has an item at that index
     * and the service exists; otherwise just the local index moves. The playlist and a play intent
     * with TRACK_INDEX go to the service, with autoplay off and retries reset.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        // playlistRecycler is set in onCreate; the adapter may still be null before the first
        // refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistRecycler.getAdapter();
        if (((adapter != null) ? adapter.getItem(index) : null) != null && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoplay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar re-read the now-playing
            // text, since it only sets the title when this view is null.
            this.trackTitleView = null;
            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;
                // The play intent doubles as the bind intent.
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // When already bound, the seek bar is refreshed now; otherwise onServiceConnected
                // does it.
                updateSeekBar();
            }
        }
    }

    /**
     * Looked up lazily and cached; the blinker and ticker also use this cached view.
     */
    private void setCurrentTimeLabel(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other, for example 0.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * statusText is updated even when no view is found, so instance state and the Stopped checks
     * still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    /**
     * Builds a starting playlist from the asset path and current modes and places it in the
     * manager's static slot. Then it asks the manager to expand it from the four resource arrays
     * and save the result to the playlist file. The spinner runs until PLAYLIST_EXPANDED or an
     * expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119407_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio119407/playlist_575876_580972_119407";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119407_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119407_track_files);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119407_track_titles);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119407_track_descriptions);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119407_track_types);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119407_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards, so
     * scroll state survives reloads. The list then scrolls to the position saveListPosition stored
     * in this activity's own preferences.
     */
    private void refreshPlaylistView()
    {
        if (this.playlistRecycler != null)
        {
            if (this.playlistRecycler.getAdapter() == null)
            {
                this.playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio119407));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistRecycler.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.playlistLayoutManager != null)
                    this.playlistLayoutManager.scrollToPosition(listIndex);
            }
            // A pending start plays the first track only when the service is stopped, or paused on
            // another playlist; either way the request is then cleared.
            if ((this.startPlaybackPending) && (this.playlist != null) && (this.audioService != null))
            {
                boolean active = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!active)))
                    playTrackAt(0);
                this.startPlaybackPending = false;
            }
        }
    }

    /**
     * Shared preferences win, defaulting to OFF; a stored name that is not a constant makes
     * valueOf throw. The local-playlist, service and OFF fallbacks run only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved PLAYLIST_MODE first with SEQUENTIAL as default, then
     * the local playlist, the service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. Runs in onPause and before a manual refresh so
     * refreshPlaylistView can scroll back.
     */
    private void saveListPosition()
    {
        if (this.playlistLayoutManager != null)
        {
            int firstVisible = this.playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service and a local playlist that isSameAs the service's; it gates
     * receiver updates, seeking and the pause button.
     */
    private boolean isPlaylistActive()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no separate write-settings grant, so it returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Used to hide the ringtone menu entry and refuse ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when there is no telephony service or its phone type is not PHONE_TYPE_NONE.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the options menu exists the request is only recorded in progressPending, which
     * onCreateOptionsMenu replays once refreshMenuItem is set.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }

    /**
     * Clears the pending request too, so a menu created later does not start a spinner.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressPending = false;
    }

    /**
     * The seek bar is looked up on each call because onStop clears it. It is enabled only while
     * this playlist is active. When the service is prepared it takes the duration as maximum, the
     * position and both time labels, and starts the ticker if playing. The change listener and
     * play/pause buttons are set on each active call.
     */
    private void updateSeekBar()
    {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if ((this.audioService != null) && (isPlaylistActive()))
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null)
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeLabel(TimeFormat.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeLabel("0:00");
                    }
                    // A duration of -1 shows 0:00 rather than a formatted negative time.
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeLabel(TimeFormat.format(duration));
                    else
                        setTotalTimeLabel("0:00");
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags act. The label always follows the thumb, but seekTo is
                        // sent only while this playlist is active.
                        if ((fromUser) && (Audio119407.this.audioService != null))
                        {
                            if (Audio119407.this.isPlaylistActive())
                                Audio119407.this.audioService.seekTo(progress);
                            Audio119407.this.setCurrentTimeLabel(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent; it is set
     * before startService so the slot holds it when the request is queued.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.action.SAVE", null, this, Audio119407_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119407_playlist.json");
        Audio119407_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int index)
    {
        if (index >= 0)
        {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected reads both back. The information entry is added only for a non-null
     * item, and the others follow the enable flags.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs ringtoneEnabled and hasTelephony(), the same test
            // setTrackAsSound applies.
            if ((this.ringtoneEnabled) && (hasTelephony()))
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio119407_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. Permission is re-checked with
     * canWriteSettings rather than taken from resultCode; when granted and a type and index are
     * pending, the storage step follows, otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.pendingPermissionType != -1) && (this.pendingTrackIndex != -1))
                    requestSavePermission(this.pendingPermissionType, this.pendingTrackIndex);
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and plays its current index, or 0 without a playlist.
     * Pause and stop are sent straight to the service.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // While active, previous and next go to the service. Otherwise only the local
                // playlist's index moves and the rows are redrawn, so the next play starts from
                // the new track.
                if (isPlaylistActive())
                {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the saved mode, so it flips against what preferences hold even
                // if a playlist object carries another mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new
                // mode.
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
     * The item id is a track index and -1 goes to the base class. Groups 1 to 3 start the sound
     * sequence, 4 shares, 6 opens track information, 11 to 13 download or cancel, 14 and 15 play,
     * 16 to 18 pause, stop or restart the current track, and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
            case 1:
                if (this.ringtoneEnabled)
                {
                    // Writable settings skip straight to the storage step; the break inside the if
                    // keeps the write-settings request from also running.
                    if (canWriteSettings())
                    {
                        requestSavePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareEnabled)
                {
                    Intent intent;
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null)
                        {
                            String description = describeTrack(item);
                            // describeTrack wraps its text in listening_to, and an empty result
                            // would fall back to the app name.
                            String text = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeAccentColor)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null)
                    {
                        item.type.isStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads with autoplay: directly through the bound cache service, or by
            // starting it with a DOWNLOAD intent and AUTOPLAY true when not bound.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isStream()))
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(item.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Group 12 is the same download without autoplay; the break after the direct call
            // skips the intent fallback.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if ((item != null) && (item.isDownloadable()) && (!item.type.isStream()))
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(item.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", item.uri);
                        intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null)
                        this.audioCacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the selected row is the current track of the active
            // playlist, so they cannot stop another playlist's playback.
            case 16:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoplay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
                {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoplay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // On the current track of the active playlist the service seeks to 0 and the cached
            // position is reset; on any other row only the cached position is reset. Without a
            // cache service, such a row changes nothing and the list is not redrawn.
            case 18:
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean reset;
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
                    {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoplay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setItemIndex(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemIndex(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    else
                    {
                        reset = false;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = this.playlistRecycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes through the bound cache service, or with a DELETE intent when not bound.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteItem(item.uri);
                            break;
                        }
                        Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            // Every listed group counts as handled, even when its guard skipped the action.
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list, restores saved state, and gets a playlist. When the
     * manager is idle, an expandable playlist is loaded from file and a fixed one is built from
     * resources and shown at once. When the manager is busy, its broadcast will deliver the result
     * and only the spinner is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio119407_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root has in its own layout.
            stub.setInflatedId(View.NO_ID);
            // When the stub inflates nothing, it is hidden instead of leaving an empty slot.
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (this.playButton == null)
            this.playButton = findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        this.playlistRecycler = findViewById(R.id.recycler);
        this.playlistRecycler.setHasFixedSize(true);
        this.playlistLayoutManager = new LinearLayoutManager(this);
        this.playlistRecycler.setLayoutManager(this.playlistLayoutManager);
        if (this.themeAccentColor == -1)
            this.themeAccentColor = AppInfo.getDefaultNameId(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track information counts as being restored when a lookup was in progress or the
            // dialog was showing.
            restoringTrackInfo = this.pendingTrackItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        this.startPlaybackPending = false;
        if (!Audio119407_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119407_track_types, R.array.Audio119407_track_files);
            if (this.playlistExpandable)
            {
                this.needsRefresh = true;
                // Normally a saved file up to one day old is accepted; while track information is
                // shown or restored, 0 is passed instead.
                loadPlaylistFile((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio119407/playlist_575876_580972_119407";
                // fromResources fills the expander from the same four arrays expandPlaylist passes
                // to the manager.
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio119407_track_files, R.array.Audio119407_track_titles, R.array.Audio119407_track_descriptions, R.array.Audio119407_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                this.playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio119407_track_types, R.array.Audio119407_track_files);
            if (Audio119407_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // The volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();
        // -1 derives the accent from the toolbar theme; onToolbarSwatchReady may repaint later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track information; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo. Dialog 3
     * is the indeterminate wait shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    Audio119407.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    Audio119407.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling the wait cancels the lookup and removes the dialog, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a fresh lookup.
                    if (Audio119407.this.infoLoadTask != null)
                    {
                        Audio119407.this.infoLoadTask.cancel(true);
                        Audio119407.this.infoLoadTask = null;
                        Audio119407.this.pendingTrackItem = null;
                        Audio119407.this.removeDialog(3);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon, or removed when the share menu is
        // disabled.
        if (this.shareMenuEnabled)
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
        // Refresh stays only for expandable playlists, and a spinner requested earlier is started
        // now that the item exists.
        if (this.needsRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
                startRefreshSpinner();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A running lookup is cancelled so its callback cannot post dialogs to a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.infoLoadTask != null)
        {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
        // This entry shows the no-current-track toast every time.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // after the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat entries need a local playlist; without one they report unhandled and fall to
        // the base class.
        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
        {
            String text = "";
            // A prepared service supplies the text: listening_to with the now-playing text unless
            // it is empty or the no-track message, plus the URI of a remote current item.
            // Otherwise the local current track is described, and an empty result falls back to
            // the app name.
            if ((this.audioService != null) && (this.audioService.isPrepared()))
            {
                String nowPlaying = this.audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                    text = getString(R.string.listening_to, nowPlaying);
                AudioItem currentItem = this.audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote()))
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
            {
                text = describeTrack(this.playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeAccentColor)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: each section's heading, divider and text are shown together when its field is
     * non-empty and hidden together otherwise. Dialog 3: the lookup for pendingTrackItem starts
     * here, so recreating the dialog after a configuration change restarts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                        titleText.setText(this.trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio119407.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = this.pendingTrackItem;
            if (item != null)
            {
                // Streams fetch metadata with Downloader unless the URI last failed, in which case
                // the dialog opens with empty metadata at once.
                if (item.type.isStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        this.pendingTrackItem = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener()
                        {
                            @Override
                            public final void onStatus(String uri, int code)
                            {
                                // Codes -1 and -3 mark the URI so isNewHtml skips it next time;
                                // other codes leave the mark unchanged.
                                if ((code == -1) || (code == -3))
                                    Audio119407.this.lastBadHtml = uri;
                            }

                            @Override
                            public final void onMetadata(StreamMetadata metadata)
                            {
                                Audio119407.this.showTrackInfo(item, metadata);
                            }
                        };
                        Downloader task = new Downloader(listener);
                        this.infoLoadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public final void onTrackInfo(final TrackInfo info)
                        {
                            // Fields are copied before posting, and the task fields cleared, so
                            // the posted runnable holds no reference to the lookup result object.
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            Audio119407.this.infoLoadTask = null;
                            Audio119407.this.pendingTrackItem = null;
                            Audio119407.this.uiHandler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio119407.this.removeDialog(3);
                                    // An empty looked-up title falls back to the playlist item's
                                    // title.
                                    Audio119407.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                                    Audio119407.this.trackInfoArtist = artist;
                                    Audio119407.this.trackInfoAlbum = album;
                                    Audio119407.this.trackInfoYear = year;
                                    Audio119407.this.trackInfoShoutcast = "";
                                    Audio119407.this.trackInfoDescription = item.description;
                                    Audio119407.this.trackInfoScrollY = 0;
                                    Audio119407.this.showingTrackInfo = true;
                                    Audio119407.this.showDialog(2);
                                }
                            });
                        }
                    };
                    // Asset tracks read tags from an asset file descriptor; other tracks use
                    // RemoteTrackInfoTask with the URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.infoLoadTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses the URI alone.
                            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.infoLoadTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null)
                            {
                                this.uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio119407.this.showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.infoLoadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.uiHandler != null)
            {
                this.uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio119407.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The checked submenu entries follow the saved modes; any unknown repeat mode checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode)
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending pair is cleared after every result, including denials and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // An empty result array means the request was interrupted. Codes 1, 2 and 3 map to
            // ringtone types 1, 2 and 4, as in requestSavePermission.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed: an EXPANDED status expands
     * again, SAVED reloads a file up to one day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio119407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is taken from the live view only while
     * the dialog shows; otherwise no TrackInfoScrollY entry is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The player type is refreshed from preferences, then the service is bound once and each
     * receiver registered once; onStop nulls the receivers, so every start registers fresh ones.
     * updateSeekBar then shows the current state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start, and serviceBindRequested blocks a repeat while the connection is
        // still pending.
        if ((!this.serviceBound) && (!this.serviceBindRequested))
        {
            this.serviceBindRequested = true;
            // The bind intent asks for the START action with player type 0.
            Intent intent = new Intent("com.melnetra.radio1077estrie.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnetra.radio1077estrie.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119407.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                registerReceiver(this.playlistManagerReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so this write cannot race
        // the manager's own save.
        if ((this.playlistExpandable) && (!Audio119407_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylistFile();
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected; both flags are
        // then reset so onStart binds again.
        if ((this.serviceBound) || (this.serviceBindRequested))
        {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so lookups after restart find the current views.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls background unchanged; the foreground goes to
     * applyThemeColors, where -1 also means derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout for this screen, audio_main.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
