/*
 * Runs the screen for one audio playlist. It obtains the playlist, keeps it in step with a bound
 * playback service, and shows that service's state in the play and pause buttons, seek bar, title
 * line, mode icons and list rows. On create, the playlist is either built directly from resource
 * arrays or requested from Audio256291_PlaylistManager. The manager's load, expand and error
 * broadcasts reach PlaylistManagerReceiver, which passes the result to the service through
 * syncServicePlaylist. onStart binds the service and registers three receivers, and onStop
 * reverses both; in between, AudioServiceReceiver turns playback broadcasts into UI updates while
 * the service plays this playlist. Shuffle and repeat choices are stored by enum name in a shared
 * preferences file, so they outlive the activity, and setting a track as a sound may first pass
 * through the write-settings screen and a storage permission request, with the request held in
 * pendingType and pendingTrackIndex until a result arrives.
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

/**
 * Acts as its own click listener for the transport controls and as the row-click and
 * row-context-menu listener that PlaylistAdapter calls back, so all three entry points end up in
 * playTrack, onClick or onContextItemSelected of this activity.
 */
public class Audio256291 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Group ids for the per-track context menu. The three SET_AS_* values also serve as runtime
     * permission request codes, so onRequestPermissionsResult can tell from the code alone which
     * sound type to set. The share group is the literal 4, and groups 11 to 19 are literals
     * handled in onContextItemSelected.
     */
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHOW_TRACK_INFORMATION = 6;
    /**
     * Request code passed when opening the system write-settings screen; onActivityResult matches
     * it to resume a pending set-as-sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_TRACK_INFO has the
     * same value as SET_AS_NOTIFICATION, but dialog ids and menu group ids are separate number
     * spaces, so they do not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Prefix for the playlist path and both storage file names; for example PLAYLIST_FILENAME
     * evaluates to "Audio256291_playlist.json" and CACHE_FILENAME to "Audio256291_cache.dat".
     */
    private static final String PATH = "Audio256291";
    private static final String PLAYLIST_ID = "playlist_575876_580972_256291";
    private static final String PLAYLIST_FILENAME = PATH + "_playlist.json";
    private static final String CACHE_FILENAME = PATH + "_cache.dat";
    /**
     * Keys inside the shared preferences file used by setShuffleMode, setRepeatMode and their
     * getters; the values are enum names, so renaming an enum constant makes old stored values
     * fail in valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ThemeHelper parentNavigator = new AndromoActivity.ThemeHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the player connection is established and cleared in onDestroy; nearly every method
     * null-checks it, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection; the cache-related context actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog, so a rotation keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog. They are filled by fillTrackInfo or by the
     * TrackInfoListener in onPrepareDialog, saved and restored across recreation, and any null or
     * empty section is hidden when the dialog is prepared.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, and cleared when the fetch completes, fails or is
     * cancelled. While it is non-null it is saved in the instance state so the fetch restarts
     * after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch task, so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose metadata fetch returned null. isDifferentFromLastHtml compares
     * against it so the same stream is answered with empty metadata instead of another network
     * fetch. It persists under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it decides between loading and building in onCreate, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0 and clears the flag.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found. It is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheListener cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int shareCategory = -1;
    /**
     * Sound type and track of a set-as-sound request still waiting on a permission; -1 in both
     * means nothing is pending. Every dialog, denial and result path resets them to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours; applyThemeColors replaces both from the toolbar theme during onCreate, and
     * again when the toolbar swatch is ready.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBinding becomes true when bindService is called and serviceBound when the connection
     * arrives. Together they prevent a second bind in onStart and tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created during construction without a looper argument, so it posts to the main thread;
     * setTrackInfo and the fetch error path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connection, the activity and the service agree on one playlist. If the service already
     * holds an equal playlist, the activity adopts the service's instance. If the service holds
     * none or an empty one, it receives the activity's playlist. A different non-empty service
     * playlist is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Requires the service's onBind to return a ServiceBinder; the service object is taken
            // from the reference it holds.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused resumes the blinking time display, so a rebound
            // screen looks the same as before.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this the activity and the service share one Playlist object, so
                        // the current index and player state changed by the service show directly
                        // in the list.
                        playlist = servicePlaylist;
                        // The retry counter starts again for this playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes this one with
                    // retries reset and autoplay off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoplay(false);
                }
                // Playback of the first track is deferred here when the playlist arrived before
                // the service did.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Mode icons are refreshed from preferences after binding, since getShuffleMode and
            // getRepeatMode can consult the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; once bound it asks the service to use this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLoader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    // Toggles visibility of the current time while paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not be found yet, so the tick does nothing then. Example: with
            // timeVisible false the view becomes INVISIBLE and the flag turns true, and the next
            // tick makes it VISIBLE again.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself through the seek
     * bar only while the service reports playing, so a pause or stop ends the loop until
     * updateSeekBar schedules it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives it, and
                    // ProgressBar clamps it to its minimum while the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio256291.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" line from an item. With a title, non-empty artist, album and year
     * are added in brackets, comma-separated, in that order. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". A remote item then gets a space and its uri
     * appended. Without a title, the uri alone is used, or an empty string. A null item also gives
     * an empty string. The result is always passed through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Empty strings count as absent, so "Song" with all three fields empty stays
                // "Song" with no empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // No title: the uri stands in, and details are not consulted even if present.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries a set-as-sound request through the storage permission. The request is recorded
     * first. Without the permission, the user either sees a rationale dialog whose OK requests it,
     * or the permission is requested directly; either way the sound type is the request code, so
     * onRequestPermissionsResult knows what to set. With the permission, the sound is set at once
     * and the pending values are cleared.
     */
    private void setWithStoragePermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            // The request code is read from pendingType when OK is pressed, which
                            // still holds the type recorded above.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission request popup.
                                ActivityCompat.requestPermissions(Audio256291.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, so a later
                            // unrelated permission result cannot act on a stale track.
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No rationale is needed, so the system prompt appears straight away; the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Types other than the three sound constants fall through without action, but the
            // pending values are still cleared.
            switch (type) {
                case SET_AS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_AS_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_AS_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * it may have. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.action.LOAD", null, this,
                Audio256291_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream. Artist, album and year are always blanked here, so
     * onPrepareDialog hides those sections for streams.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty sentinel is compared by reference, so only the object returned by
        // StreamMetadata.empty() is treated as "no metadata".
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // The stream's current song goes under the item title, separated by a blank line
                // built from the platform line separator.
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status;
            // status is read as a flag: any non-zero value shows the online status.
            if (metadata.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each formatted from a string resource.
            trackInfoShoutcast = status + nl +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) + nl +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) + nl +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)) + nl +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a stream info fetch, called from the Downloader listener and from fallback
     * paths. The task and pending item are cleared at once, so a late cancel of the progress
     * dialog finds nothing to cancel. The dialog swap is posted to the handler so it runs on the
     * main thread.
     */
    void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the existing drawable with the full text colour. SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with the dimmed icon colour, so the on state
     * stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iconView;

        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, reshuffling
     * where needed. It then updates the icon, stores the mode name in preferences, and shows the
     * toast text if it is non-empty. The options menu passes null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The local playlist is shuffled first, so the comparison below can spot a service
            // playlist that already has this order, for example the same shared object.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid reshuffling a service playlist that already has this playlist's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentOrder;
                if (this.playlist != null) {
                    differentOrder = !servicePlaylist.isSameOrder(this.playlist);
                } else {
                    differentOrder = true;
                }
                if (differentOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so a getShuffleMode call right after, such as in
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in the dimmed icon colour. ALL_TRACKS shows the same
     * drawable in the text colour. ONE_TRACK shows the repeat-one drawable in the text colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView;

        repeatModeView = findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.getAttrColor(
                                    this, R.attr.colorPrimary));
                    repeatModeView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, then updates the icon and
     * persists the mode name in preferences. Unlike shuffle, the service is told through
     * setRepeatMode instead of editing its playlist directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null) {
            if (toast.length() > 0) {
                showToast(toast);
            }
        }
    }

    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by the button id;
        // dismissing by back or by touching outside goes to onCancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when the caller says playing and
     * the service is playing this screen's playlist, so a service busy with another playlist
     * leaves play visible here. Missing button references are looked up again.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and the file at the cache
     * service's path for that url exists on disk.
     */
    private boolean isCached(String url) {
        return (cacheService != null) && (url != null) && (url.length() > 0)
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * True for a non-null url that differs from the last stream whose metadata failed; a null url
     * gives false. Example: lastBadHtml null and url "x" gives true, while a url equal to
     * lastBadHtml gives false.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Explains why the write-settings permission is needed and records the request. OK opens the
     * system settings page for this package, and onActivityResult continues with
     * setWithStoragePermission once writing is allowed. Cancel or dismissal clears the pending
     * request.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen that grants the write settings permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri scopes the settings screen to this application.
                        intent.setData(Uri.parse("package:com.melnetra.radio1077estrie"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service playlist is the very one being installed, there is no index to
                // carry over; only the player state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service that plays an unrelated playlist keeps it; the new playlist is
                        // not pushed onto it.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it points at the service's current
                    // item. Example: stored index 3 while the current item sits at position 5 of
                    // the new list gives 5, found by item or, failing that, by uri.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                        // Current index in service does not identify service item - try getting index from service item.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so list rows and saved state reflect what
                // is actually playing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Retries restart whenever the service receives a replacement playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the visible text instead of queueing messages.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // -1 asks for a colour derived from the toolbar theme, namely the contrast colour of its
        // background. If no toolbar theme attribute exists, the previous text colour is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
            }
        } else {
            this.textColor = textColor;
        }
        // The icon colour starts equal to the text colour and is replaced by a version dimmed
        // against the toolbar background when a theme is present; mode icons use it for their off
        // state.
        this.iconColor = this.textColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), this.textColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.textColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeView = findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            shuffleModeView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeView = findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            repeatModeView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.textColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService after several checks: external storage mounted, a
     * playlist present, a valid index, not a live stream, and, for ringtones, a device with
     * telephony. Each failed check shows a long toast instead. The service receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A stream has no file to store, so it is refused, and the message names the
                    // sound type through getRingtoneTypeName.
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones are refused on devices without telephony; notification and
                        // alarm sounds are still allowed there.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The local current index moves first. Then, if the
     * adapter has an item at that index and the service exists, the playlist is handed over and
     * the play action starts with the track index. If either is missing, only the local index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoplay(false);
            // The intent targets the service's own class and play action, so the same intent can
            // also bind when the service is not yet bound.
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the service's
            // now-playing text, because it sets the title only while that reference is null.
            this.trackTitleView = null;
            // When already bound, the seek bar is refreshed at once; otherwise binding starts, and
            // onServiceConnected does the refresh.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * no-track string when playback stops.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty shell
     * with path, modes and owner class is placed in the manager's static slot first. Then the
     * EXPAND request names the four resource arrays and asks for a save afterwards. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio256291_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PATH + "/" + PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads this shell from its static slot when it handles the intent, so it must
        // be set before startService.
        Audio256291_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio256291_track_files);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio256291_track_titles);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio256291_track_descriptions);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio256291_track_types);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is created the first time and only swapped later,
     * which keeps row views. The list then scrolls to the row saved by savePlaybackPosition. If a
     * refresh was requested, track 0 starts when the service is stopped, or when it is paused on
     * another playlist.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio256291));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsPlaylistRefresh && (this.playlist != null) && (this.audioService != null)) {
                boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always starts track 0, while a
                // paused one starts it only when it is paused on a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
                this.needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * The stored mode name wins, defaulting to OFF when absent. An unknown stored name makes
     * valueOf throw. The playlist, service and OFF fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle key, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list's first completely visible row, or 0 when none is, in this activity's own
     * preferences, plus the playlist's player state name and current index when a playlist exists.
     * refreshAdapter reads "listIndex" back to restore the scroll.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound, a playlist exists, and the service's playlist counts as the
     * same as this one by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 the system settings write permission must be granted explicitly; on earlier
     * versions it is treated as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stopping also forces the time visible, so playback never resumes with the time hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Devices reporting PHONE_TYPE_NONE count as having no telephony; when no TelephonyManager is
     * available, telephony is assumed present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    // The refresh item may not exist yet, in which case the animation starts once the menu is created.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation does not
     * restart an animation that has ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Puts the bar at 0 and the time at 0:00, finding the bar first if needed.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar with the service. The view is looked up afresh each call. The bar is
     * enabled only while the service plays this playlist. When the service is prepared, the
     * maximum becomes the duration, and progress, times and a missing title are filled in. While
     * playing, the once-a-second updater is scheduled.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrack and onStop arrange by clearing it.
                    if (this.trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Drags update the time text at once, but they reach the service only while it
                // plays this playlist; otherwise the thumb moves without seeking.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are updated here too, so any path that refreshes the bar also fixes
                // play and pause.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to PLAYLIST_FILENAME. The playlist
     * travels through the manager's static slot, which is filled before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.action.SAVE", null, this,
                Audio256291_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio256291_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Both icons come from the stored preferences, so they match what the next session restores.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes, which an adapter may report for rows without a position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action as the group id and the track index as the item id, so
     * onContextItemSelected can recover both. Entries appear only for a valid index, and each
     * set-as or share entry only while its enabled flag is on.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs the item itself, so it is offered only when the item could be
                // read.
                menu.add(SHOW_TRACK_INFORMATION, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the refusal in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(SET_AS_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(SET_AS_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio256291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static helper whether the parent screen is reachable from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; canWriteSettings asks the system directly. When
        // writing is now allowed, the saved request moves on to the storage permission step, and
        // otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                    setWithStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts the current track, or
            // track 0 without a playlist. Unlike playTrack, it does not bind when no service is
            // present, so the click does nothing then.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it plays this playlist. Otherwise only the
                // local cursor moves and the rows are redrawn to show the new current track.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
                switch (getRepeatMode()) {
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

    // This is called for stock context menu and dialog items.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onTrackContextMenu; -1 marks items not built
        // there, which go to the superclass.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case SET_AS_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Each set-as action first checks write-settings access; without it, the
                        // settings screen is requested, and the flow continues in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setWithStoragePermission(SET_AS_RINGTONE, itemId);
                        } else {
                            requestSettingsPermission(SET_AS_RINGTONE, itemId);
                        }
                    }
                    break;

                case SET_AS_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(SET_AS_NOTIFICATION, itemId);
                        } else {
                            requestSettingsPermission(SET_AS_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case SET_AS_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(SET_AS_ALARM, itemId);
                        } else {
                            requestSettingsPermission(SET_AS_ALARM, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Share text for a track comes from buildNowPlayingText, with an
                                // app-name fallback when it is empty.
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, shareCategory));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case SHOW_TRACK_INFORMATION:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            // Storing the item and then showing the progress dialog triggers
                            // onPrepareDialog, which starts the actual fetch for this item.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-stream items can be fetched into the cache.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (cacheService != null) {
                                // The bound cache service is called directly. Without it, the same
                                // request goes as a DOWNLOAD intent, and the third argument and
                                // the AUTOPLAY extra both carry the play-after-download choice.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as group 11 but with play-after-download off.
                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    // Cancel download.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the selected track.
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the service plays this playlist and the selected row is its
                // current track, so pausing another row does nothing.
                case 16:
                    // Pause.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the current track of this playlist, the service seeks to 0 and any cache
                // position is reset too. For another track, only the cache position can be reset.
                // The rows are redrawn when anything changed.
                case 18:
                    // Start over.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemIndex(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemIndex(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    // Delete cached file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Any recognised group counts as handled, even when a check inside it stopped the
            // action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen, then obtains the playlist. The controls stub is inflated and wired, the
     * list is set up, and saved state is restored. If the playlist manager is idle, an expandable
     * playlist is loaded from its saved file and any other playlist is built directly from
     * resources. If the manager is busy, its broadcast supplies the playlist later. Theme colours
     * are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio256291_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so lookups such as R.id.music_controls in
            // onToolbarSwatchReady still find it.
            viewStub.setInflatedId(View.NO_ID);
            View contentView = viewStub.inflate();
            if (contentView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton toggleRepeatButton = findViewById(R.id.indicator_repeat);
        if (toggleRepeatButton != null) {
            toggleRepeatButton.setOnClickListener(this);
        }
        // Fixed size is declared, so changes to list contents do not trigger a relayout of the
        // RecyclerView itself.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingSavedTrackInfo;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was still running counts as showing info, which makes the reload
            // below use a zero age limit.
            showingSavedTrackInfo = (this.pendingInfoItem != null) ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingSavedTrackInfo = false;
        }
        this.needsPlaylistRefresh = false;
        // While the manager is loading or expanding, starting another request is avoided, and its
        // broadcast is awaited instead.
        if (!Audio256291_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio256291_track_types,
                    R.array.Audio256291_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit; with track info on screen,
                // 0 is passed instead.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || showingSavedTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built directly with the stored modes, so it appears
                // without any round trip to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PATH + "/" + PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio256291_track_files,
                        R.array.Audio256291_track_titles,
                        R.array.Audio256291_track_descriptions,
                        R.array.Audio256291_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a manager operation, expandability is worked out again;
            // after recreation, the saved flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio256291_track_types,
                        R.array.Audio256291_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Expansion in progress is shown by restarting the refresh animation, which waits for
            // the menu through progressPending if needed.
            if (Audio256291_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the text colour from the toolbar theme until onToolbarSwatchReady supplies a
        // real one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // reshown after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // when no task is running yet, nothing is cleared.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when enabled and removed from the menu
        // otherwise.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a pending animation is started
        // as soon as the item reference exists.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and menu with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // The service reference is dropped so no late callback uses a destroyed activity's
        // binding.
        audioService = null;
    }

    // This is only called for commands from the toolbar options menu.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items report unhandled, so the superclass also sees them after the mode changes.
        // Repeat items report handled only when a playlist exists.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh first stores the list position, then rebuilds the playlist through the
            // manager; refreshAdapter later scrolls back to that row.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share prefers the service's now-playing text unless it is empty or the no-track
            // placeholder, with a remote item's uri appended. Without a prepared service, the
            // playlist's current item is described. If nothing is found, the app name is used.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String streamTitle = audioService.getNowPlayingText();
                    if ((streamTitle != null) && (streamTitle.length() > 0)
                            && !streamTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, shareCategory));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        this.retainingConfig = false;
    }

    /**
     * TRACK_INFO fills the dialog's five sections and hides any that are null or empty, together
     * with its heading and divider. GETTING_TRACK_INFO starts the fetch for pendingInfoItem:
     * metadata via Downloader for streams, or empty metadata if that stream failed before; tags
     * via AssetInfoTask for bundled assets; tags via RemoteTrackInfoTask otherwise. Each path ends
     * by showing TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, the status block and the description follow one pattern:
                // text present means heading, line and text visible; text absent means all three
                // gone.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem infoItem = this.pendingInfoItem;
            if (infoItem != null) {
                // Streams are queried for live metadata rather than file tags.
                if (infoItem.type.isStream()) {
                    if (isDifferentFromLastHtml(infoItem.uri)) {
                        this.pendingInfoItem = infoItem;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                // A null result remembers the uri, so the next request for this
                                // stream skips the network; the dialog still opens with the item
                                // title.
                                if (metadata == null) {
                                    lastBadHtml = infoItem.uri;
                                }
                                setTrackInfo(infoItem, metadata);
                            }

                            @Override
                            public void onStatus(String uri, int code) {
                            }
                        };
                        Downloader task = new Downloader(listener);
                        infoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        // This stream failed before, so the dialog opens at once with only the
                        // item title and description.
                        setTrackInfo(infoItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingInfoItem = infoItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String title = info.title, album = info.album, artist = info.artist, year = info.year;
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // A tag title wins over the playlist title only when non-empty; album,
                            // artist and year come straight from the tags and may be null, which
                            // hides their sections.
                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : infoItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = infoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String url = infoItem.uri;
                            String folderPath = (playlist != null) ? playlist.folder : null;
                            // The playlist folder prefixes the asset name when set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String path = ((folderPath != null) && !"".equals(folderPath)) ? folderPath + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        setTrackInfo(infoItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            } else if (handler != null) {
                // A progress dialog restored without an item has nothing to fetch, so it is
                // removed on the next main-thread turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; an unknown repeat value ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeCommand = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeCommand != null) {
            SubMenu submenu = shuffleModeCommand.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleModeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeCommand = menu.findItem(R.id.repeat_mode);
        if (repeatModeCommand != null) {
            SubMenu submenu = repeatModeCommand.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = submenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A denied or empty result just clears the pending request. Codes other than the three sound
     * types go to the superclass, and the pending values are reset on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE:
                // Only one permission is requested, so index 0 carries its result. The track comes
                // from pendingTrackIndex, because the request code already names the sound type.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AS_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AS_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the activity returns from the background, an expandable playlist is refreshed
     * according to the manager's status: expanded means expand again, and saved means reload under
     * the one-day limit. The banner ad is refreshed as well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio256291_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause resets it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, under the same keys. The scroll offset is read from
     * the live dialog view only while the info dialog is showing, so otherwise the previous value
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only during a fetch; its presence on restore means the fetch must
        // run again.
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is refreshed on every start from the stored preferences.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceBinding blocks a
        // second bind before the connection callback arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.melnetra.radio1077estrie.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, so repeated onStart calls do
        // not register twice; onStop unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.melnetra.radio1077estrie.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.melnetra.radio1077estrie.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The seek bar is synced at once in case the service was already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio256291_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinding is also needed when a bind is still in flight, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up again and the title is taken
        // fresh from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background as it is; the text colour is applied
        // either way, with -1 again meaning a derived colour.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // BroadcastReceiver method - do not change name or arguments.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melnetra.radio1077estrie.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results. Loaded or expanded playlists replace this screen's
     * playlist, take the stored modes, and are passed to the service through syncServicePlaylist.
     * The list and icons are then refreshed. A playlist that could not be loaded is expanded
     * instead, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // BroadcastReceiver method - do not change name or arguments.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThis = true;
                // && binds tighter than ||: playingThis is false without a service, or when the
                // service holds a different non-null playlist. It stays true when the service has
                // no playlist at all, and it is computed before the playlist is replaced.
                if ((audioService == null)
                        || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThis = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result travels through the manager's static slot, not the intent; a null
                // slot leaves the screen unchanged.
                Playlist savedPlaylist = Audio256291_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();
                    // When the service was on this playlist, it is handed the new instance again
                    // so both keep sharing one object.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = true;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThis = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio256291_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melnetra.radio1077estrie.Audio256291.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here.
                String statusString = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback broadcasts into UI updates, but only while the service is playing this
     * screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // BroadcastReceiver method - do not change name or arguments.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateExtra = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
                    intent.getIntExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlayerState name; Enum.valueOf throws for null
                    // or an unknown name.
                    switch (AudioService.PlayerState.valueOf(playerStateExtra)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing shows pause at once and clears the bar and time, before
                            // the service has a position to report.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopping resets the bar and clears the title unless it already shows the
                        // no-track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Pausing keeps the position and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the current row shows the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar directly without querying the service;
                        // a missing extra gives 0.
                        int position = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track string. A real text that
                    // arrives while the service is stopped, with a title other than the no-track
                    // text, is blanked instead, so a stopped player does not show a track name.
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.melnetra.radio1077estrie.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title line, and a null message changes nothing.
                    String error = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags and status in line with the
     * playlist and the player. It returns whether anything changed, and onPostExecute then redraws
     * the rows. The activity field must be set before execute, since the task reads everything
     * through it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio256291 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh;
            // Without a playlist or a bound cache service, nothing is checked, and no refresh is
            // reported.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean deleteOld = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the empty item stands in, so
                    // sameItem is false for every row.
                    AudioItem serviceItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    needsRefresh = false;
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean sameItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // A downloaded flag survives only when the cache setting is on and
                                // the file still exists. Example: cache setting off means every
                                // downloaded flag is cleared.
                                if (cacheItem.downloaded && !(deleteOld && activity.isCached(itemUrl))) {
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                    needsRefresh = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With automatic downloads on, queued downloadable non-stream
                                // items are started; otherwise items still marked playing or
                                // streaming that are not the service's current item are set to
                                // STOPPED.
                                if (autoQueue && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING)) && (!playingThis || !sameItem)) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its status
                            // as it is.
                            if (playingThis && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked.
                    int numItems = activity.playlist.size();
                    needsRefresh = false;
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.cacheService.hasItem(itemUrl)
                                    && activity.cacheService.getItem(itemUrl).downloaded
                                    && !(deleteOld && activity.isCached(itemUrl))) {
                                activity.cacheService.setItemFlag(itemUrl, false);
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else {
                needsRefresh = false;
            }
            // The result is boxed so the untyped AsyncTask can return it to onPostExecute.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled task leaves the list alone even if it found changes.
            if (!isCancelled() && needsRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
