/*
 * Runs the screen that lists one audio playlist and controls playback through a bound
 * AudioService: buttons, the seek bar and context menu entries become service calls or start
 * intents. onStart binds the player service and registers three receivers, and onStop saves,
 * unbinds and unregisters them. The `playlist` field is compared with the service's playlist
 * through isPlaylistActive, and only when they match do controls and broadcasts drive the playback
 * display. An expandable playlist is loaded, expanded and saved by Audio119715_PlaylistManager,
 * which answers with broadcasts; otherwise the playlist is built directly from resource arrays.
 * Shuffle and repeat modes persist in a shared preferences file and are pushed to both playlists.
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

// --------------------------------------------------------------------------------------------------------------------

@SuppressWarnings("deprecation")
public class Audio119715 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
    {
    // Public methods

    @Override
    public final void onTrackClick(int index)
        {
        // Negative indexes are ignored. Any other index goes to playTrackAt, which moves this
        // playlist's cursor and, when the service reference is set, asks the service to play that
        // row.
        if (index >= 0)
            {
            playTrackAt(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
            }
        }

    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id and
     * an action-specific group id, and onContextItemSelected decodes both. Nothing is added when
     * there is no playlist or the index is out of range, so the menu stays empty.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
        {
        if (playlist != null && playlist.isValidIndex(index))
            {
            AudioItem item = playlist.getItem(index);
            // With an item, the header shows its title and a track-info entry is added; without
            // one, a generic header is used and no track-info entry appears.
            if (item != null)
                {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
                }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs hasTelephony, which treats a device with no
            // TelephonyManager as having telephony.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(GROUPID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(GROUPID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(GROUPID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(GROUPID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }

    // Protected variables

    int appIndex = -1;
    /**
     * Scroll offset of the description in the track-info dialog. onSaveInstanceState reads it from
     * the live view and onPrepareDialog posts a scroll back to it, so a recreated dialog opens at
     * the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled just before DIALOG_TRACK_INFO is shown, by showTrackInfo
     * for streams or by the TrackInfoListener for files. onPrepareDialog hides every section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before the progress dialog is shown
     * because onPrepareDialog reads it to start the fetch. It is saved as "GettingTrackInfo", and
     * onCreate treats a restored value as a fetch in progress.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for the progress dialog. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared when a result or failure arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the stream last reported with status -1 or -3. hasNewBadHtml returns false for it, so
     * that stream's metadata is not requested again and empty metadata is shown at once. It is
     * volatile so a write from the download listener is visible to the thread that reads it next.
     */
    volatile String lastBadHtml;

    /**
     * Assigned in onCreate and then used without null checks by several handlers, so it must be
     * set before any playback or list code runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Private constants

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog path. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the fetch, and the fetch result leads to DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes, also stored in pendingRequestCode. They share the values 1 to 3
     * with the sound group ids but belong to different callbacks. REQUEST_WRITE_SETTINGS uses 50
     * so onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onTrackContextMenu adds only groups 1, 2, 3, 4 and 6, while
     * onContextItemSelected also handles the download, playback and delete groups 11 to 19.
     */
    private static final int GROUPID_SET_RINGTONE = 1;
    private static final int GROUPID_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_SET_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_TRACKINFO = 6;
    private static final int GROUPID_DOWNLOAD_FOREGROUND = 11;
    private static final int GROUPID_DOWNLOAD_BACKGROUND = 12;
    private static final int GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int GROUPID_PLAY_NOW = 14;
    private static final int GROUPID_PLAY_LATER = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_REPLAY = 18;
    private static final int GROUPID_DELETE_DOWNLOAD = 19;

    // Private static variables

    private static boolean autoShowFlag = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    // Private variables

    private int toolbarSwatchColor;
    /**
     * Last text written through setTrackTitle. It is saved and restored with the instance state,
     * and the receiver compares it with the no_track string to decide whether a real title was
     * already shown.
     */
    private String statusText;

    /**
     * Set when the player connection is made and cleared only in onDestroy. Almost every control
     * checks it for null and does nothing while it is unset.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set only by cacheConnection. While cacheService is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache records; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    private Playlist playlist;
    private CacheListener pendingCacheLoad;

    /**
     * Looked up again on every refreshPlaybackUi and set to null in onStop, so the progress loop
     * and the receiver stop updating it after the activity stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. It is set to null after a play request and in onStop; while it is null,
     * refreshPlaybackUi pushes the service's now-playing text and setTrackTitle looks the view up
     * again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused so that rapid mode toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast;

    /**
     * Carry a ringtone, notification or alarm request across the write-settings screen and the
     * storage permission dialog. The value -1 means nothing is pending, and every decline, cancel
     * or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in onStart; the intents built here still send PLAYER_TYPE
     * 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tints, replaced by applyThemeColors in onCreate and onToolbarSwatchReady. The
     * indicators use toolbarColor for an active mode and accentColor for an inactive one.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * True when the playlist goes through the playlist manager's load, expand and save cycle;
     * false when it is built directly from resources in onCreate. The value is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0 and then clears it;
     * onCreate starts it at false.
     */
    private boolean needsReload;
    /**
     * Set to true when a non-configuration instance is retained and back to false on every pause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Records a request to spin the refresh item that arrived before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing. The OK button and cancel clear it, and
     * it is saved so the dialog's content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * serviceBindRequested stops onStart from calling bindService again while a connection is
     * pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the context menu and share action. Nothing in this class changes them
     * after they are declared.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Toggled by each titleBlinker tick to alternate the time label's visibility.
     */
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, and used to
     * move dialog work from fetch callbacks back onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Binding never starts playback by itself: every path below calls setAutoplay(false) or hands
     * over the playlist without a play intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
        // Reads the service from the binder, refreshes the controls and resumes blinking if
        // playback is paused. It then reconciles playlists: if the service has a non-empty
        // playlist that isSameAs ours, the screen adopts the service's instance; if the service
        // has none or an empty one, ours is handed over. A different non-empty service playlist is
        // left alone, and the screen then shows an inactive playlist.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
            {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                if (titleBlinker != null)
                    titleBlinker.start();
            if (playlist != null && audioService != null)
                {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                    {
                    // The service's own object is adopted rather than copied, so the current index
                    // and player state seen by the list are the ones the service changes.
                    if (playlist.isSameAs(audioPlaylist))
                        {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        // Autoplay is switched off on every path, so binding never starts sound by
                        // itself; only playTrackAt or an explicit play intent does.
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                else
                    {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoplay(false);
                    }
                // needsReload is consumed here: the first track is played once and the flag is
                // cleared.
                if (needsReload)
                    {
                    playTrackAt(0);
                    needsReload = false;
                    }
                }
            // The indicators are redrawn from the stored preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            }

        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so the
            // null checks on it still pass after a disconnect.
            serviceBound = false;
            }
        };


    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
            {
            // Reads the service from the binder and asks it for this screen's cache file.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio119715_cache.dat");
            }

        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            cacheBound = false;
            // A cache load waiting for this connection is dropped when the connection goes away.
            pendingCacheLoad = null;
            }
        };

    /***
     * Used for blinking the current time display while playback is paused.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
        {
        // Each tick flips the time label. With blinkOn false the label is hidden and the flag
        // becomes true; the next tick shows it again. The stop paths in the receiver force it back
        // to VISIBLE.
        public final void run()
            {
            // The time view is looked up lazily by setCurrentTimeText, so a tick before that
            // lookup does nothing.
            if (currentTimeView == null)
                return;
            if (blinkOn)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkOn = !blinkOn;
            }
        });

    /***
     * Used to update the seek bar and current time info while the track plays.
     */
    private Runnable progressUpdater = new Runnable()
        {
        // Reads the position from the service and reposts itself every 1000 ms only while the
        // service reports playing, so pausing or stopping ends the loop without a separate cancel.
        // refreshPlaybackUi starts the loop, and a null seekBar after onStop ends it on the next
        // tick.
        public final void run()
            {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int position = audioService.getPosition();
            // A position of -1 means none is known: the label shows 0:00 instead of a formatted
            // time.
            if (position != -1)
                {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
                }
            else
                {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
                }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
            }
        };

    // Protected methods

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio119715_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Runs after the system write-settings screen returns. If the permission is now held and a
        // request is pending, the flow continues to the storage permission step; otherwise the
        // pending request is dropped. Every request code is also passed to the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS)
            {
            if (canWriteSettings())
                {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermissionThenSave(pendingRequestCode, pendingItemIndex);
                }
            else
                {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    @Override
    public void onClick(View view)
        {
        // Dispatches by view id. Play, pause and stop become start intents to the bound service.
        // Previous and next go to the service only when this playlist is the one it plays;
        // otherwise only this playlist's cursor moves and the list is redrawn, without playback.
        // Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
            {
            if (audioService != null)
                {
                // The playlist is handed to the service before the intent, so TRACK_INDEX refers
                // to this playlist; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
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
            // When the service plays another playlist, the list cursor moves locally instead, so
            // the buttons never skip tracks in a playlist this screen is not showing.
            if (isPlaylistActive())
                {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                }
            else if (playlist != null)
                {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if (id == R.id.next)
            {
            if (isPlaylistActive())
                {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                }
            else if (playlist != null)
                {
                playlist.next(Playlist.AddReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if (id == R.id.indicator_shuffle)
            {
            // Any mode other than SEQUENTIAL counts as on, so the click switches it to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        else if (id == R.id.indicator_repeat)
            {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Example: with ONE_TRACK stored, one click stores ALL_TRACKS and shows the "repeating
            // all songs" toast.
            switch (repeatMode)
                {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                default: break;
                }
            }
        }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
        {
        // The item id is the track index set in onTrackContextMenu. An id of -1 is passed to
        // the superclass untouched.
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        // For each sound group, if settings can be written the flow goes straight to the storage
        // permission; otherwise it asks for write-settings first. Both paths record the request
        // and index in the pending fields.
        switch (menuItem.getGroupId())
            {
            case GROUPID_SET_RINGTONE:
                if (ringtoneMenuEnabled)
                    {
                    if (canWriteSettings())
                        requestStoragePermissionThenSave(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                break;
            case GROUPID_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                    {
                    if (canWriteSettings())
                        requestStoragePermissionThenSave(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                    }
                break;
            case GROUPID_SET_ALARM_SOUND:
                if (alarmMenuEnabled)
                    {
                    if (canWriteSettings())
                        requestStoragePermissionThenSave(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                    }
                break;
            // Shares one row's description as plain text. buildNowPlayingText supplies the text,
            // and an empty result falls back to "listening to" with the app name; an invalid row
            // or missing playlist shows an error toast instead of opening the chooser.
            case GROUPID_SHARE:
                if (shareMenuEnabled)
                    {
                    Intent intent = null;
                    String nowPlayingText;
                    if (playlist != null)
                        {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            {
                            nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                    }
                break;
            // Records the row as pendingItem before showing the progress dialog, because
            // onPrepareDialog for that dialog reads pendingItem to start the fetch.
            case GROUPID_TRACKINFO:
                if (playlist != null)
                    {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        {
                        item.type.isStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                break;
            // Only downloadable items that are not streams are fetched. A bound cache service
            // downloads directly, with the third argument true like the AUTOPLAY extra of the
            // fallback intent; without one, AudioCacheService is started with a DOWNLOAD intent.
            case GROUPID_DOWNLOAD_FOREGROUND:
                if (playlist != null)
                    {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isStream())
                        {
                        if (cacheService != null)
                            cacheService.download(item.uri, false, true);
                        else
                            {
                            Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", true);
                            startService(intent);
                            }
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        }
                    }
                break;
            // Same as the foreground case, but with autoplay off in both the direct call and the
            // intent.
            case GROUPID_DOWNLOAD_BACKGROUND:
                if (playlist != null)
                    {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isStream())
                        {
                        if (cacheService != null)
                            cacheService.download(item.uri, false, false);
                        else
                            {
                            Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
                            startService(intent);
                            }
                        }
                    }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback, so without it
            // the click has no effect.
            case GROUPID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                    {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                    }
                break;
            // Both play-now and play-later start the row at once through playTrackAt.
            case GROUPID_PLAY_NOW:
                playTrackAt(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case GROUPID_PLAY_LATER:
                playTrackAt(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the chosen row is the current one in the playlist the service is
            // playing; any other row is ignored. Stop below uses the same test.
            case GROUPID_PAUSE:
                if (audioService != null && playlist != null)
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                        audioService.retryCount = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                break;
            case GROUPID_STOP:
                if (audioService != null && playlist != null)
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                        audioService.retryCount = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        }
                break;
            // For the current row of the active playlist, rewinds with seekTo(0) and sets the
            // cache's stored index for that URI to 0. For any other row only the cache record is
            // changed, which needs a bound cache service. The list is redrawn only when one of
            // these ran.
            case GROUPID_REPLAY:
                if (audioService != null && playlist != null)
                    {
                    boolean itemUpdated; // don't bother to notify UI if nothing was modified
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                        audioService.retryCount = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemIndex(playlist.getUri(index), 0);
                        itemUpdated = true;
                        }
                    else if (cacheService != null)
                        {
                        cacheService.setItemIndex(playlist.getUri(index), 0);
                        itemUpdated = true;
                        }
                    else
                        itemUpdated = false;
                    if (itemUpdated)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                break;
            // A bound cache service deletes directly; otherwise AudioCacheService is started with
            // a DELETE intent for the item's URI.
            case GROUPID_DELETE_DOWNLOAD:
                if (playlist != null)
                    {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                        {
                        if (cacheService != null)
                            cacheService.deleteItem(item.uri);
                        else
                            {
                            Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", item.uri);
                            startService(intent);
                            }
                        }
                    }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
        // Every known group reports the event as handled, even when its feature flag is off or its
        // checks fail.
        return true;
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        // Sets the title, inflates the control bar, wires the buttons and recycler, restores saved
        // state, starts loading or builds the playlist, then shows the ad banner, records the
        // rotation and applies the theme tint.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio119715_activity_title);

        // inflate the media controls

        ViewStub stub = findViewById(R.id.music_controls);
        // If the stub inflates nothing, it is hidden so no empty space is left.
        if (stub != null)
            {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady finds the controls under R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
            }

        // set the listeners

        if (playButton == null)
            playButton = findViewById(R.id.play);
        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // buttons are only looked up to set the listener.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // set up the recycler view

        recyclerView = findViewById(R.id.recycler);
        // A vertical LinearLayoutManager is kept in a field because savePlaylistState and
        // refreshPlaylistView use it to save and restore the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appIndex is resolved once and later used to fetch the app name for the share fallbacks.
        if (appIndex == -1)
            appIndex = AppInfo.getDefaultNameId(this);

        // restore state if any

        boolean fetchingTrackInfo = false;
        // Each key here must match the one written in onSaveInstanceState. A restored pendingItem
        // means a track-info fetch was running, which changes the max age passed to the playlist
        // load below.
        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                fetchingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back into the title view and into statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        // needsReload is always false after creation, so neither connecting nor a list refresh
        // starts playback unless other code sets it.
        needsReload = false;

        // load the playlist

        if (Audio119715_PlaylistManager.isLoadingOrExpanding(this))
            {
            // While the manager is busy, no new request is sent: its result arrives through
            // PlaylistManagerReceiver once onStart registers it. On a fresh start, expandability
            // and the refresh action are computed; after recreation the saved values are kept.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio119715_track_types, R.array.Audio119715_track_files);
            // The spinner is requested now; if the menu does not exist yet, startRefreshAnimation
            // defers it through startProgressWhenReady.
            if (Audio119715_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
            }
        else
            {
            // An expandable playlist is loaded asynchronously by the manager, which answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio119715_track_types, R.array.Audio119715_track_files);
            if (playlistExpandable)
                {
                needRefreshAction = true;
                // a cached playlist up to one day old is used unless track info is being shown
                loadPlaylistIfStale((showingTrackInfo || fetchingTrackInfo ? 0L : 86400000L));
                }
            else
                {
                // A fixed playlist is built synchronously from the four track resource arrays,
                // with the stored shuffle and repeat modes and this class as owner, and is shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio119715/playlist_575876_580972_119715";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio119715_track_files, R.array.Audio119715_track_titles, R.array.Audio119715_track_descriptions, R.array.Audio119715_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
                }
            }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad management
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Passing -1 makes applyThemeColors derive the control tint from the toolbar theme.
        applyThemeColors(-1);

        }

    @Override
    protected Dialog onCreateDialog(int id)
        {
        // Creates each dialog the first time its id is shown; the contents are filled in
        // onPrepareDialog every time the dialog appears. trackInfoView is kept so onPrepareDialog
        // and onSaveInstanceState can reach its child views.
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id)
            {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both the OK button and cancel clear showingTrackInfo, so a later save does not
                // rebuild a dialog the user closed.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int whichButton)
                        {
                        showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, clears pendingItem so a
                // save no longer records a fetch, and removes the dialog. It acts only when a task
                // exists.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface dialog)
                        {
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
            }
        return dialog;
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater menuInflater = getMenuInflater();
        // The share item is forced into the toolbar with a share icon when sharing is on, and
        // removed when it is off.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
            {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
                {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                    {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when needRefreshAction is set; it is stored in refreshItem
        // for the spinner, and a spin requested before the menu existed starts now.
        if (needRefreshAction)
            {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
            }
        else
            {
            refreshItem = null;
            menu.removeItem(R.id.refresh); // not applicable
            }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
        }

    @Override
    protected void onDestroy()
        {
        // Cancels a running track-info fetch and drops the service reference; unbinding is left to
        // onStop.
        super.onDestroy();
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        pendingItem = null;
        audioService = null;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
        {
        // Refresh saves the list position and starts an expansion. The shuffle items leave handled
        // false, so the superclass also sees them. The repeat items need a playlist. Stop always
        // counts as handled, even without a service.
        boolean handled = false;
        switch (menuItem.getItemId())
            {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;
            case R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    }
                break;
            case R.id.stop:
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                handled = true;
                break;
            case R.id.share: {
                String nowPlayingText;
                String line1 = "";
                // A prepared service's now-playing text is preferred, unless it is empty or the
                // no_track placeholder. Without a prepared service, the text is built from this
                // playlist's current item.
                if (audioService != null && audioService.isPrepared())
                    {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        line1 = getString(R.string.listening_to, trackTitle);
                    AudioItem item = audioService.getCurrentItem();
                    // For a remote item, its URL is appended after the title. Example: "Listening
                    // to X" becomes "Listening to X <url>".
                    if (item != null && item.isRemote())
                        {
                        if (line1.length() > 0)
                            line1 = line1 + " ";
                        line1 = line1 + item.uri;
                        }
                    }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    line1 = buildNowPlayingText(playlist.getCurrentItem());
                // If nothing was found, the share falls back to "listening to" with the app name.
                nowPlayingText = line1;
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                }
                break;
            default:
                break;
            }
        // Unhandled items, and the shuffle items, go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
        }

    @Override
    protected void onPause()
        {
        super.onPause();
        // Every pause saves the list's scroll position and the playlist's state and index to the
        // activity preferences; refreshPlaylistView reads the position back.
        savePlaylistState();
        retainingInstance = false;
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        // For the info dialog, fills the title, using a placeholder when it is empty, and for
        // artist, album, year, trackInfoShoutcast and description shows the heading, divider and
        // text only when the string is non-empty. For the progress dialog, starts the fetch:
        // streams use Downloader unless the URI equals lastBadHtml, assets use AssetInfoTask and
        // other files use RemoteTrackInfoTask. Each path ends in a posted runnable that removes
        // the progress dialog.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
            {
            // The view is filled only while showingTrackInfo is true; otherwise it keeps its
            // previous contents.
            if (showingTrackInfo && trackInfoView != null)
                {
                TextView tv = trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null)
                        {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null)
                        {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null)
                        {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null)
                        {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (tv != null)
                        {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // description text.
                        final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                            scrollview.post(new Runnable()
                                {
                                public final void run()
                                    {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                        }
                    }
                else
                    {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        else if (id == DIALOG_GETTING_TRACK_INFO)
            {
            // With no pending item, an error toast is posted and no fetch starts.
            final AudioItem item = pendingItem;
            if (item != null)
                {
                boolean isStream = item.type.isStream();
                if (isStream)
                    {
                    // For a URI already marked as lastBadHtml, or a null URI, no request is made
                    // and empty metadata is shown at once.
                    if (hasNewBadHtml(item.uri))
                        {
                        pendingItem = item;

                        // The metadata result goes straight to showTrackInfo, which clears the
                        // task and posts the dialog change to the handler.
                        Downloader.DownloadListener completionHandler = new Downloader.DownloadListener()
                            {
                            @Override
                            public final void onMetadata(StreamMetadata result)
                                {
                                showTrackInfo(item, result);
                                }
                            @Override
                            public final void onStatus(String uri, int code)
                                {
                                // Codes -1 and -3 mark the stream so it is not queried again.
                                if (code == -1 || code == -3)
                                    lastBadHtml = uri;
                                }
                            };
                        // The task is stored so that cancelling the progress dialog or destroying
                        // the activity can stop it.
                        Downloader task = new Downloader(completionHandler);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        }
                    else
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                else
                    {
                    pendingItem = item;

                    // Clears the task and pending item at once, then posts the dialog switch to
                    // the handler's thread. Album, artist and year become empty strings when there
                    // is no result, trackInfoShoutcast is always empty for files, and the
                    // description comes from the playlist item.
                    TrackInfoListener completionHandler = new TrackInfoListener()
                        {
                        @Override
                        public final void onTrackInfo(final TrackInfo result)
                            {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                    {
                                    public final void run()
                                        {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The fetched title wins only when it is non-empty; for
                                        // example a result title of "" with an item title of
                                        // "Song" shows "Song".
                                        trackInfoTitle = (result != null && result.title != null && result.title.length() > 0 ? result.title : item.title);
                                        trackInfoAlbum = (result != null ? result.album : "");
                                        trackInfoArtist = (result != null ? result.artist : "");
                                        trackInfoYear = (result != null ? result.year : "");
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };
                    // An asset's path gets the playlist folder as prefix when that folder is
                    // non-empty: folder "a" and URI "b.mp3" open "a/b.mp3".
                    if (item.isAsset())
                        {
                        AssetInfoTask task = new AssetInfoTask(completionHandler);
                        trackInfoTask = task;
                        try
                            {
                            String filename = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                filename = assetFolder + "/" + filename;
                            AssetFileDescriptor assetFD = getAssets().openFd(filename);
                            task.execute(assetFD);
                            }
                        catch (IOException ioe)
                            {
                            // If the asset can't be opened, the pending state is cleared and the
                            // progress dialog is swapped for a "not found" toast on the handler's
                            // thread.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                    {
                                    public final void run()
                                        {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio119715.this, R.string.ID3v1_info_not_found_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    else
                        {
                        // Items that are neither streams nor assets are fetched by URI.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(completionHandler);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        }
                    }
                }
            else if (handler != null)
                {
                handler.post(new Runnable()
                    {
                    public final void run()
                        {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio119715.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        // Each time the menu opens, the submenu entry that matches the stored shuffle and repeat
        // modes is checked; an unexpected repeat mode checks the "off" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
            {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
                {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = submenu.findItem(checkedId);
                if (menuItem != null)
                    menuItem.setChecked(true);
                }
            }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
            {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
                {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode)
                    {
                    case ALL_TRACKS: checkedId = R.id.repeat_mode_all; break;
                    case ONE_TRACK: checkedId = R.id.repeat_mode_single; break;
                    case OFF: checkedId = R.id.repeat_mode_off; break;
                    default: checkedId = R.id.repeat_mode_off; break;
                    }
                MenuItem menuItem = submenu.findItem(checkedId);
                if (menuItem != null)
                    menuItem.setChecked(true);
                }
            }
        return super.onPrepareOptionsMenu(menu);
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        // For the three sound codes, a grant applies the sound to pendingItemIndex; a denial or an
        // empty result array, as when the request is interrupted, does nothing. The pending fields
        // are cleared in every case, including codes passed to the superclass.
        switch (requestCode)
            {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        }

    @Override
    protected void onRestart()
        {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: status EXPANDED triggers a new
        // expansion, status SAVED a load if the cache is more than a day old, and any other status
        // does nothing.
        if (playlistExpandable)
            {
            AdManager.stop();
            PlaylistStatus status = Audio119715_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(86400000L); // one day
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
        // Marks that a non-configuration instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    public void onSaveInstanceState(Bundle bundle)
        {
        // The keys mirror the restore in onCreate. The description scroll is read from the live
        // view only while the info dialog is showing; otherwise no scroll key is written and a
        // restore falls back to 0.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
            {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
                {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
        }

    @Override
    protected void onStart()
        {
        // Re-reads the player type, binds the player service once with BIND_AUTO_CREATE, so the
        // service is created if needed, and registers the three receivers. Each receiver is
        // guarded by its null field, which keeps repeated starts from registering twice; onStop
        // unregisters them and sets the fields back to null.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
            {
            serviceBindRequested = true;
            // The binding intent carries the START action and PLAYER_TYPE 0.
            Intent intent = new Intent("com.melnetra.radio1077estrie.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        if (serviceReceiver == null)
            {
            // Receives state, now-playing text, position, track-change and error broadcasts from
            // the player service.
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter);
            }
        if (ringtoneReceiver == null)
            {
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnetra.radio1077estrie.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
            }
        if (playlistReceiver == null)
            {
            // Receives the playlist manager's load, no-load, save, expand and error results.
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
            }
        refreshPlaybackUi(); // picks up current state from audioService to update screen
        }

    @Override
    protected void onStop()
        {
        // An expandable playlist is saved unless the manager is already saving or expanding. The
        // cache sync is cancelled, the player service unbound with both bind flags reset so the
        // next onStart binds again, the receivers unregistered, the cached views dropped so the
        // progress loop stops, and the spinner stopped.
        super.onStop();
        if (playlistExpandable && !Audio119715_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }
        if (serviceBound)
            {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
            }
        if (serviceReceiver != null)
            {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
            }
        if (ringtoneReceiver != null)
            {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }
        if (playlistReceiver != null)
            {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor)
        {
        // A swatch of -1 means none was found; otherwise the control bar takes the swatch color.
        // themeColor then goes to applyThemeColors, where -1 again means "derive from the theme".
        if (swatchColor != -1)
            {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        applyThemeColors(themeColor);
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

    // Private methods

    private String buildNowPlayingText(AudioItem item)
        {
        // Builds "title (album, artist, year)" from the non-empty parts only, appends the URL for
        // remote items, or uses the URL alone when the title is empty, then wraps it in the
        // listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives
        // "Song (Band, 1999)". A null item wraps an empty string.
        String text = "";
        if (item != null)
            {
            text = item.title;
            if (text != null && text.length() > 0)
                {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                    {
                    text += " (";
                    if (hasAlbum)
                        {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                        }
                    else if (hasArtist)
                        {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                        }
                    else if (hasYear)
                        text += year;
                    text += ")";
                    }
                // A remote item also carries its URL after a space.
                if (item.isRemote())
                    {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                    }
                }
            else
                {
                // An untitled item uses its URL, or an empty string when the URL is null or empty;
                // the remote URL is not appended again on this path.
                text = item.uri;
                if (text == null || text.length() <= 0)
                    text = "";
                else
                    text = item.uri;
                }
            }
        return getString(R.string.listening_to, text);
        }

    private boolean canWriteSettings()
        {
        // From API 23 on, writing system settings needs the user's approval, checked by
        // Settings.System.canWrite; earlier versions have no runtime check, so the answer is true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true);
        }

    private void expandPlaylist()
        {
        // Hands the manager an empty playlist template with the path, modes and owner class
        // through setCurrentPlaylist, then sends EXPAND with the track resource ids, the playlist
        // file name and save-after-expanding set. The result arrives as PLAYLIST_EXPANDED, which
        // the receiver adopts, and the spinner starts at once.
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119715_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio119715/playlist_575876_580972_119715";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio119715_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119715_track_files);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119715_track_titles);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119715_track_descriptions);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119715_track_types);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119715_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
        }

    private Playlist.RepeatMode getRepeatMode()
        {
        // The stored name is read with OFF as default. Enum.valueOf never returns null and throws
        // for a name that is not a constant, so the fallbacks below apply only when no preferences
        // object is returned.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;

        return repeatMode;
        }

    private Playlist.ShuffleMode getShuffleMode()
        {
        // Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as default.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
        }

    private static String getEventPrefix()
        {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
        }

    private String getSoundTypeName(int soundType)
        {
        // Only the three RingtoneManager types used by the sound actions are accepted; any other
        // type throws.
        switch (soundType)
            {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

    private boolean hasNewBadHtml(String url)
        {
        // True when the URL is non-null and differs from lastBadHtml. With lastBadHtml "u", "u"
        // gives false; with lastBadHtml null, every non-null URL gives true.
        return (url != null && !url.equals(lastBadHtml));
        }

    private boolean hasTelephony()
        {
        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // means none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

    private boolean isPlaylistActive()
        {
        // True only when a service is known and this screen's playlist isSameAs the one it holds;
        // controls, the seek bar and the service receiver all depend on this test.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        }

    private void loadPlaylistIfStale(long maxAge)
        {
        // The manager decides from MAX_AGE_MILLISECS whether its saved copy can be used; callers
        // pass one day or 0.
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.action.LOAD", null, this, Audio119715_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119715_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
        }

    private void playTrackAt(int index)
        {
        // The playlist cursor moves even without a service. The row is then fetched through the
        // adapter, and only when both the row and the service exist is the playlist handed over
        // and the play intent sent with that index.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // it may have changed
            // If the service is not bound yet, the same play intent is used to bind so the
            // connection callback will refresh the screen; otherwise the screen is refreshed now.
            if (!serviceBound)
                {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            else
                refreshPlaybackUi();
            }
        }

    private void refreshPlaybackUi()
        {
        // The seek bar is looked up on every call. It is disabled unless this playlist is the
        // service's. When the service is prepared, the bar's maximum becomes the duration, the
        // position and both time labels are set, the title is filled if the view was dropped, and
        // the progress loop starts if playing. A new seek listener and the play or pause button
        // follow.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            {
            if (audioService == null || !isPlaylistActive())
                seekBar.setEnabled(false);
            else
                {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                    {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        }
                    // A duration of -1 means unknown, so the total label shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                else
                    seekBar.setProgress(0);

                // Only user drags seek, and only while this playlist is still active; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                        if (fromUser && audioService != null)
                            {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                    });

                updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }

    private void refreshPlaylistView()
        {
        // The adapter is created once and later only given the new playlist. The scroll position
        // saved by savePlaylistState is then restored.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119715));
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
            {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
            }
        // When a reload is pending, track 0 plays if the service is stopped, or paused on another
        // playlist; && binds tighter than ||, so a paused service on this playlist is left as it
        // is.
        if (needsReload && playlist != null && audioService != null)
            {
            boolean active = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !active)
                playTrackAt(0);
            needsReload = false;
            }
        }

    private void requestStoragePermissionThenSave(int requestCode, int itemIndex)
        {
        // Records the request, then checks storage permission. If it is missing, either a
        // rationale dialog leads to the system request or the request is made at once; the answer
        // arrives in onRequestPermissionsResult. If it is already held, the sound is applied now
        // and the pending fields are cleared.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                        public final void onClick(DialogInterface dialog, int which)
                            {
                            switch (which)
                                {
                                case DialogInterface.BUTTON_NEGATIVE: pendingRequestCode = -1; pendingItemIndex = -1; break;
                                // The positive button requests with pendingRequestCode, which
                                // still holds the requestCode stored above unless another request
                                // replaced it meanwhile.
                                case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Audio119715.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode); break;
                                default: pendingRequestCode = -1; pendingItemIndex = -1; break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                            {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        else
            {
            switch (requestCode)
                {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
                }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            }
        }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
        {
        // Records the request, then asks for confirmation before opening the system screen that
        // lets this package write settings. The return comes to onActivityResult under
        // REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
                {
                public final void onClick(DialogInterface dialog, int which)
                    {
                    switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE: pendingRequestCode = -1; pendingItemIndex = -1; break;
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.melnetra.radio1077estrie"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                            }
                        default: pendingRequestCode = -1; pendingItemIndex = -1; break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                @Override
                public final void onCancel(DialogInterface dialog)
                    {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    }
                });
        }

    private void savePlaylist()
        {
        // The current playlist is handed to the manager through setCurrentPlaylist, then the SAVE
        // intent names the file; the manager's PLAYLIST_SAVED reply causes no change here.
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.action.SAVE", null, this, Audio119715_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119715_playlist.json");
        Audio119715_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    private void savePlaylistState()
        {
        if (layoutManager == null)
            return;

        // The first fully visible row is saved; -1, no fully visible row, is stored as 0. The
        // playlist's player state and current index are saved too, and commit writes
        // synchronously.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;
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

    private void setCurrentTimeText(String text)
        {
        // The time view is looked up the first time it is needed and cached afterwards.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
        }

    private void setItemAsSound(int position, int ringtoneType)
        {
        // Checks in order: external storage mounted, a playlist, a valid item, not a stream, and
        // telephony for ringtones. Each failure shows a toast, some naming the sound type;
        // otherwise SetRingtoneService is started with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else if (item.type.isStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                    {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    }
                }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationString)
        {
        // The mode goes to the service, to this playlist and to the indicator, and is then stored
        // under "REPEAT_MODE". Menu callers pass null text so no toast is shown.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                }
            }
        if (notificationString != null && notificationString.length() > 0)
            showToast(notificationString);
        }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationString)
        {
        // This playlist is shuffled when SHUFFLE is chosen. The service's playlist is shuffled
        // again only if its order now differs from ours, or we have none, so a shared object is
        // not shuffled twice. The mode is stored under "PLAYLIST_MODE".
        if (playlist != null)
            {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null)
            {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !audioPlaylist.isSameOrder(playlist)))
                audioPlaylist.shuffle();
            }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
                {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
                }
            }
        if (notificationString != null && notificationString.length() > 0)
            showToast(notificationString);
        }

    private void setTotalTimeText(String text)
        {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
        }

    private void setTrackTitle(String text)
        {
        // statusText is set even when the view is missing, so the text still reaches the saved
        // state.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
        }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
        {
        // One listener serves OK and Cancel and tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; dismissing with back goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
        }

    private void showToast(String text)
        {
        // Empty or null text shows nothing; otherwise the shared toast's text is replaced and it
        // is shown again.
        if (text != null && text.length() > 0)
            {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
                {
                toast.setText(text);
                toast.show();
                }
            }
        }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
        {
        // Clears the fetch state at once, then posts the dialog switch to the handler's thread.
        // Null metadata, or the object returned by StreamMetadata.empty() compared by reference,
        // shows the item title alone. Otherwise the title gets two line separators and the song
        // title, and trackInfoShoutcast gets a five-line status block. Artist, album and year are
        // always cleared for streams.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
                {
                public final void run()
                    {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata == null || metadata == StreamMetadata.empty())
                        {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        }
                    else
                        {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The five lines are: online or offline from a non-zero status, current
                        // and unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = (metadata.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                    }
                });
        }

    /***
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(boolean playing)
        {
        // The pause button shows only while playing and while this playlist is the service's;
        // exactly one of the two buttons is visible.
        boolean showPause = (playing && isPlaylistActive());
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
        // OFF uses the plain repeat icon in the dimmed accent tint, ONE_TRACK the repeat-one icon
        // in toolbarColor, ALL_TRACKS the plain icon in toolbarColor; any other value is drawn
        // like OFF.
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            {
            switch (repeatMode)
                {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
        {
        // SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the current drawable and only
        // tints it with toolbarColor.
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            {
            switch (shuffleMode)
                {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    private void applyThemeColors(int colorOverride)
        {
        // With -1, toolbarColor becomes the contrast color of the toolbar theme's background, if
        // the attribute resolves to a non-zero id; otherwise it keeps its previous value. Any
        // other value is used directly.
        if (colorOverride == -1)
            {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
            }
        else
            toolbarColor = colorOverride;
        // accentColor starts equal to toolbarColor and becomes the dimmed blend of the theme
        // background and toolbarColor when a theme id is found. The shuffle and repeat icons get
        // accentColor here until their indicator methods tint them by mode.
        accentColor = toolbarColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, themeId), toolbarColor);
        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColor);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(toolbarColor);
        }

    private void startRefreshAnimation()
        {
        // With the menu ready, the refresh item's action view is expanded; before that, the
        // request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null)
            {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            }
        else
            startProgressWhenReady = true;
        }

    private void stopRefreshAnimation()
        {
        // Collapses the refresh action view if the menu exists and drops any deferred spin
        // request.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
        }

    // Inner classes

    // --------------------------------------------------------------------------------------------------------- classes

    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            // Every broadcast is ignored unless this playlist is the service's, so playback of
            // another playlist never changes this screen.
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            if ("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED".equals(action))
                {
                String playerStateStr = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
                intent.getIntExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant, as valueOf
                // requires.
                switch (AudioService.PlayerState.valueOf(playerStateStr))
                    {
                    // Preparing shows the service's title, shows the pause button, stops blinking
                    // and resets the bar and label to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                            {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up if it was dropped, then reset with the label; the
                    // play button shows and blinking stops.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null)
                            {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        // only reset track title if a song title has been set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // refreshPlaybackUi reloads duration and position and restarts the progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null)
                            {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;
                    // A pause shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                    }
                // The list is redrawn after every state change so the rows show the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged(); // for pause icon
                }
            else if ("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    }
                }
            else if ("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                // Empty text becomes the no_track placeholder. While the player is stopped, new
                // text clears the title if a real one was shown: statusText "Song A" with incoming
                // "Song B" gives an empty title.
                String trackTitle = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                    // only reset track title if a song title has been set
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                    }
                setTrackTitle(trackTitle);
                }
            else if ("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED".equals(action))
                {
                }
            else if ("com.melnetra.radio1077estrie.broadcast.ERROR".equals(action))
                {
                // A service error message replaces the title; a missing message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
                }
            }
        }

    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if ("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET".equals(action))
                ; // nothing to do
            else if ("com.melnetra.radio1077estrie.SetRingtoneService.ERROR".equals(action))
                ; // nothing to do
            }
        }

    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            boolean reloadPlayer;
            if ("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // Computed before the playlist is replaced: true when the service holds no
                // playlist or one that isSameAs the old one, false when there is no service.
                reloadPlayer = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119715_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
// The labeled block lets break update skip handing the new playlist to a service that plays a
// different one.
update:             if (playlist == null || audioService == null)
                        ; // do nothing
                    else
                        {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null)
                            {
                            Playlist.reset();
                            if (!audioPlaylist.isIdenticalTo(playlist))
                                {
                                if (!audioPlaylist.isSameAs(playlist))
                                    break update; // do nothing
                                // Finds the playing item in the new playlist. Example: the
                                // service's index 2 no longer matches its current item, so the
                                // item is looked up by identity and then by URI; if it is found at
                                // 5, index 5 is set, and if it is not found, -1 fails isValidIndex
                                // and the index stays unchanged.
                                int setIndex = audioPlaylist.getCurrentIndex();
                                if (setIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(setIndex), audioService.getCurrentItem()))
                                    {
                                    AudioItem item = audioService.getCurrentItem();
                                    setIndex = (item == null ? -1 : playlist.indexOf(item));
                                    if (setIndex == -1 && item != null)
                                        setIndex = playlist.indexOfUri(item.uri);
                                    }
                                if (playlist.isValidIndex(setIndex))
                                    playlist.setCurrentIndex(setIndex);
                                }
                            // The new playlist takes the service's player state so the rows draw
                            // the right icons.
                            playlist.playerState = audioService.getPlayerState();
                            }
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        }
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (reloadPlayer)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        }
                    refreshPlaybackUi();
                    // If playback is paused on this playlist, blinking starts again.
                    if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            else if ("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // Same reconciliation as PLAYLIST_LOADED, but without saving or refreshing the
                // playback controls; the spinner stops afterwards even when no playlist was
                // returned.
                reloadPlayer = (audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio119715_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
update:             if (playlist == null || audioService == null)
                        ; // do nothing
                    else
                        {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null)
                            {
                            Playlist.reset();
                            if (!audioPlaylist.isIdenticalTo(playlist))
                                {
                                if (!audioPlaylist.isSameAs(playlist))
                                    break update; // do nothing
                                int setIndex = audioPlaylist.getCurrentIndex();
                                if (setIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(setIndex), audioService.getCurrentItem()))
                                    {
                                    AudioItem item = audioService.getCurrentItem();
                                    setIndex = (item == null ? -1 : playlist.indexOf(item));
                                    if (setIndex == -1 && item != null)
                                        setIndex = playlist.indexOfUri(item.uri);
                                    }
                                if (playlist.isValidIndex(setIndex))
                                    playlist.setCurrentIndex(setIndex);
                                }
                            playlist.playerState = audioService.getPlayerState();
                            }
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        }
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloadPlayer)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        }
                    }
                stopRefreshAnimation();
                }
            else if ("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.melnetra.radio1077estrie.Audio119715.PlaylistManager.broadcast.ERROR".equals(action))
                {
                String playlistStatusName = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null)
                    {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // causes a change, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus)
                        {
                        case ERROR_EXPANDING: stopRefreshAnimation(); break;
                        default: break;
                        }
                    }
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

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
        {
        /**
         * Reconciles cache records with the playlist and the player in the background; activity
         * must be set before execute. No playlist or no cache service returns false. The result
         * says whether any record changed, and onPostExecute redraws the list only then.
         */
        Audio119715 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
            {
            boolean changedAny = false;
            boolean cacheOn;
            boolean prefetchOn;
            if (activity.playlist == null || activity.cacheService == null)
                return new Boolean(changedAny);
            cacheOn = CacheSettings.isCacheEnabled();
            prefetchOn = CacheSettings.isDownloadEnabled();
            if (activity.audioService != null)
                {
                // setNow is true when the service plays this playlist; otherwise currentItem is
                // AudioItem.empty() and every isCurrent test below is also guarded by setNow.
                boolean setNow = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = (setNow ? activity.audioService.getCurrentItem() : AudioItem.empty());
                final int size = activity.playlist.size();
                for (int i = 0; i < size; i++)
                    {
                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // loop within one item.
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String itemUrl = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);

                    if (activity.cacheService.hasItem(itemUrl))
                        {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                        // sync flag status with actual presence of file
                        if (cacheItem.downloaded
                                && !(cacheOn && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getItemPath(itemUrl)).exists()))
                            {
                            // Reached when a record says downloaded but caching is off, the URL is
                            // empty, or no file exists at getItemPath; the flag is cleared to
                            // match.
                            activity.cacheService.setItemFlag(itemUrl, false);
                            changedAny = true;
                            }

                        CacheItem.CacheStatus cacheStatus = cacheItem.status;
                        // With prefetch on, queued downloadable non-stream items are downloaded
                        // without autoplay. PLAYING or STREAMING marks left on an item that is not
                        // the current one are reset to STOPPED.
                        if (prefetchOn && cacheStatus == CacheItem.CacheStatus.QUEUED)
                            {
                            if (item.isDownloadable() && !item.type.isStream())
                                activity.cacheService.download(item.uri, false, false);
                            }
                        else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                !(setNow && isCurrent))
                            {
                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                            changedAny = true;
                            }
                        }

                    // The current item's record follows the player: STREAMING or PLAYING while it
                    // plays, PAUSED while paused, and unchanged otherwise.
                    if (setNow && isCurrent) // for currently playing track
                        {
                        if (activity.audioService.isPlaying())
                            {
                            if (activity.audioService.isStreaming())
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
                            else
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
                            changedAny = true;
                            }
                        else if (activity.audioService.isPaused())
                            {
                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                            changedAny = true;
                            }
                        }
                    }
                }
            else
                {
                // Without a service, only the downloaded flags are synced with the files on disk.
                final int size = activity.playlist.size();
                for (int i = 0; i < size; i++)
                    {
                    if (isCancelled())
                        break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String itemUrl = item.uri;

                    if (activity.cacheService.hasItem(itemUrl))
                        {
                        CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                        // sync flag status with actual presence of file
                        if (cacheItem.downloaded
                                && !(cacheOn && activity.cacheService != null && itemUrl != null && itemUrl.length() > 0 && new File(activity.cacheService.getItemPath(itemUrl)).exists()))
                            {
                            activity.cacheService.setItemFlag(itemUrl, false);
                            changedAny = true;
                            }
                        }
                    }
                }
            return new Boolean(changedAny);
            }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean changedAny)
            {
            // A cancelled task changes nothing; otherwise the list is redrawn only when a record
            // changed and the view exists.
            if (isCancelled())
                return;

            if (changedAny && activity.recyclerView != null)
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

// --------------------------------------------------------------------------------------------------------------------
