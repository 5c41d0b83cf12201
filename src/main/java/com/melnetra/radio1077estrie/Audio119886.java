/*
 * Runs one audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar. Playback itself happens in AudioService, which
 * onStart binds and onStop unbinds; service state reaches the screen through broadcasts handled by
 * AudioServiceReceiver, while the screen drives the service through startService intents and
 * direct calls once bound. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio119886_PlaylistManager, whose broadcasts hand the result
 * to PlaylistManagerReceiver, which swaps it into the list and into the service via
 * updatePlaylist. Shuffle and repeat modes persist in shared preferences and are pushed to both
 * the local and the service playlist. Track info dialogs and ringtone assignment run as multi-step
 * flows whose intermediate state sits in fields so it survives recreation or a detour through a
 * permission screen.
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
 * Acts as its own click listener for the control bar and as the adapter's track-click and
 * context-menu listener. Most UI state lives in fields that onCreate rebuilds from the saved
 * Bundle and onSaveInstanceState writes back.
 */
public class Audio119886 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Managed-dialog ids: TRACK_INFO_DIALOG is the indeterminate progress dialog shown while
	 * metadata is fetched, and TRACK_INFO_DIALOG_RESULT shows the fetched fields. onCreateDialog
	 * builds each one and onPrepareDialog fills or starts it.
	 */
	private static final int TRACK_INFO_DIALOG_RESULT = 2;
	private static final int TRACK_INFO_DIALOG = 3;
	
	/**
	 * Lowercases the type name and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
    private static boolean autoStartEnabled = true;

    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * asks it about the "material" style.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
    
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Holds the last swatch color received; it only changes when onToolbarSwatchReady gets a value
	 * other than -1.
	 */
	private int toolbarColor;
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		// A toolbarColor of -1 means no swatch color was found, so the control bar keeps its
		// layout background. The primary color is still applied either way, and applyToolbarColors
		// treats 0xFFFFFFFF as a request to derive it from the toolbar theme.
		if (-1 != toolbarColor) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (null != controls) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

    /**
     * Last text passed to setTrackTitleText. It is saved across recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;
	/**
	 * Stays null until cacheServiceConnection connects. Every use checks for null, and the
	 * download and delete actions fall back to startService intents when it is missing.
	 */
	private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the result dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These trackInfo fields are filled by showTrackInfo, rendered by onPrepareDialog, and saved
     * and restored so a visible result dialog reappears with the same text and scroll position
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value restored in onCreate makes the playlist
     * load use a max age of 0, and TRACK_INFO_DIALOG reads it in onPrepareDialog to start the
     * fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile because the downloader callback writes it, possibly off the main thread. It holds
     * the last stream URI that reported status -1 or -3, and isStatusChanged compares against it.
     */
    volatile String lastBadHtml;

    private boolean playlistIsExpandable;
    /**
     * onCreate resets this to false. When it is true, setupPlaylistList and the service connection
     * start track 0 and then clear it.
     */
    private boolean startPlaybackPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean isChangingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showRefreshAction falls back to
     * setting startProgressWhenActionReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to expand the refresh action view that arrived before the menu existed.
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true whenever
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
	private CacheListener cacheTask;
    private SeekBar seekBar;
    private TextView epTextView;
    private TextView epLengthView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate replaces it with the default app name resource. The
     * share actions use it when there is no track title.
     */
    int appNameResId = -1;

    /**
     * A value of -1 means no pending request. Otherwise these hold the context-menu group id (1 to
     * 3) and track position while the user passes through permission dialogs or the write-settings
     * screen.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so that quick successive mode changes replace the visible text instead
     * of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder colors; applyToolbarColors overwrites both before the indicators are tinted.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * audioServiceBound is set by the connection callback. bindingAudioService is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * unbinds if either flag is set and clears both.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * Feature switches checked both when the context menu is built and when its items are handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Flipped by progressBlinker on every tick to alternate the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread. The dialog code uses it to
     * defer work until the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    
    /**
     * Rotation captured in onCreate; it stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    
    /************************************************************************************
     ******************************************************************************** onCreate() 
     ************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio119886_activity_title);

        // Before inflation the music_controls id belongs to the ViewStub, and after inflate() it
        // no longer resolves to the stub. A second findViewById therefore returns the inflated
        // layout or null.
        ViewStub stub = findViewById(R.id.music_controls);
        if (null != stub) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated layout keeps its own root id instead of taking the
        	// stub's id.
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();
        	// If inflation yields nothing, the stub is hidden so it takes no space.
        	if (null == inflated) {
        		stub.setVisibility(View.GONE);
        	}
        }

        // The buttons are looked up only when not already cached, and each listener is attached
        // only if the view exists in this layout.
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

		ImageButton b = findViewById(R.id.prev);
		if (null != b) {
			b.setOnClickListener(this);
		}
		b = findViewById(R.id.next);
		if (null != b) {
			b.setOnClickListener(this);
		}
		b = findViewById(R.id.indicator_shuffle);
		if (null != b) {
			b.setOnClickListener(this);
		}
		b = findViewById(R.id.indicator_repeat);
		if (null != b) {
			b.setOnClickListener(this);
		}
        
		recyclerView = findViewById(R.id.recycler);
		// Lets RecyclerView skip re-measuring itself when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == appNameResId) {
			appNameResId = AppInfo.getDefaultNameId(this);
		}
        boolean canShowTrackInfo = false;
		// Restores the track info fields, pending flags and the last title. A non-null
		// trackInfoItem means a fetch was in progress, which affects the playlist max age chosen
		// below.
		if (null != savedInstanceState) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			canShowTrackInfo = (null != trackInfoItem);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // Re-shows the last status text right away instead of waiting for the service to
	        // broadcast it.
	        if (null != statusText) {
	        	setTrackTitleText(statusText);
	        }
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.startPlaybackPending = false;
		
		// If the manager service is already loading or expanding, no second request is sent and
		// its broadcast will deliver the playlist. On a fresh start expandability is computed
		// here; after recreation the restored value is kept. The refresh spinner is requested only
		// while an expansion runs.
		if (Audio119886_PlaylistManager.isLoadingOrExpanding(this)) {
			if (null == savedInstanceState) {
				this.needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119886_track_types, R.array.Audio119886_track_files);
			}
			if (Audio119886_PlaylistManager.isExpanding(this)) {
		        showRefreshAction();
			}
		} else {
			// Expandable playlists are loaded from the saved JSON with a maximum age of 86,400,000
			// ms (24 hours), or 0 when track info is showing or pending.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio119886_track_types, R.array.Audio119886_track_files);
			if (this.playlistIsExpandable) {
	            needRefreshAction = true;
				loadPlaylistWithMaxAge(((showingTrackInfo || canShowTrackInfo) ? 0L : 86400000L));
			} else {
		        // Non-expandable playlists are built directly from the four resource arrays, with
		        // the stored shuffle and repeat modes, and bound to the list immediately.
		        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
		        pl.path = "Audio119886/playlist_575876_580972_119886";
		        pl = pl.fromResources(this, R.array.Audio119886_track_files, R.array.Audio119886_track_titles, R.array.Audio119886_track_descriptions, R.array.Audio119886_track_types);
		        pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
		        pl.shuffleMode = getShuffleMode();
		        pl.repeatMode = getRepeatMode();
		        pl.ownerClassName = getClass().getName();
		        playlist = pl.build();
		        setupPlaylistList();
			}
		}
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}
		// 0xFFFFFFFF makes applyToolbarColors take the contrast color of the toolbar theme until a
		// swatch arrives.
		applyToolbarColors(0xFFFFFFFF);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Saves the list scroll position and current track on every pause, before the activity may
    	// be stopped or killed.
    	savePlaybackPosition();
    	isChangingConfig = false;
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Only expandable playlists are refreshed on return. An already expanded status
    	// re-expands, and a saved status reloads with the 24-hour max age.
    	if (playlistIsExpandable) {
    		AdManager.refresh();
    		PlaylistStatus status = Audio119886_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylistWithMaxAge(86400000L);
    		}
    	}
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is written only if present, so a missing key reads back as null in onCreate.
		if (null != trackInfoItem) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the result dialog is visible; otherwise
		// trackInfoScrollY keeps its earlier value and the key is left out.
		if (showingTrackInfo) {
			if (null != trackInfoView) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (null != scrollView) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
	}
    
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		isChangingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

    	// Starts the service with the START action while binding, so it is created once and the
    	// connection callback can hand it the playlist.
    	if (!audioServiceBound && !bindingAudioService) {
    		bindingAudioService = true;
   			Intent intent = new Intent("com.melnetra.radio1077estrie.audio.action.START", null, this, AudioService.class);
   			intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
   			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    	// Each receiver is registered only if not already present, and onStop unregisters and
    	// nulls it, which keeps every registration paired with one unregistration.
    	if (null == audioServiceReceiver) {
        	IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED");
        	filter.addAction("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED");
        	filter.addAction("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED");
            filter.addAction("com.melnetra.radio1077estrie.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	audioServiceReceiver = new AudioServiceReceiver();
    		if (null != audioServiceReceiver) {
    			registerReceiver(audioServiceReceiver, filter);
    		}
    	}
    	
    	if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melnetra.radio1077estrie.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	setRingtoneReceiver = new SetRingtoneReceiver();
    		if (null != setRingtoneReceiver) {
    			registerReceiver(setRingtoneReceiver, filter);
    		}
    	}
    	
    	if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (null != playlistManagerReceiver) {
    			registerReceiver(playlistManagerReceiver, filter);
    		}
    	}

    	// Refreshes the seek bar from the service state if the service is already connected;
    	// otherwise it is disabled until onServiceConnected calls this again.
    	updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
    	
    	// Persists the expandable playlist unless the manager is already saving or expanding it.
    	if (playlistIsExpandable && !Audio119886_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}

    	if (null != cacheSyncTask) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	// Unbinds even if the connection has not completed yet, since bindService was called in
    	// that case too.
    	if (audioServiceBound || bindingAudioService) {
    		unbindService(audioServiceConnection);
    		audioServiceBound = false;
    		bindingAudioService = false;
    	}
    	
    	if (null != audioServiceReceiver) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (null != setRingtoneReceiver) {
    		unregisterReceiver(setRingtoneReceiver);
    		setRingtoneReceiver = null;
    	}
    	if (null != playlistManagerReceiver) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}

        // Dropping these cached views makes updateSeekBar re-find the seek bar and refresh the
        // title from the service after the next start.
        trackTitleView = null;
        seekBar = null;

    	// Collapses the refresh spinner and clears the pending request, so no progress view is
    	// left expanded while stopped.
    	hideRefreshAction();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any metadata fetch so its result does not try to show a dialog on a destroyed
        // activity.
        if (null != trackInfoTask) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
        trackInfoItem = null;
        audioService = null;
    }
    
    @Override
	protected void onUserLeaveHint() {
    }
    
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
			case TRACK_INFO_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog abandons the fetch and removes the dialog, so the
				// next request builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_DIALOG);
						}
					}
					
				});
				return dialog;
			}
			case TRACK_INFO_DIALOG_RESULT: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					// Both OK and cancel clear showingTrackInfo, so a later recreation does not
					// reopen the dialog.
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
					
				})
				.create();
			}
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == TRACK_INFO_DIALOG_RESULT) {
	    	// Fields are filled only while a result is meant to be shown; an empty title falls
	    	// back to the track_has_no_title string.
	    	if (showingTrackInfo && null != trackInfoView) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (null != titleText) {
	    	    	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
	    	    	} else {
						titleText.setText(getString(R.string.track_has_no_title));
	    	    	}
				}
				
				// Artist
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = trackInfoView.findViewById(R.id.artist_text);
	            // Each optional section works the same way: heading, divider line and text are
	            // shown together when the string is non-empty, and all three are GONE otherwise,
	            // so no empty header remains.
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (null != header) {
	            		header.setVisibility(View.VISIBLE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (null != text) {
	            		text.setText(trackInfoArtist);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (null != header) {
	            		header.setVisibility(View.GONE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (null != text) {
		            	text.setVisibility(View.GONE);
	            	}
	            }
	            
				// Album
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (null != header) {
	            		header.setVisibility(View.VISIBLE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (null != text) {
	            		text.setText(trackInfoAlbum);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (null != header) {
	            		header.setVisibility(View.GONE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (null != text) {
		            	text.setVisibility(View.GONE);
	            	}
	            }
	            
				// Year
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (null != header) {
	            		header.setVisibility(View.VISIBLE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (null != text) {
	            		text.setText(trackInfoYear);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (null != header) {
	            		header.setVisibility(View.GONE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (null != text) {
		            	text.setVisibility(View.GONE);
	            	}
	            }
	            
				// Shoutcast
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (null != header) {
	            		header.setVisibility(View.VISIBLE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (null != text) {
	            		text.setText(trackInfoShoutcast);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (null != header) {
	            		header.setVisibility(View.GONE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (null != text) {
		            	text.setVisibility(View.GONE);
	            	}
	            }

				// Description
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (null != header) {
	            		header.setVisibility(View.VISIBLE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	if (null != text) {
	            		text.setText(trackInfoDescription);
	            		text.setVisibility(View.VISIBLE);
	    	        	// The scroll restore is posted because before layout the ScrollView has no
	    	        	// content height, and scrollTo would be clamped to 0.
	    	        	final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	                	if (null != scrollView) {
	                		scrollView.post(new Runnable() {
	                			@Override
	                			public void run() {
	                				scrollView.scrollTo(0, trackInfoScrollY);
	                			}
	                		});
	                	}
	            	}
	            } else {
	            	if (null != header) {
	            		header.setVisibility(View.GONE);
	            	}
	            	if (null != line) {
	            		line.setVisibility(View.GONE);
	            	}
	            	if (null != text) {
		            	text.setVisibility(View.GONE);
	            	}
	            }
	            return;
            }
    	} else if (id == TRACK_INFO_DIALOG) {
    		// Preparing the progress dialog is what starts the fetch. Streams go through
    		// Downloader, assets through AssetInfoTask, and other files through
    		// RemoteTrackInfoTask; each result ends in showTrackInfo.
    		final AudioItem item = trackInfoItem;
            if (null != item) {
            	if (item.type.isStream()) {
            		// If this stream URI last reported a bad status, the download is skipped and
            		// empty metadata is shown at once.
            		if (isStatusChanged(item.uri)) {
	            		trackInfoItem = item;
	                	Downloader downloader = new Downloader(new Downloader.DownloadListener() {
	        				@Override
	        				public void onMetadata(StreamMetadata metadata) {
	        					showTrackInfo(item, metadata);
	        				}
	        				@Override
	        				public void onStatus(String uri, int code) {
	        					// Status codes -1 and -3 record the URI, so the next request for
	        					// the same stream takes the shortcut above.
	        					if (code == -1 || code == -3) {
	        						lastBadHtml = uri;
	        					}
	        				}
	                	});
	                	trackInfoTask = downloader;
	                	downloader.execute(new String[]{item.uri});
            		} else {
        				showTrackInfo(item, StreamMetadata.empty());
	            	}
            	} else {
            		trackInfoItem = item;
            		// Non-stream items use a listener tied to this activity and item, which
            		// receives the file info from whichever task runs.
            		TrackInfoListener listener = new Audio119886_FileInfoListener(this, item);
            		if (item.isAsset()) {
            			AssetInfoTask task = new AssetInfoTask(listener);
            			trackInfoTask = task;
            			try {
            				String uri = item.uri;
            				String folder = (null != playlist) ? playlist.folder : null;
            				// An asset lives under the playlist folder when one is set: folder
            				// "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
            				// folder opens the uri as given.
            				String path = (null != folder && !"".equals(folder)) ? folder + "/" + uri : uri;
            				task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            			} catch (IOException ex) {
            				ex.printStackTrace();
            				trackInfoTask = null;
            				trackInfoItem = null;
            				if (null != handler) {
            					handler.post(new Runnable() {
            						@Override
            						public void run() {
            							showTrackInfo(item, StreamMetadata.empty());
            						}
            					});
            				}
            			}
            		} else {
            			RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            			trackInfoTask = task;
            			task.execute(new String[]{item.uri});
            		}
            	}
            } else if (null != handler) {
				handler.post(new Runnable() {
    				@Override
    				public void run() {
    					removeDialog(TRACK_INFO_DIALOG);
    				}
    			});
            }
    	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (null != item) {
    		SubMenu subMenu = item.getSubMenu();
    		if (null != subMenu) {
    			// Checks the submenu entry that matches the stored mode: SEQUENTIAL checks "off"
    			// and any other mode checks "on".
    			MenuItem subMenuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (null != subMenuItem) {
	    			subMenuItem.setChecked(true);
    			}
    		}
    	}
    	item = menu.findItem(R.id.repeat_mode);
    	if (null != item) {
    		SubMenu subMenu = item.getSubMenu();
    		if (null != subMenu) {
				int resId;
				// Maps the stored repeat mode to its radio entry; an unmatched mode checks "off".
				switch (getRepeatMode()) {
					case OFF:
					{
						resId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						resId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						resId = R.id.repeat_mode_all;
						break;
					}
					default: {
						resId = R.id.repeat_mode_off;
						break;
					}
				}
    			MenuItem subMenuItem = subMenu.findItem(resId);
    			if (null != subMenuItem) {
	    			subMenuItem.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// With sharing enabled the share item is forced into the toolbar with a share icon;
    	// otherwise it is removed from the menu.
    	if (shareEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
		// The refresh item is kept only when needed. A spinner requested before the menu existed
		// is started now that refreshItem is set.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
        		showRefreshAction();
        	}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

    	// Calls the base class overload with the inflater and false as the last argument, rather
    	// than the plain framework method.
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
	@Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio119886_activity_title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Returns from the write-settings screen. If permission is now granted the saved ringtone
    	// request resumes; otherwise the pending request is dropped.
    	if (requestCode == REQUEST_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			if (pendingRingtoneRequest != -1 && pendingRingtoneIndex != -1) {
    				setRingtoneWithPermission(pendingRingtoneRequest, pendingRingtoneIndex);
    			}
	    	} else {
	    		pendingRingtoneRequest = -1;
	    		pendingRingtoneIndex = -1;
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
    	if (null == view) {
    		return;
    	}
    	int id = view.getId();
        if (id == R.id.play) {
        	// Play hands the local playlist to the service, resets its retry counter, and asks it
        	// to play the current index (0 when there is no playlist).
        	if (null != audioService) {
        		audioService.setPlaylist(playlist);
        		audioService.retryCount = 0;
        		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        		intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
        		intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
        		startService(intent);
            	getEventName();
            	getActivityTitleForAnalytics();
        	}
        } else if (id == R.id.pause) {
        	if (null != audioService) {
        		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	}
        } else if (id == R.id.stop) {
        	if (null != audioService) {
        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        } else if (id == R.id.prev) {
        	// When the service plays this playlist, previous and next go to the service. Otherwise
        	// only the local cursor moves and the list is redrawn to show the new current row.
        	if (isPlayingCurrentPlaylist()) {
        		startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        	} else if ((null != playlist)) {
            	playlist.previous();
    	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (null != adapter) {
    				adapter.notifyDataSetChanged();
    			}
        	} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else if (id == R.id.next) {
        	if (isPlayingCurrentPlaylist()) {
            	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        	} else if ((null != playlist)) {
            	playlist.next(Playlist.AddReason.MANUAL);
    	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (null != adapter) {
    				adapter.notifyDataSetChanged();
    			}
        	} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        } else if (id == R.id.indicator_shuffle) {
        	// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
        	Playlist.ShuffleMode mode = getShuffleMode();
        	if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        } else if (id == R.id.indicator_repeat) {
			// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (getRepeatMode()) {
				case OFF: {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The menu item id carries the track position and the group id carries the action, as set
		// up in onTrackContextMenu. An id of -1 means the item doesn't belong to a track
		// row.
		int pos = item.getItemId();
		if (-1 != pos) {
			// Groups 1, 2 and 3 are ringtone, notification and alarm. The group id is passed on as
			// the request code, which matches the PERMISSIONS constants. Without write-settings
			// access the user is sent through the settings flow first, and the request resumes in
			// onActivityResult.
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
					}
					break;
				}
				case 2: {
					if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
					}
					break;
				}
				case 3: {
					if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
					}
					break;
				}
				// Shares the selected track's formatted title as plain text. An empty result falls
				// back to the listening_to message with the app name.
				case 4: {
					if (shareTrackEnabled) {
						Intent intent = null;
						if (null != playlist) {
							AudioItem audioItem = playlist.getItem(pos);
							if (null != audioItem) {
				    			String text = formatTrackTitle(audioItem);
				    			if (text.length() == 0) {
				    	        	text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				    			}
		    					intent = new Intent(Intent.ACTION_SEND);
		    					intent.setType("text/plain");
		    					intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != intent) {
	            			startActivity(intent);
						}
					}
					break;
				}
                // Selects the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for trackInfoItem.
                case 6: {
                    if (null != playlist) {
                        AudioItem _item = playlist.getItem(pos);
                        if (null != _item) {
                            _item.type.isStream();
                            trackInfoItem = _item;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
				// Queues a download of a downloadable, non-stream item. Group 11 requests autoplay
				// after download and group 12 does not. The cache service is called directly when
				// bound; otherwise a DOWNLOAD intent carries the URI and autoplay flag.
				case 11: {
					if (null != playlist) {
						AudioItem _item = playlist.getItem(pos);
						if (null != _item) {
	        				if (_item.isDownloadable() && !_item.type.isStream()) {
        						if (null != audioCacheService) {
        							audioCacheService.download(_item.uri, false, true);
        						} else {
    								Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    								intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", _item.uri);
    								intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", true);
    		    					startService(intent);
        						}
        	        			getEventName();
        	        			getActivityTitleForAnalytics();
	    					}
	        			}
					}
					break;
				}
				case 12: {
					if (null != playlist) {
						AudioItem _item = playlist.getItem(pos);
						if (null != _item) {
	        				if (_item.isDownloadable() && !_item.type.isStream()) {
        						if (null != audioCacheService) {
        							audioCacheService.download(_item.uri, false, false);
        						} else {
    								Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    								intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", _item.uri);
    								intent.putExtra("com.melnetra.radio1077estrie.extra.AUTOPLAY", false);
    		    					startService(intent);
        						}
	    					}
	        			}
					}
					break;
				}
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13: {
					if (null != playlist && null != audioCacheService) {
						AudioItem _item = playlist.getItem(pos);
						if (null != _item) {
							audioCacheService.cancelDownload(_item.uri);
	    				}
					}
					break;
				}
				case 14: {
					playTrackAt(pos);
	            	getEventName();
	            	getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrackAt(pos);
	            	getEventName();
	            	getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service is playing. Autoplay is turned off first so the service
				// does not continue on its own.
				case 16: {
					if (null != audioService) {
						if ((null != playlist) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(pos)) {
							audioService.retryCount = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if (null != audioService) {
						if ((null != playlist) && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(pos)) {
							audioService.retryCount = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// Rewinds the selected track. If it is the service's current track the player
				// seeks to 0 as well; otherwise only the cached position is reset. The list is
				// redrawn only when something changed.
				case 18: {
					if (null != audioService) {
						boolean changed = false;
						if (null != playlist) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
								audioService.retryCount = 0;
								audioService.setAutoplay(false);
								audioService.seekTo(0);
			    				if (null != audioCacheService) {
			    					audioCacheService.setItemIndex(playlist.getUri(pos), 0);
			    				}
								changed = true;
							} else if (null != audioCacheService) {
				    			audioCacheService.setItemIndex(playlist.getUri(pos), 0);
								changed = true;
							}
						}
						
						if (changed) {
	    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    					if (null != adapter) {
	    						adapter.notifyDataSetChanged();
	    					}
						}
					}
					break;
				}
				// Deletes the cached file for the item, directly or through a DELETE intent when
				// the cache service is not bound.
				case 19: {
					if (null != playlist) {
						AudioItem _item = playlist.getItem(pos);
						if (null != _item) {
							if (null != audioCacheService) {
								audioCacheService.deleteItem(_item.uri);
							} else {
		    					Intent intent = new Intent("com.melnetra.radio1077estrie.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    					intent.putExtra("com.melnetra.radio1077estrie.extra.FROM_URI", _item.uri);
		    					startService(intent);
		    				}
	    				}
					}
					break;
				}
				// Unknown groups return the base result straight away and skip setting handled
				// below.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
	        // The shuffle entries leave handled false, so the base class also receives them after
	        // the mode changes.
	        case R.id.shuffle_mode_on:
	        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

	        case R.id.shuffle_mode_off:
	        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

	        // The repeat entries apply only when a playlist exists; with no playlist they fall
	        // through to the base class.
	        case R.id.repeat_mode_single:
	        	if (null != playlist) {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
				break;

	        case R.id.repeat_mode_all:
	        	if (null != playlist) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
				break;

	        case R.id.repeat_mode_off:
	        	if (null != playlist) {
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		handled = true;
	        	}
				break;

	        case R.id.goto_current_track: {
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
				break;
			}

	        case R.id.stop:
	        	if (null != audioService) {
	        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
	            handled = true;
				break;

	        // Refresh saves the scroll position first, then asks the manager to rebuild the
	        // playlist, which also shows the spinner.
	        case R.id.refresh: {
            	savePlaybackPosition();
                expandPlaylist();
	        	getEventName();
	        	getActivityTitleForAnalytics();
	            handled = true;
				break;
			}

	        case R.id.share: {
	        	String text = "";
	    		if (null != audioService && audioService.isPrepared()) {
		        	String tempTitle = audioService.getNowPlayingText();
		        	if (null != tempTitle && tempTitle.length() > 0 && !tempTitle.equals(getString(R.string.no_track))) {
		        		text = getString(R.string.listening_to, tempTitle);
		        	}
	    			AudioItem current = audioService.getCurrentItem();
	    			if (null != current) {
	    				if (current.isRemote()) {
	    					if (text.length() > 0) {
	    						text += " ";
	    					}
	    					text += current.uri;
	    				}
		        	}
				} else {
					if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
	        			text = formatTrackTitle(playlist.getCurrentItem());
					}
	    		}
    			if (text.length() == 0) {
    	        	text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
    			}
    			Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
	            handled = true;
				break;
			}

	        default:
	        	break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context-menu group ids, so each grant maps back to its
        // ringtone type, applied to the saved index.
        switch (requestCode) {
            case PERMISSIONS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clears the pending request whatever the outcome, so a denied request is not retried
        // later.
        pendingRingtoneRequest = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Returns the display name for the three RingtoneManager types used here and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int type) {
    	String name;
    	switch (type) {
    		case RingtoneManager.TYPE_RINGTONE: {
    			name = getString(R.string.ringtone);
    			break;
    		}
    		case RingtoneManager.TYPE_NOTIFICATION: {
    			name = getString(R.string.notification_sound);
    			break;
    		}
    		case RingtoneManager.TYPE_ALARM: {
    			name = getString(R.string.alarm_sound);
    			break;
    		}
    		default: {
    			throw new IllegalArgumentException("Invalid type: " + type);
    		}
    	}
		return name;
    }
    
    private void applyToolbarColors(int primary) {
    	// 0xFFFFFFFF means no explicit color: the primary becomes the contrast color of the
    	// toolbar theme background, or keeps its previous value if there is no such theme.
    	if (primary == 0xFFFFFFFF) {
    		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != theme) {
            	primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, theme));
            }
    	} else {
			primaryColor = primary;
    	}
		// The secondary color starts equal to the primary and is then dimmed against the toolbar
		// background. The shuffle and repeat indicators use it to look inactive.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != theme) {
        	secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, theme), primaryColor);
        }
        
        // Playback buttons and time labels take the primary color; the mode indicators below take
        // the secondary one.
        ImageView img = findViewById(R.id.play);
        if (null != img) {
        	img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (null != img) {
        	img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (null != textView) {
        	textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (null != textView) {
        	textView.setTextColor(primaryColor);
        }
        img = findViewById(R.id.prev);
        if (null != img) {
        	img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (null != img) {
        	img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (null != img) {
        	img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (null != img) {
        	img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (null != textView) {
        	textView.setTextColor(primaryColor);
        }
        
    }

    private void savePlaybackPosition() {
		if (null != layoutManager) {
	        // Stores the first fully visible row, or 0 when none is fully visible, and the
	        // playlist's player state and current index. setupPlaylistList scrolls back to
	        // "listIndex".
	        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (-1 == position) {
	        	position = 0;
	        }
	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (null != prefs) {
				SharedPreferences.Editor ed = prefs.edit();
				if (null != ed) {
	    			ed.putInt("listIndex", position);
	    	        if (null != playlist) {
	        			ed.putString("playerState", playlist.playerState.name());
	    				ed.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
					// commit writes synchronously, so the values are on disk before pause
					// completes.
					ed.commit();
				}
    		}
		}
    }
    
    private boolean isPlayingCurrentPlaylist() {
    	// True only when the service is connected and its playlist is the same as the one shown
    	// here; most controls use this to decide between talking to the service and changing local
    	// state.
    	return ((null != audioService) && (null != playlist) && (playlist.isSameAs(audioService.getPlaylist())));
    }
    
	private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These equal the context-menu group ids 1 to 3, which lets a group id travel as the
     * permission request code and be switched on later.
     */
    private static final int PERMISSIONS_RINGTONE = 1;
    private static final int PERMISSIONS_NOTIFICATION = 2;
    private static final int PERMISSIONS_ALARM = 3;
    
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings permission, so access counts as
        // granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }
    
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // disables the ringtone entry.
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    	// Both buttons share one listener, which tells them apart by the which argument;
    	// cancelling through back goes to cancelListener.
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
    			.setOnCancelListener(cancelListener).create().show();
    }

    // Asks for the storage permission first when needed, then sets the track as ringtone, notification or alarm sound.
    private void setRingtoneWithPermission(int requestCode, int index) {
    	// The request is recorded before any dialog, because the permission result arrives in
    	// onRequestPermissionsResult, which reads these fields.
    	pendingRingtoneRequest = requestCode;
    	pendingRingtoneIndex = index;
    	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
    		// When Android advises a rationale, an explanation dialog comes first. OK then
    		// requests the permission and any other choice drops the pending request.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
    			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    						case DialogInterface.BUTTON_POSITIVE:
    							ActivityCompat.requestPermissions(Audio119886.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneRequest);
    							break;
    						default:
    							pendingRingtoneRequest = -1;
    							pendingRingtoneIndex = -1;
    							break;
    					}
    				}
    			}, new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					pendingRingtoneRequest = -1;
    					pendingRingtoneIndex = -1;
    				}
    			});
    		} else {
    			// The permission result is routed through onRequestPermissionsResult with the same
    			// request code.
    			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    		}
    	} else {
    		// With storage access already granted, the request code picks the RingtoneManager type
    		// directly and the pending state is cleared afterwards.
    		switch (requestCode) {
    			case PERMISSIONS_RINGTONE:
    				setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
    				break;
    			case PERMISSIONS_NOTIFICATION:
    				setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			case PERMISSIONS_ALARM:
    				setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
    				break;
    			default:
    				break;
    		}
    		pendingRingtoneRequest = -1;
    		pendingRingtoneIndex = -1;
    	}
    }

    /**
     * Saves the request and explains why system-settings access is needed. OK opens the per-app
     * write-settings screen, whose result returns in onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
    	pendingRingtoneRequest = requestCode;
    	pendingRingtoneIndex = index;
    	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    				case DialogInterface.BUTTON_POSITIVE: {
    					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    					intent.setData(Uri.parse("package:com.melnetra.radio1077estrie"));
    					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
    					break;
    				}
    				default:
    					pendingRingtoneRequest = -1;
    					pendingRingtoneIndex = -1;
    					break;
    			}
    		}
    	}, new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			pendingRingtoneRequest = -1;
    			pendingRingtoneIndex = -1;
    		}
    	});
    }

    private void setRingtoneOfType(int index, int type) {
    	// Requires mounted external storage, a playlist and a valid index, each failure shown as
    	// its own toast.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (null != playlist) {
    			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    			if (null != item) {
    				// Live streams cannot become ringtones, and the ringtone type is refused on
    				// devices without telephony. Only then does SetRingtoneService receive the
    				// item, folder and type.
    				if (item.type.isStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				} else {
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM", item);
    					intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    					intent.putExtra("com.melnetra.radio1077estrie.SetRingtoneService.RINGTONE_TYPE", type);
    					startService(intent);
    				}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
    
    private void showRefreshAction() {
    	// With the menu item present the action view expands now; otherwise the request is
    	// remembered until onCreateOptionsMenu runs.
    	if (null != refreshItem) {
			MenuItemCompat.expandActionView(refreshItem);
	        startProgressWhenActionReady = false;
    	} else {
	        startProgressWhenActionReady = true;
    	}
    }
    
    private void hideRefreshAction() {
    	if (null != refreshItem) {
    		MenuItemCompat.collapseActionView(refreshItem);
    	}
        startProgressWhenActionReady = false;
    }

    private void setTotalTimeText(String text) {
    	// The view is looked up lazily and cached; onStop does not clear this cache, unlike
    	// trackTitleView.
    	if (null == epLengthView) {
    		epLengthView = findViewById(R.id.time_total);
    	}
    	if (null != epLengthView) {
    		epLengthView.setText(text);
    	}
    }

    private void setCurrentTimeText(String text) {
    	if (null == epTextView) {
    		epTextView = findViewById(R.id.time_current);
    	}
    	if (null != epTextView) {
    		epTextView.setText(text);
    	}
    }

    private void setTrackTitleText(String text) {
    	// statusText is updated even when the title view is absent, so the text can be restored
    	// after recreation.
    	statusText = text;
    	if (null == trackTitleView) {
    		trackTitleView = findViewById(R.id.track_title);
    	}
    	if (null != trackTitleView) {
    		trackTitleView.setText(text);
    	}
    }

    private void playTrackAt(int index) {
    	if (null != playlist) {
    		// Moves the local cursor first so the list shows the chosen row even if the service is
    		// not connected yet.
    		playlist.setCurrentIndex(index);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	// Playback starts only if the adapter has an item at that index and the service is
    	// connected. The TRACK_INDEX extra tells the service which track to play.
    	if ((null != adapter ? adapter.getItem(index) : null) != null && null != audioService) {
    		audioService.setPlaylist(playlist);
    		audioService.retryCount = 0;
    		audioService.setAutoplay(false);
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", index);
    		startService(intent);
    		// Clearing the cached title view makes the next updateSeekBar call reload the title
    		// from the service.
    		trackTitleView = null;
    		// If not yet bound, the same play intent is used to bind, and the connection callback
    		// refreshes the seek bar; otherwise it is refreshed now.
    		if (!audioServiceBound) {
    			bindingAudioService = true;
    			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			updateSeekBar();
    		}
    	}
    }

    private void setupPlaylistList() {
    	if (null != recyclerView) {
    		// The first call creates the adapter with this activity as click and context-menu
    		// listener; later calls only swap the playlist into it.
    		if (null == recyclerView.getAdapter()) {
    			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio119886));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    			if (null != adapter) {
    				adapter.setPlaylist(playlist);
    			}
    		}
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    		if (null != prefs) {
    			// Scrolls back to the row saved by savePlaybackPosition, or row 0 if none was
    			// saved.
    			int index = prefs.getInt("listIndex", 0);
    			if (null != layoutManager) {
    				layoutManager.scrollToPosition(index);
    			}
    		}
    		if (startPlaybackPending && null != playlist && null != audioService) {
    			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
    			// && binds tighter than ||, so playback starts when the service is stopped, or
    			// when it is paused on a different playlist.
    			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
    				playTrackAt(0);
    			}
    			startPlaybackPending = false;
    		}
    	}
    }

    // Keeps the current track of the service when the reloaded playlist replaces the one the service plays.
    private void updatePlaylist(Playlist newPlaylist) {
    	if (null != audioService && null != newPlaylist) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (null != servicePlaylist) {
    			Playlist.reset();
    			// When the service plays a playlist other than the old local one and also other
    			// than the new one, the service is left untouched and the method returns early.
    			if (!servicePlaylist.isIdenticalTo(playlist)) {
    				if (!servicePlaylist.isSameAs(newPlaylist)) {
    					return;
    				}
    				int index = servicePlaylist.getCurrentIndex();
    				// If the service's index no longer points at the item it is actually playing,
    				// the item is looked up in the new playlist, first as an item and then by URI.
    				// Without a current item the index becomes -1.
    				if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem current = audioService.getCurrentItem();
    					if (null != current) {
    						index = newPlaylist.indexOf(current);
    						if (-1 == index) {
    							index = newPlaylist.indexOfUri(current.uri);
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
    			// The new playlist takes over the service's player state before the swap, so the
    			// list shows the right playing or paused row.
    			newPlaylist.playerState = audioService.getPlayerState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.retryCount = 0;
    	}
    }

    private void updateSeekBar() {
        // The seek bar is re-found on each call, because onStop nulls the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (null != seekBar) {
            // It is enabled only while the service plays this screen's playlist; otherwise it is
            // disabled and the buttons are left as they are.
            if (null != audioService && isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
    				// The bar's range is the track duration reported by the service. A position or
    				// duration of -1 shows "0:00" instead of a formatted time.
    				seekBar.setMax(audioService.getDuration());
                	if (null == trackTitleView) {
                		setTrackTitleText(audioService.getNowPlayingText());
                    }
        			int position = audioService.getPosition();
        			if (-1 != position) {
	        	        seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormat.format(position));
        			} else {
            			seekBar.setProgress(0);
            			setCurrentTimeText("0:00");
        			}
        			int duration = audioService.getDuration();
        			if (-1 != duration) {
        				setTotalTimeText(TimeFormat.format(duration));
        			} else {
        				setTotalTimeText("0:00");
        			}
        	        // While playing, the updater runs once a second, and it reschedules itself
        	        // only as long as playback continues.
        	        if (audioService.isPlaying()) {
        	            seekBar.postDelayed(mSeekBarUpdater, 1000L);
        	        }
                } else {
                	seekBar.setProgress(0);
                }
                
                // Only user drags seek, and only when the service is playing this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
        			new SeekBar.OnSeekBarChangeListener() {
		    			@Override
		    			public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		    				if (fromuser && null != audioService) {
		    					if (isPlayingCurrentPlaylist()) {
		    						audioService.seekTo(progress);
		    					}
	        					setCurrentTimeText(TimeFormat.format(progress));
		    				}
		    			}
		    			@Override
		    			public void onStartTrackingTouch(SeekBar bar) {}
		    			@Override
		    			public void onStopTrackingTouch(SeekBar bar) {}
		    		}
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
        		seekBar.setEnabled(false);
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service is on this playlist; play and pause are
        // never visible together.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
            	playButton.setVisibility(View.GONE);
            } else {
    			playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position every second while it is playing. updateSeekBar schedules it and
     * it stops scheduling itself when playback stops.
     */
    private Runnable mSeekBarUpdater = new Runnable() {
        @Override
        public void run() {
        	if (null != audioService) {
            	if (null != seekBar) {
        			int position = audioService.getPosition();
        			if (-1 != position) {
	        	        seekBar.setProgress(position);
	        			setCurrentTimeText(TimeFormat.format(position));
        			} else {
            			seekBar.setProgress(position);
            			setCurrentTimeText("0:00");
        			}
        	        if (audioService.isPlaying()) {
        	            seekBar.postDelayed(mSeekBarUpdater, 1000L);
        	        }
            	}
        	}
        }
    };

	// Brings the cache flags and statuses of the playlist items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground dereferences it for the playlist and
		 * both services.
		 */
		Audio119886 activity;

		@Override
		protected void onCancelled() {}
	    
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if ((null != activity.playlist) && (null != activity.audioCacheService)) {
				final boolean deleteSnapshot = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isDownloadEnabled();
				if (null != activity.audioService) {
					// The service's current item is matched only when it plays this playlist;
					// otherwise AudioItem.empty() stands in, so no row counts as playing.
					boolean playerPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem playingItem = playerPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String uri = item.uri;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// For downloaded items the flag is cleared unless isCacheEnabled
								// is on and the cached file still exists on disk, in which case it
								// is left as is.
								if (cacheItem.downloaded) {
                                    boolean removeFlag = false;
                                    if (deleteSnapshot) {
                                        if ((null != activity.audioCacheService) && (null != uri) && (uri.length() > 0) && (new File(activity.audioCacheService.getItemPath(uri)).exists())) {
                                            removeFlag = true;
                                        }
                                    }
									if (!removeFlag) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								final CacheItem.CacheStatus status = cacheItem.status;
								// With auto-download on, QUEUED items are downloaded without
								// autoplay. Items still marked PLAYING or STREAMING but not the
								// service's current item are reset to STOPPED.
								if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
									if (item.isDownloadable() && !item.type.isStream()) {
										activity.audioCacheService.download(item.uri, false, false);
			                		}
								} else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
									if (!playerPlaying || !isPlayingItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the player, so its row shows the live state.
							if (playerPlaying && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
					                } else {
					                	activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
					        			changed = true;
					                }
				                } else if (activity.audioService.isPaused()) {
				                	activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
	        			            changed = true;
				                }
							}
						}
					}
				} else {
					final int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
                                    boolean removeFlag = false;
                                    if (deleteSnapshot) {
                                        if ((null != activity.audioCacheService) && (null != uri) && (uri.length() > 0) && (new File(activity.audioCacheService.getItemPath(uri)).exists())) {
                                            removeFlag = true;
                                        }
                                    }
									if (!removeFlag) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}
		    
		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task or one with no changes leaves the adapter alone.
			boolean changed = ((Boolean)result).booleanValue();
			if (isCancelled() || !changed) {
				return;
			}
			if (null != activity.recyclerView) {
		    	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text. Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)",
	 * and the parentheses are omitted when none of the three is set. Remote items append their
	 * URI. Without a title the URI alone is used, or an empty string, and the result is wrapped in
	 * the listening_to text.
	 */
	private String formatTrackTitle(AudioItem item) {
		String text;
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				text = title;
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
    			if (hasArtist || hasAlbum || hasYear) {
					text += " (";
    				if (hasArtist) {
    					text += artist;
    					if (hasAlbum) {
    						text += ", " + album;
    					}
    					if (hasYear) {
    						text += ", " + year;
    					}
    				} else if (hasAlbum) {
    					text += album;
    					if (hasYear) {
    						text += ", " + year;
    					}
    				} else if (hasYear) {
    					text += year;
    				}
    				text += ")";
    			}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
	    		String uri = item.uri;
	    		if (null != uri && uri.length() > 0) {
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

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    	// Clears the fetch state at once, then does the UI work through the handler because task
    	// callbacks may arrive off the main thread or mid-callback.
    	trackInfoTask = null;
    	trackInfoItem = null;
        if (null != handler) {
        	handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_INFO_DIALOG);
					String ls = System.getProperty("line.separator");
					// Missing metadata is recognised by identity with StreamMetadata.empty(), and
					// only the item title is shown with no stream section.
					if ((null == metadata) || (StreamMetadata.empty() == metadata)) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty song title is placed under the item title after a blank
						// line, for example "Station" followed by the current song.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + ls + ls + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int liveStatus = metadata.status;
						// Builds the multi-line stream section: online or offline status, then
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = ((liveStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + ls + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ls + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ls + getString(R.string.metadata_max_listeners, metadata.maxListeners) + ls + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
					trackInfoDescription = item.description;
	            	trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_RESULT);
	            	
	            	// The return value is not used by this call.
	            	isStatusChanged(item.uri);
				}
        	});
        }
	}

    private boolean isStatusChanged(String url) {
    	// Returns false for a null URL or for the URL that last reported a bad status, and true
    	// otherwise.
    	if (null == url) {
    		return false;
    	} else {
    		return !url.equals(lastBadHtml);
    	}
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
    	
		public AudioServiceReceiver() {
			super();
		}
		
    	@Override
	    public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
			// All service broadcasts are ignored unless the service is connected and plays this
			// screen's playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
        	if ("com.melnetra.radio1077estrie.broadcast.STATE_CHANGED".equals(action)) {
        		String currentState = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
        		intent.getIntExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
    			// valueOf throws if the STATE extra is missing or names no PlayerState.
    			switch (AudioService.PlayerState.valueOf(currentState)) {
            		// Preparing shows the new title, switches to the pause button, stops blinking
            		// and resets the time to 0:00.
            		case Preparing: {
			        	if (null != audioService) {
							String title = audioService.getNowPlayingText();
							setTrackTitleText(title);
						}
        	            updatePlayPauseButtons(true);
			        	if (null != progressBlinker && null != epTextView) {
			        		progressBlinker.stop();
			        		epTextView.setVisibility(View.VISIBLE);
			        	}
						if (null != seekBar) {
			        		seekBar.setProgress(0);
						}
	        			setCurrentTimeText("0:00");
	        	        break;
					}
            		case Playing: {
            			updateSeekBar();
        	            updatePlayPauseButtons(true);
		        		if (null != progressBlinker && null != epTextView) {
		        			progressBlinker.stop();
		        			epTextView.setVisibility(View.VISIBLE);
		        		}
	        	        break;
					}
            		// Paused starts the blinking time label, which is how the pause state is
            		// shown.
            		case Paused: {
        	            updatePlayPauseButtons(false);
        	            if (null != progressBlinker) {
        	            	progressBlinker.start();
        	            }
	        	        break;
					}
            		case Stopped: {
						if (null == seekBar) {
		        	        seekBar = findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
	        			setCurrentTimeText("0:00");
        	            updatePlayPauseButtons(false);
			        	if (null != progressBlinker && null != epTextView) {
			        		progressBlinker.stop();
			        		epTextView.setVisibility(View.VISIBLE);
        	            }
						// On stop the title is blanked unless it already reads no_track.
						if ((null != statusText) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
	        	        break;
					}
            		default:
            			break;
    			}
        		// Every state change redraws the list so the row for the current track reflects
        		// the new state.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (null != adapter) {
    				adapter.notifyDataSetChanged();
    			}
	    	} else if ("com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (null != seekBar) {
	        		int position = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTimeText(TimeFormat.format(position));
	    		}
        	} else if ("com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String text = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
        		if ((null == text) || (text.length() == 0)) {
    				text = getString(R.string.no_track);
        		} else {
    				// An empty text becomes no_track. A real text arriving while the player is
    				// stopped and the title is not no_track is replaced by an empty title.
    				if ((null != audioService) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (null != statusText) && !statusText.equals(getString(R.string.no_track))) {
    					text = "";
    				}
        		}
	            setTrackTitleText(text);
        	} else if ("com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED".equals(action)) {
	    	} else if ("com.melnetra.radio1077estrie.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
        		if (null != errorMessage) {
					setTrackTitleText(errorMessage);
        		}
        	}
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the local one,
     * keeps the current modes, and goes to the service. A failed load triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the swap: true when the service has no playlist or already plays
				// the old local one, so it should follow the new playlist.
				boolean playerPlaying = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
		        // The manager hands over its playlist through the static current-playlist slot;
		        // nothing is done if that slot is empty.
		        Playlist currentPlaylist = Audio119886_PlaylistManager.getCurrentPlaylist();
		        if (null != currentPlaylist) {
			        playlist = currentPlaylist;
			        playlist.repeatMode = repeat;
			        playlist.shuffleMode = shuffle;
		    		updatePlaylist(playlist);
		            setupPlaylistList();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
		            // A freshly loaded playlist is saved back right away, while the expanded
		            // branch below relies on SAVE_AFTER_EXPANDING instead.
		            savePlaylist();
					if (playerPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
		            updateSeekBar();
		            // Restarts the blinking time label when the service is paused on this
		            // playlist, since a rebuilt list would otherwise show nothing for the pause.
		            if ((null != audioService) && isPlayingCurrentPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
		            	if (null != progressBlinker) {
		            		progressBlinker.start();
		            	}
		            }
		        }
			} else if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
			} else if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playerPlaying = (null != audioService) && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist currentPlaylist = Audio119886_PlaylistManager.getCurrentPlaylist();
				if (null != currentPlaylist) {
					playlist = currentPlaylist;
			        playlist.repeatMode = repeat;
			        playlist.shuffleMode = shuffle;
		    		updatePlaylist(playlist);
		            setupPlaylistList();
		            updateShuffleIndicator(getShuffleMode());
		            updateRepeatIndicator(getRepeatMode());
					if (playerPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden even when no playlist was delivered.
				hideRefreshAction();
			} else if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status collapses the refresh spinner. valueOf throws on
				// a status name PlaylistStatus does not declare.
				String status = intent.getStringExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.STATUS");
				if (null != status) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
	        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    	}
    }
	
    @Override
    public final void onTrackClick(int position) {
    	// Negative positions are ignored, so only real rows start playback.
    	if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Each item uses the action as group id and the track position as item id, which
        // onContextItemSelected decodes. Track info is offered only when the item exists, and the
        // ringtone entry only on devices with telephony.
        if (null != playlist && playlist.isValidIndex(position)) {
	    	AudioItem item = playlist.getItem(position);
	        if (null != item) {
	            menu.setHeaderTitle(item.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (ringtoneEnabled && hasTelephony()) {
	            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationSoundEnabled) {
	            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmSoundEnabled) {
	            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareTrackEnabled) {
	            menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
        }
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // The manager reads the named JSON file and broadcasts PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED depending on whether it has one within the given age.
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.LOAD", null, this, Audio119886_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119886_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.SAVE", null, this, Audio119886_PlaylistManager.class);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119886_playlist.json");
        // The playlist is placed in the manager's static slot before the intent is sent, so the
        // service finds it when the SAVE action runs.
        Audio119886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context so the request does not hold this activity. A placeholder
        // playlist carrying the path and modes goes into the static slot, the resource ids travel
        // as extras, and SAVE_AFTER_EXPANDING asks the manager to save the result.
        Intent intent = new Intent("com.melnetra.radio1077estrie.Audio119886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119886_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.path = "Audio119886/playlist_575876_580972_119886";
        pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        pl.ownerClassName = getClass().getName();
        Audio119886_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119886_track_files);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119886_track_titles);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119886_track_descriptions);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119886_track_types);
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.FILENAME", "Audio119886_playlist.json");
        intent.putExtra("com.melnetra.radio1077estrie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = findViewById(R.id.indicator_repeat);
        if (null != img) {
            // OFF uses the dimmed secondary color. ONE_TRACK switches to the repeat-one icon and
            // ALL_TRACKS keeps the plain icon, both in the primary color. In ALL_TRACKS the second
            // setColorFilter replaces the first.
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = findViewById(R.id.indicator_shuffle);
        if (null != img) {
            switch (mode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps whatever icon is set and only switches to the primary color.
                case SHUFFLE: {
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            // The preference stores the enum name and defaults to SEQUENTIAL. valueOf throws on an
            // unknown name, and the fallbacks below are reached only if preferences are
            // unavailable.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == mode) {
        	if (null != playlist) {
            	mode = playlist.shuffleMode;
        	} else if (null != audioService) {
        		mode = audioService.getShuffleMode();
        	} else {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        return mode;
    }

	private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            // Same pattern as the shuffle mode, with OFF as the default name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (null == mode) {
        	if (null != playlist) {
        		mode = playlist.repeatMode;
        	} else if (null != audioService) {
        		mode = audioService.getRepeatMode();
        	} else {
        		mode = Playlist.RepeatMode.OFF;
        	}
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	// Applies the mode to the service and the local playlist, updates the icon, then persists
    	// it. Callers from the options menu pass a null message, so no toast appears there.
    	if (null != audioService) {
    		audioService.setRepeatMode(mode);
    	}
    	if (null != playlist) {
    		playlist.repeatMode = mode;
    	}
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
	            editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	if (null != playlist) {
    		playlist.shuffleMode = mode;
    		// Switching to SHUFFLE reshuffles the local playlist at once; switching back to
    		// SEQUENTIAL only changes the mode.
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist servicePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
    	if (null != servicePlaylist) {
    		servicePlaylist.shuffleMode = mode;
    		// The service playlist is reshuffled only when there is no local playlist or
    		// isSameOrder reports a different order from it, so an already matching order is not
    		// shuffled a second time.
    		if (mode == Playlist.ShuffleMode.SHUFFLE && ((null != playlist) ? !servicePlaylist.isSameOrder(playlist) : true)) {
    			servicePlaylist.shuffle();
    		}
    	}
    	updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.melnetra.radio1077estrie.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
	            editor.putString("PLAYLIST_MODE", mode.name());
	            editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

	private void showToast(String message) {
        if (null != message && message.length() > 0) {
			// The single toast is created lazily and then only has its text replaced.
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
		        toast.setText(message);
		        toast.show();
	        }
		}
    }
    
	/**
	 * Each tick alternates the current-time label between visible and invisible. It is started
	 * when playback pauses and stopped by the other player states, which also make the label
	 * visible again.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
	        if (null != epTextView) {
		        if (blinkVisible) {
	        		epTextView.setVisibility(View.VISIBLE);
		        } else {
	        		epTextView.setVisibility(View.INVISIBLE);
		        }
		        blinkVisible = !blinkVisible;
	        }
		}
	});

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The binder holds a reference to the service itself, so calls below go straight to
        	// the AudioService object.
        	audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
        	audioServiceBound = true;
        	updateSeekBar();
            // A service that is already paused starts the blinking label immediately.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            	if (null != progressBlinker) {
            		progressBlinker.start();
            	}
            }
        	if (null != playlist && null != audioService) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		// If the service already has this same playlist, its instance replaces the local
	    		// one so both share the same current index and state. If the service has no
	    		// playlist or an empty one, it receives the local playlist. Autoplay is turned off
	    		// in both cases.
	    		if (null != servicePlaylist && 0 != servicePlaylist.size()) {
		    		if (playlist.isSameAs(servicePlaylist)) {
		                playlist = servicePlaylist;
		                audioService.retryCount = 0;
		                audioService.setAutoplay(false);

		    			PlaylistAdapter adapterBase = (PlaylistAdapter)recyclerView.getAdapter();
		    			if (null != adapterBase) {
		        	        adapterBase.setPlaylist(servicePlaylist);
		    			}
		    		}
            	} else {
            		audioService.setPlaylist(playlist);
	                audioService.retryCount = 0;
	                audioService.setAutoplay(false);
            	}
        		// A playback request made before the connection existed is carried out now, from
        		// track 0.
        		if (startPlaybackPending) {
        			playTrackAt(0);
        			startPlaybackPending = false;
        		}
        	}
    		// The indicators are refreshed from the stored modes once the service, whose modes are
    		// a fallback, is available.
    		updateShuffleIndicator(getShuffleMode());
    		updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            audioServiceBound = false;
        }
    };

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        // Once connected, the cache service is asked for this playlist's cache file so its
	        // item lookups refer to these tracks.
	        audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
    		cacheServiceBound = true;
            audioCacheService.requestCacheFile("Audio119886_cache.dat");
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
	        cacheTask = null;
		}
    };
}
