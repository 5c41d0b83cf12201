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
import android.graphics.Color;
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
 * Activity class for Audio119881.
 */
public class Audio119881 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Track list. Its adapter is created the first time refreshPlaylistView runs, and playTrackAt
     * and onServiceConnected cast it to PlaylistAdapter, so any other adapter type would break
     * them.
     */
    protected RecyclerView recyclerView;
    /**
     * Lets savePlaybackState read the first fully visible row into "listIndex" and
     * refreshPlaylistView scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only from onToolbarSwatchReady when the swatch color is not white, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means no value yet; onCreate fills it from AppInfo.getDefaultNameId, and it is passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int themeResId = -1;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Name of the shared preferences file holding only the "PLAYLIST_MODE" and "REPEAT_MODE" keys;
     * list position and player state live in getPreferences instead.
     */
    private static final String PREFS_NAME = "com.melnetra.radio1077estrie.AudioActivity";

    private static boolean dialogsEnabled = true;

    /**
     * Request codes for the permission flow; they are stored in pendingRequestCode, passed to
     * requestPermissions, and matched again in requestStorageAccess and onRequestPermissionsResult
     * to pick the RingtoneManager type.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    // Context menu groups
    private static final int OPTIONS_GROUP_SET_RINGTONE = 1;
    /**
     * onContextItemSelected switches on the group id, while the menu item id carries the track's
     * playlist position, so one group serves every row.
     */
    private static final int OPTIONS_GROUP_SET_NOTIFICATION = 2;
    private static final int OPTIONS_GROUP_SET_ALARM = 3;
    private static final int OPTIONS_GROUP_TRACK_SHARE = 4;
    private static final int OPTIONS_GROUP_TRACK_INFO = 6;
    private static final int OPTIONS_GROUP_CACHE_ITEM_PLAY = 11;
    private static final int OPTIONS_GROUP_CACHE_ITEM_DOWNLOAD = 12;
    private static final int OPTIONS_GROUP_CACHE_ITEM_STOP = 13;
    private static final int OPTIONS_GROUP_START_ASSET = 14;
    private static final int OPTIONS_GROUP_START_STREAM = 15;
    private static final int OPTIONS_GROUP_PLAYBACK_PAUSE = 16;
    private static final int OPTIONS_GROUP_PLAYBACK_STOP = 17;
    private static final int OPTIONS_GROUP_PLAYBACK_REWIND = 18;
    private static final int OPTIONS_GROUP_CACHE_ITEM_DELETE = 19;

    /**
     * Remember which ringtone action and which track are waiting on a permission dialog, the
     * system write-settings screen or a permission result; -1 in either means nothing is pending,
     * and every exit of those flows resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The ids handled in onCreateDialog and onPrepareDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * GET_TRACK_INFO_DIALOG is a progress dialog whose preparation starts the fetch;
     * SHOW_TRACK_INFO_DIALOG displays the trackInfo fields once the fetch posts its results.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Replaced in onStart with the value from PodcastPreferences, so this initial value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared against the no_track string to decide whether a stop should
     * clear the title.
     */
    private String statusText;

    /**
     * Tints for controls and the on/off indicators; applyThemeColors replaces both in onCreate and
     * again whenever the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service between onStop and the next connection; callers null-check it before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection; while it is null the cache menu actions fall back to sending
     * intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * onStart binds only when both flags are false, and onStop unbinds when either is true;
     * serviceStarting is raised before bindService and stays set until onStop, which keeps a
     * second bind from being started.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;

    /**
     * Gate both which context menu items onTrackContextMenu adds and whether onContextItemSelected
     * acts on them; shareOptionEnabled decides whether the Share item stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True when the track resources need the playlist manager; decides between loading and
     * building directly in onCreate, re-expanding or reloading in onRestart, and saving in onStop.
     * It is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts playback at track 0 and
     * clears the flag.
     */
    private boolean refreshPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh progress should appear once refreshMenuItem exists;
     * onCreateOptionsMenu checks it, and it survives recreation through the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; when false onCreateOptionsMenu removes it
     * and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    /**
     * The activity's copy of the playlist; onServiceConnected replaces it with the service's own
     * object when the two are the same list, so both then see the same current index and modes.
     */
    private Playlist playlist;

    /**
     * Flipped on each run of the blink runnable, so successive runs alternate the elapsed-time
     * label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; the track info callbacks
     * use it to show and remove dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Returns "audio_event", built by lower-casing the activity type.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Views looked up lazily and cached; onStop nulls trackTitleView and seekBar so the next use
     * looks them up again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * A null receiver field means it is not registered: onStart registers each only while null,
     * and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheListener cacheListener;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel clear
     * it, it is saved across recreation, and it makes onCreate load the playlist with a zero max
     * age.
     */
    boolean showingTrackInfo;

    /**
     * Track info that is currently being fetched.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Track info async task.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the uri of the last stream whose status callback reported -1 or -3; hasNewHtml returns
     * false for it so later requests skip the download. It is written from the Downloader's
     * listener and read when the dialog is prepared, hence volatile.
     */
    volatile String lastBadHtml;

    /**
     * Contents for the track info dialog, filled by showTrackInfo or the file track callback and
     * read by onPrepareDialog; they are saved and restored with the instance state so an open
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
     * by a post on the scroll view when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Content view inflated in onCreateDialog for the track info dialog; onPrepareDialog and
     * onSaveInstanceState read its child views.
     */
    private View trackInfoView;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Cancelled and dropped in onStop so no cache pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Refresh options item found in onCreateOptionsMenu; expanding its action view shows progress
     * while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; callers pass 86400000 ms (one day) normally and 0 when onCreate
        // is restoring track info.
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.LOAD", null, this, Audio119881_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119881_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts; for example title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", and year alone gives "Song
     * (1999)". The result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumInfo = album != null && album.length() > 0;
                boolean hasArtistInfo = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbumInfo || hasArtistInfo || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbumInfo) {
                        nowPlaying += album;
                        if (hasArtistInfo) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtistInfo) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Remote items also carry their uri after a space, e.g. "Song (A) " followed by
                // the uri.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        return getString(com.melnetra.radio1077estrie.R.string.listening_to, nowPlaying);
    }

    /**
     * Records the pending action first because both the rationale dialog and the system permission
     * request finish later, in the click listener or in onRequestPermissionsResult. If the
     * permission is already granted, the action runs at once and the pending values are cleared.
     */
    private void requestStorageAccess(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode instead of the parameter because the
                                // listener runs after the dialog, and the result comes back to
                                // onRequestPermissionsResult under that code.
                                ActivityCompat.requestPermissions(Audio119881.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(com.melnetra.radio1077estrie.R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes other than the three ringtone ones do nothing here, but the pending
            // values are still cleared.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * False for null and for the uri recorded in lastBadHtml, so a stream whose metadata fetch
     * failed is not fetched again.
     */
    private boolean hasNewHtml(String addr) {
        return addr != null && !addr.equals(lastBadHtml);
    }

    /**
     * Called from the Downloader's onMetadata. The task fields are cleared straight away, and the
     * dialog work is posted to the handler so it runs on the activity's thread, where the progress
     * dialog is removed and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            Runnable handleResults = new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // A null metadata, or the StreamMetadata.empty() instance (compared by
                    // reference), gives a title-only dialog with no Shoutcast section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The stream's current song goes below the item title after a blank
                            // line, joined with the platform line separator.
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status text is online for any nonzero status and offline for zero,
                        // followed by listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(com.melnetra.radio1077estrie.R.string.metadata_status_online) :
                                getString(com.melnetra.radio1077estrie.R.string.metadata_status_offline)) + delimiter
                                + getString(com.melnetra.radio1077estrie.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + delimiter + getString(com.melnetra.radio1077estrie.R.string.metadata_peak_listeners, metadata.peakListeners)
                                + delimiter + getString(com.melnetra.radio1077estrie.R.string.metadata_max_listeners, metadata.maxListeners)
                                + delimiter + getString(com.melnetra.radio1077estrie.R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag fields, so artist, album and year are blanked and their
                    // sections hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            };
            handler.post(handleResults);
        }
    }

    /**
     * True only with a bound cache service and a non-empty url whose cache path, as given by
     * getItemPath, exists on disk.
     */
    private boolean cachedFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getItemPath(url)).exists();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, the item not a
     * stream, and for the phone ringtone type a device with telephony. Each failure shows a long
     * toast; otherwise SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selItem != null) {
                    if (selItem.type.isStream()) {
                        Toast.makeText(this, getString(com.melnetra.radio1077estrie.R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.melnetra.radio1077estrie.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM", selItem);
                        setRingtoneIntent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, com.melnetra.radio1077estrie.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.melnetra.radio1077estrie.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.melnetra.radio1077estrie.R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value; the shown callers pass only those three.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.melnetra.radio1077estrie.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.melnetra.radio1077estrie.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.melnetra.radio1077estrie.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * OK and Cancel share one click listener, so callers must switch on the button id. Back or an
     * outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, persists it and
     * updates the indicator. The service list is shuffled only when its order differs from the
     * activity's, so when both names refer to one object it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode reads the new value straight after this
        // call.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable already shown; the other modes reset
     * the drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(com.melnetra.radio1077estrie.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.melnetra.radio1077estrie.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.melnetra.radio1077estrie.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, updates the indicator, and
     * persists it under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
     * told apart only by the active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(com.melnetra.radio1077estrie.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.melnetra.radio1077estrie.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.melnetra.radio1077estrie.R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.melnetra.radio1077estrie.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, com.melnetra.radio1077estrie.R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.melnetra.radio1077estrie.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes come from preferences, so the indicators show the persisted values rather than
     * the playlist's fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this
     * activity's playlist; for example, with the service playing another list, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistPlaying()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = findViewById(com.melnetra.radio1077estrie.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.melnetra.radio1077estrie.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * Explains the need, and on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult then continues to requestStorageAccess with the pending
     * values. Cancel, back or an outside touch clear them.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        request.setData(Uri.parse("package:com.melnetra.radio1077estrie"));
                        startActivityForResult(request, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(com.melnetra.radio1077estrie.R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * When the service has a playlist and it is not identical to the activity's: if it is not the
     * same list as newPlaylist the method returns, leaving the service untouched. Otherwise it
     * keeps the service's current index when that still points at the service's current item, else
     * looks the item up in newPlaylist by item and then by uri. The player state is copied over,
     * the list handed to the service, and retries reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.reset();
                if (!audioServicePlaylist.isIdenticalTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A white toolbar color, including the -1 that onCreate passes since Color.WHITE is -1, takes
     * the contrast of the toolbar theme background; any other color becomes the active color
     * directly. Inactive is a dimmed color from that background, or equals active when no toolbar
     * theme is set.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.melnetra.radio1077estrie.R.attr.toolbar_theme);
            // With no toolbar theme and a white color, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
            }
        } else {
            this.activeColor = toolbarColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.melnetra.radio1077estrie.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), activeColor);
        }


        ImageView play = findViewById(com.melnetra.radio1077estrie.R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(com.melnetra.radio1077estrie.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(com.melnetra.radio1077estrie.R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(com.melnetra.radio1077estrie.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = findViewById(com.melnetra.radio1077estrie.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(com.melnetra.radio1077estrie.R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator later apply the active tint for the modes that are on.
        ImageView shuffleInd = findViewById(com.melnetra.radio1077estrie.R.id.indicator_shuffle);
        if (shuffleInd != null) {
            shuffleInd.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatInd = findViewById(com.melnetra.radio1077estrie.R.id.indicator_repeat);
        if (repeatInd != null) {
            repeatInd.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(com.melnetra.radio1077estrie.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Looks up and caches the total time view the first time; does nothing if the layout lacks it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.melnetra.radio1077estrie.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor, then takes the item from the adapter and, if the service
     * exists, hands it this playlist and starts its play action with the index. recyclerView must
     * already be set up, since it is used without a check.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoplay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Nulling the cached title view makes updateSeekBar refresh the title from the
                // service on its next call.
                trackTitleView = null;

                // Without a binding, the connection callback runs updateSeekBar later; with one,
                // the seek bar is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.melnetra.radio1077estrie.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even if the view cannot be found, so the title can be restored after
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(com.melnetra.radio1077estrie.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Forces the label visible after stopping, so a blink that ended on its hidden phase does not
     * leave it blank.
     */
    private void stopTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes both the bar and the elapsed time text, looking the bar up if it was dropped in
     * onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(com.melnetra.radio1077estrie.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Play sends the activity's current index (0 without a playlist); previous and next go to the
     * service only when it holds this playlist, otherwise they move the local cursor and redraw
     * the list. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case com.melnetra.radio1077estrie.R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.melnetra.radio1077estrie.R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case com.melnetra.radio1077estrie.R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case com.melnetra.radio1077estrie.R.id.prev:
                    // isPlaylistPlaying is true only with a non-null service, so audioService can
                    // be used directly in this branch.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.melnetra.radio1077estrie.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case com.melnetra.radio1077estrie.R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AddReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, com.melnetra.radio1077estrie.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case com.melnetra.radio1077estrie.R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.melnetra.radio1077estrie.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.melnetra.radio1077estrie.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.melnetra.radio1077estrie.R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.melnetra.radio1077estrie.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.melnetra.radio1077estrie.R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.melnetra.radio1077estrie.R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Connection to the audio playback service.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceReference yields the AudioService. After the
        // seek bar and blink reflect its state, the playlists are reconciled: a non-empty service
        // list that is the same as the activity's replaces the activity's copy, and an empty or
        // missing one receives the activity's list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is not the same list is left alone, so the
                // activity keeps its own copy and the service keeps playing its list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoplay(false);
                }

                // A pending refresh waits for the service and starts at the first track once it is
                // connected.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, asks the cache service for the cache file named after this activity; a
     * disconnect drops the cache listener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestCacheFile("Audio119881_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * The runnable flips the elapsed-time label between visible and invisible each time
     * BlinkController runs it, marking paused playback.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the bar and the elapsed label, then re-posts itself every
     * 1000 ms while the service is playing; once playback stops it does not re-post, and
     * updateSeekBar starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * LOADED and EXPANDED both take the manager's current playlist, reapply the persisted modes,
     * sync it with the service and redraw; only LOADED also saves it. NOT_LOADED falls back to
     * expanding from resources. EXPANDED and an ERROR with ERROR_EXPANDING end the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the activity's playlist is replaced, so it compares the service
                // against the old list: restart when the service had no list or was playing the
                // one being replaced.
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serviceList = Audio119881_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // Ensure the current time is blinking if paused
                        startTimeBlink();
                    }
                }
            } else if ("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serviceList = Audio119881_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's playlist, so a service
     * playing another list does not change these controls. After any state change the list is
     * redrawn so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED".equals(action)) {
                    // Update playback state and buttons
                    String stateName = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
                    intent.getIntExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the service's now-playing text, shows pause, stops the
                        // blink and resets the position to zero before the new track reports its
                        // own.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Cancel any blinking "paused" mode, and show elapsed time
                            stopTimeBlink();

                            // Start position at zero
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // A stop clears the title unless it already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(com.melnetra.radio1077estrie.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }

                    // Notify adapter of playback state change
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED".equals(action)) {
                    // Move seek bar to current position
                    if (seekBar != null) {
                        // The broadcast position drives both the bar and the elapsed time; a
                        // missing extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        // Update current time
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track; a non-empty one arriving while the service is
                    // stopped clears the title unless it shows no_track.
                    String trackTitle = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(com.melnetra.radio1077estrie.R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(com.melnetra.radio1077estrie.R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melnetra.radio1077estrie.broadcast.ERROR".equals(action)) {
                    // Show error message
                    String errorMessage = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
                    // The error message replaces the track title; a missing message leaves the
                    // title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melnetra.radio1077estrie.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with files on disk and with what
     * the service is playing, returning whether any entry changed. activity must refer to the
     * owning activity before execute, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio119881 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            boolean requestUiUpdate = false;
            // Works only with both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean removeFiles = CacheSettings.isCacheEnabled();
                boolean fetchFiles = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as current.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // The downloaded flag is cleared unless caching is enabled and the
                                // file exists; for example, with caching disabled the flag is
                                // cleared even though the file is still there.
                                if (cacheItem.downloaded && !(removeFiles && activity.cachedFileExists(key))) {
                                    activity.audioCacheService.setItemFlag(key, false);
                                    requestUiUpdate = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With downloads enabled, QUEUED entries start downloading if
                                // downloadable and not a stream; entries marked PLAYING or
                                // STREAMING that are not the service's current item are set to
                                // STOPPED.
                                if (fetchFiles && status == CacheItem.CacheStatus.QUEUED) {
                                    // Trigger download
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrent || !matchesCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                    requestUiUpdate = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrent && matchesCurrentItem) {
                                // Update the cache status to reflect the service's current state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                        requestUiUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                        requestUiUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                    requestUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked, since there
                    // is no playback state to mirror.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key) && activity.audioCacheService.getItem(key).downloaded
                                    && !(removeFiles && activity.cachedFileExists(key))) {
                                activity.audioCacheService.setItemFlag(key, false);
                                requestUiUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(requestUiUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            // The redraw is skipped if the task was cancelled, for example by onStop, or the list
            // view is gone.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Every item is added with its action as the group and the row position as the item id. Track
     * info needs a non-null item, and the ringtone item also needs telephony.
     */
    @Override
    public final void onTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(OPTIONS_GROUP_TRACK_INFO, position, 0,
                        com.melnetra.radio1077estrie.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(OPTIONS_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(OPTIONS_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(OPTIONS_GROUP_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(OPTIONS_GROUP_TRACK_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The manager's current playlist is set before the save intent is started, so the manager
     * saves this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.SAVE", null, this, Audio119881_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119881_playlist.json");
        Audio119881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds the same list as the activity, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the PlaylistAdapter on first use with this activity as its click and context
     * listener, otherwise swaps in the current playlist, then scrolls to the saved "listIndex" (0
     * by default).
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.melnetra.radio1077estrie.R.layout.audio_list_row_audio119881));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;
            // getPreferences is private to this activity and holds listIndex, playerState and
            // currentTrack. The shuffle and repeat modes live in PREFS_NAME.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh restarts at track 0 when the service is stopped, or when
            // it is paused on a different list.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }

        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the internal resources.
     */
    private void expandPlaylist() {
        // Builds an empty playlist carrying the asset path, persisted modes and owner class, and
        // sets it as the manager's current playlist before sending the track resource arrays with
        // a request to save after expanding. The refresh progress shows until the manager reports
        // EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119881_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio119881/playlist_575876_580972_119881";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio119881_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", com.melnetra.radio1077estrie.R.array.Audio119881_track_files);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", com.melnetra.radio1077estrie.R.array.Audio119881_track_titles);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.melnetra.radio1077estrie.R.array.Audio119881_track_descriptions);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.melnetra.radio1077estrie.R.array.Audio119881_track_types);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119881_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as the default; valueOf throws for a stored name that
     * is not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply only
     * when preferences cannot be obtained.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for "REPEAT_MODE", defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) saved as 0, and, with a
     * playlist, its player state and current index. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Without the menu item yet, sets progressWhenReady so onCreateOptionsMenu shows the progress
     * once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Apply once the menu item exists
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady so a later menu creation does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the bar up again on each call. It is enabled only while the service holds this
     * playlist; then, if prepared, max becomes the duration, times are shown ("0:00" for -1) and
     * progressUpdater is scheduled while playing. The title is set only when the cached title view
     * is null, as after playTrackAt.
     */
    private void updateSeekBar() {
        seekBar = findViewById(com.melnetra.radio1077estrie.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener tracker = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags act: the service seeks when it holds this playlist, and
                        // the elapsed label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };

                seekBar.setOnSeekBarChangeListener(tracker);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.melnetra.radio1077estrie.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.melnetra.radio1077estrie.R.string.Audio119881_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.melnetra.radio1077estrie.R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared theme helper with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed and an action is pending it continues to the storage permission step; otherwise
     * the pending values are cleared. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAccess(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative positions are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Inflates the controls into their stub, wires the buttons and list, and restores the track
     * info and menu state from a saved bundle. If the manager is idle it either loads the saved
     * playlist (expandable resources) or builds the list straight from resources and shows it; if
     * the manager is busy it waits for its broadcasts. Colors are applied last with -1, which
     * equals Color.WHITE.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.melnetra.radio1077estrie.R.string.Audio119881_activity_title);

        ViewStub controlsStub = findViewById(com.melnetra.radio1077estrie.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.melnetra.radio1077estrie.R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout rather
            // than taking a new one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(com.melnetra.radio1077estrie.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.melnetra.radio1077estrie.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(com.melnetra.radio1077estrie.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(com.melnetra.radio1077estrie.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(com.melnetra.radio1077estrie.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(com.melnetra.radio1077estrie.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(com.melnetra.radio1077estrie.R.id.recycler);
        // The layout must contain the recycler view, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppInfo.getDefaultNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // True when a track info fetch was in progress or its dialog was showing, which makes
            // the load below use a zero max age.
            restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;
        if (!Audio119881_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.melnetra.radio1077estrie.R.array.Audio119881_track_types,
                    com.melnetra.radio1077estrie.R.array.Audio119881_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio119881/playlist_575876_580972_119881";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, com.melnetra.radio1077estrie.R.array.Audio119881_track_files,
                        com.melnetra.radio1077estrie.R.array.Audio119881_track_titles,
                        com.melnetra.radio1077estrie.R.array.Audio119881_track_descriptions,
                        com.melnetra.radio1077estrie.R.array.Audio119881_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start; after recreation the restored flags are kept while the
            // manager is still working.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.melnetra.radio1077estrie.R.array.Audio119881_track_types,
                        com.melnetra.radio1077estrie.R.array.Audio119881_track_files);
            }
            // Resumes the refresh progress when the manager is still expanding after a restart or
            // rotation.
            if (Audio119881_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, findViewById(com.melnetra.radio1077estrie.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The menu item id is the track position. Ringtone, notification and alarm first need
     * write-settings permission and then storage access. Pause, stop and rewind act on the service
     * only when that row is its current item; rewind also resets the cache index. Track info
     * stores the item and shows the progress dialog, whose preparation starts the fetch. Unhandled
     * groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case OPTIONS_GROUP_SET_RINGTONE:
                    processed = true;

                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(SET_RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            // Check write settings permission
                            requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case OPTIONS_GROUP_SET_NOTIFICATION:
                    processed = true;
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        } else {
                            // Check write settings permission
                            requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case OPTIONS_GROUP_SET_ALARM:
                    processed = true;

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAccess(SET_ALARM_PERMISSION_REQUEST, position);
                        } else {
                            // Check write settings permission
                            requestWriteSettings(SET_ALARM_PERMISSION_REQUEST, position);
                        }
                    }
                    break;
                case OPTIONS_GROUP_TRACK_SHARE:
                    processed = true;

                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(position);
                            if (selItem != null) {
                                String text = buildNowPlayingText(selItem);
                                // Falls back to "listening to" plus the app name when no track
                                // text could be built.
                                if (text.length() == 0) {
                                    text = getString(com.melnetra.radio1077estrie.R.string.listening_to, AppInfo.getAppName(this, themeResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, com.melnetra.radio1077estrie.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.melnetra.radio1077estrie.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case OPTIONS_GROUP_START_ASSET:
                    processed = true;

                    // Play the track
                    playTrackAt(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case OPTIONS_GROUP_START_STREAM:
                    processed = true;

                    // Play the track
                    playTrackAt(position);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case OPTIONS_GROUP_PLAYBACK_PAUSE:
                    processed = true;

                    if (audioService != null && playlist != null) {
                        // Only the row the service is currently on may be paused, so pausing
                        // another row of the same list does nothing.
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaylistPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;
                case OPTIONS_GROUP_PLAYBACK_STOP:
                    processed = true;

                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaylistPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case OPTIONS_GROUP_PLAYBACK_REWIND:
                    processed = true;
                    boolean itemChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaylistPlaying) {
                            audioService.retryCount = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // Resetting the cached index to 0 makes the item start from the
                                // beginning next time, even when it is not playing now.
                                audioCacheService.setItemIndex(playlist.getUri(position), 0);
                            }
                            itemChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getUri(position), 0);
                            itemChanged = true;
                        }
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case OPTIONS_GROUP_TRACK_INFO:
                    processed = true;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            selItem.type.isStream();
                            gettingTrackInfoItem = selItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case OPTIONS_GROUP_CACHE_ITEM_DELETE:
                    processed = true;

                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            if (audioCacheService != null) {
                                // With a bound cache service the delete is direct; otherwise it is
                                // sent as an intent so AudioCacheService handles it when started.
                                audioCacheService.deleteItem(selItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", selItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case OPTIONS_GROUP_CACHE_ITEM_DOWNLOAD:
                    processed = true;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", selItem.uri);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }

                    }
                    break;
                case OPTIONS_GROUP_CACHE_ITEM_PLAY:
                    processed = true;
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isStream()) {
                            if (audioCacheService != null) {
                                // The third argument is true here and AUTOPLAY is true in the
                                // fallback intent, asking for playback once downloaded; the
                                // download item passes false.
                                audioCacheService.download(selItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", selItem.uri);
                                intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }

                    }
                    break;
                case OPTIONS_GROUP_CACHE_ITEM_STOP:
                    processed = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            audioCacheService.cancelDownload(selItem.uri);
                        }
                    }
                    break;
            }
        }
        return processed || super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Any running track info task is cancelled so its callback does not show dialogs for a
        // destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }


    /**
     * Share is shown as an always-visible action or removed entirely. The refresh item is kept
     * only when needRefreshAction is set, and a refresh requested before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.melnetra.radio1077estrie.R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareMenu = menu.findItem(com.melnetra.radio1077estrie.R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(com.melnetra.radio1077estrie.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share menu option
            menu.removeItem(com.melnetra.radio1077estrie.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.melnetra.radio1077estrie.R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.melnetra.radio1077estrie.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat radio items from the persisted modes each time the menu opens;
     * an unexpected repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.melnetra.radio1077estrie.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.melnetra.radio1077estrie.R.id.shuffle_mode_off
                        : com.melnetra.radio1077estrie.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.melnetra.radio1077estrie.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = com.melnetra.radio1077estrie.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = com.melnetra.radio1077estrie.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.melnetra.radio1077estrie.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = com.melnetra.radio1077estrie.R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Share prefers the service's
     * now-playing text (unless it is no_track) plus a remote item's uri, falls back to the
     * activity's current item, and finally to the app name. Repeat items count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case com.melnetra.radio1077estrie.R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, com.melnetra.radio1077estrie.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.melnetra.radio1077estrie.R.id.refresh:
                processed = true;

                savePlaybackState();

                // Start expanding the list again
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case com.melnetra.radio1077estrie.R.id.stop:
                processed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            case com.melnetra.radio1077estrie.R.id.share:
                processed = true;
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(com.melnetra.radio1077estrie.R.string.no_track))) {
                            shareText = getString(com.melnetra.radio1077estrie.R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.melnetra.radio1077estrie.R.string.listening_to, AppInfo.getAppName(this, themeResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case com.melnetra.radio1077estrie.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.melnetra.radio1077estrie.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.melnetra.radio1077estrie.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }

                break;
            case com.melnetra.radio1077estrie.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }

                break;
            case com.melnetra.radio1077estrie.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }

                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * The info dialog clears showingTrackInfo on OK or cancel. Cancelling the progress dialog
     * cancels the running task and removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.melnetra.radio1077estrie.R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(com.melnetra.radio1077estrie.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoDialogBuilder.create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.melnetra.radio1077estrie.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a dialog is shown. The info dialog fills the title (or the no-title text) and
     * shows each optional section, with its heading and line, only when its text is non-empty.
     * Preparing the progress dialog starts the fetch, whose result removes it and shows the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                // Set the track title
                TextView text = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text.setText(getString(com.melnetra.radio1077estrie.R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }

                // Set the artist, if available
                View artistHeading = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.artist_line);
                TextView artist = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                // Set the album, if available
                View albumHeading = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.album_line);
                TextView album = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                // Set the year, if available
                View yearHeading = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.year_line);
                TextView year = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                // Set the Shoutcast Metadata, if available
                View scHeading = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.shoutcast_line);
                TextView scText = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }

                // Set the track description
                View descHeading = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.description_heading);
                View descLine = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.description_line);
                final TextView description = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description's new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            final AudioItem selItem = gettingTrackInfoItem;
            if (selItem != null) {
                if (selItem.type.isStream()) {
                    // Live items fetch stream metadata through Downloader; the result comes back
                    // through onMetadata.
                    if (hasNewHtml(selItem.uri)) {
                        gettingTrackInfoItem = selItem;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onStatus(String uri, int code) {
                                // Codes -1 and -3 record this uri in lastBadHtml, so later
                                // requests for it skip the download and show empty metadata.
                                if (code == -1 || code == -3) lastBadHtml = uri;
                            }

                            @Override
                            public void onMetadata(final StreamMetadata metadata) {
                                showTrackInfo(selItem, metadata);
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{selItem.uri});
                    } else {
                        showTrackInfo(selItem, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = selItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo item) {
                            // Clears the task state before posting, so a cancel arriving meanwhile
                            // finds no task to cancel.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                Runnable handleResults = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        // Set up the dialog
                                        trackInfoTitle = item.title.length() > 0 ? item.title : selItem.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = selItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO_DIALOG);
                                    }
                                };
                                handler.post(handleResults);
                            }
                        }
                    };

                    // Assets are opened through the AssetManager and read by AssetInfoTask; other
                    // files go by uri to RemoteTrackInfoTask.
                    if (selItem.isAsset()) {
                        // Show track information from the asset manager
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = selItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder gives just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Show track information from the remote file
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{selItem.uri});
                    }
                }
            } else if (handler != null) {
                // No item to get track info for
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * A grant runs the ringtone action with the pending track index; a denial does nothing. The
     * pending values are cleared after the switch, for every request code, so setRingtone still
     * reads the index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: a manager status of EXPANDED re-expands, SAVED
        // reloads with a one-day max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Refresh the playlist
            PlaylistStatus status = Audio119881_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This is handled by onCreate()
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing one makes recreation lose
     * that value.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * The in-progress item is stored only while a fetch runs. The scroll position is read from the
     * live dialog view when it is showing, otherwise the key is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.melnetra.radio1077estrie.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with its START action unless a binding exists or is pending, and registers
     * the three receivers. The final updateSeekBar uses any service reference kept since the
     * previous binding; the connection callback refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.melnetra.radio1077estrie.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.melnetra.radio1077estrie.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melnetra.radio1077estrie.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melnetra.radio1077estrie.Audio119881.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers, drops cached views and hides the refresh
     * progress, reversing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio119881_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A white swatch leaves the controls background unchanged; the title color always goes through
     * applyThemeColors, where white again means using the toolbar theme's contrast color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
        if (vibrantColor != Color.WHITE) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = findViewById(com.melnetra.radio1077estrie.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrantTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
