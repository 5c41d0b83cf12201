/*
 * Plays the items of a shared Playlist through one MediaPlayer. It is driven by start commands
 * (play, pause, stop, previous, next) and by the player's prepared, completion and error
 * callbacks, all on the main thread. Each command that opens an item goes through load(), which
 * resets the player, opens the source asynchronously and sets Preparing; onPrepared then moves to
 * Playing or Paused. setState copies every change into the playlist's playerState and broadcasts
 * it inside the app package. Network items that fail are reopened after a growing delay, and
 * whenever the state ends Stopped the service calls stopSelf with the newest start id.
 */
package com.melnetra.radio1077estrie;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with one MediaPlayer on the main thread. Screens bind to
 * read its state and send commands with startService; every change goes out as a broadcast. The
 * state getters read volatile fields only, so worker threads may call them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names travel in broadcasts and are stored by the screens: never rename a constant. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * The action strings stay private; screens read them through getPlayAction and the other
     * action getters to build their startService intents.
     */
    private static final String ACTION_PLAY = "com.melnetra.radio1077estrie.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.melnetra.radio1077estrie.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.melnetra.radio1077estrie.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.melnetra.radio1077estrie.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.melnetra.radio1077estrie.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.melnetra.radio1077estrie.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.melnetra.radio1077estrie.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.melnetra.radio1077estrie.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.melnetra.radio1077estrie.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.melnetra.radio1077estrie.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.melnetra.radio1077estrie.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.melnetra.radio1077estrie.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melnetra.radio1077estrie.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.melnetra.radio1077estrie.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.melnetra.radio1077estrie.broadcast.ERROR";
    /**
     * With 3 retries and a 2000 ms step, the delay is RETRY_DELAY_MS * retryCount: 2 s, then 4 s,
     * then 6 s. A failing network item is therefore opened four times in all before the error
     * broadcast.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 2000L;

    /** Automatic re-opens made after errors of the loaded item; the screens zero it before each command. */
    public int retryCount;

    /**
     * Created in onCreate and released only in onDestroy; in between it is reset for each item,
     * never recreated.
     */
    private MediaPlayer player;
    private Handler handler;
    private ServiceBinder<AudioService> binder;
    private volatile Playlist playlist;
    private volatile AudioItem loadedItem;
    private volatile PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next reset(). It guards every call that needs a ready
     * player: position, duration, seek and resuming a pause.
     */
    private volatile boolean prepared;
    private volatile boolean networkSource;
    /**
     * True from a successful prepareAsync until onPrepared or reset(). It lets play() resume a
     * pause made during preparation without reopening the source.
     */
    private boolean preparing;
    /**
     * Read by onPrepared to choose between starting (Playing) and staying ready (Paused); load()
     * sets it and pause() clears it.
     */
    private boolean playWhenPrepared;
    private boolean autoplay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from the last play intent's extra and echoed in every state broadcast; a play intent
     * without the extra keeps the old value.
     */
    private int playerType;
    /**
     * stop() and fail() pass this to stopSelf, so the service ends only if no newer start command
     * has arrived since.
     */
    private int lastStartId;

    /**
     * Reopens whatever item is loaded when it runs. fail() posts it and cancelPending() removes
     * it, so any new command drops a pending retry.
     */
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            load(loadedItem);
        }
    };

    /**
     * Starts playback only when autoplay is on and nothing plays. A cursor outside the list is
     * moved to the first item first: in a 5-item list, a current index of -1 becomes 0.
     */
    private final Runnable autoStart = new Runnable() {
        @Override
        public void run() {
            Playlist p = playlist;
            if (autoplay && state == PlayerState.Stopped && p != null && p.size() > 0) {
                p.setCurrentIndex(p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0);
                load(p.getCurrentItem());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new ServiceBinder<AudioService>(this);
        // A main-looper handler, so delayed retries and autostart run on the same thread as the
        // commands and the player callbacks.
        handler = new Handler(Looper.getMainLooper());
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /** Every bind gets the binder; the bind intent's action is never run. */
    @Override
    public IBinder onBind(Intent intent) {
        // Posted rather than run inline, so the binder is returned before playback starts.
        if (autoplay) {
            handler.post(autoStart);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the action runs, so a stop inside the action uses this command's id.
        lastStartId = startId;
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            skip(ACTION_NEXT.equals(action));
        }
        // A command that leaves nothing playing, such as Play with an empty playlist, lets the
        // service end; Paused and a pending retry keep it alive.
        if (state == PlayerState.Stopped) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pending retries and autostarts are removed first, so none of them touches the released
        // player.
        cancelPending();
        player.release();
        prepared = false;
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** false: neither binding nor setPlaylist starts playback by itself. */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the caller's instance, so screen and service share its cursor, modes and state; never
     * interrupts the item that plays. null forgets the list and stops playback.
     */
    public void setPlaylist(Playlist p) {
        // The list being replaced is marked Stopped, so a screen still holding it does not show it
        // as playing.
        Playlist old = playlist;
        if (old != null && old != p) {
            old.playerState = PlayerState.Stopped;
        }
        playlist = p;
        if (p == null) {
            stop();
            return;
        }
        // A list without a repeat mode keeps the service's current mode.
        if (p.repeatMode != null) {
            repeatMode = p.repeatMode;
        }
        p.playerState = state;
        if (autoplay) {
            handler.post(autoStart);
        }
    }

    /** The item loaded into the player; kept after a stop or an error until another one is loaded. */
    public AudioItem getCurrentItem() {
        return loadedItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return state != PlayerState.Stopped && networkSource;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        // Stopped shows the no_track string; any other state shows the loaded item's title, else
        // its uri.
        return state == PlayerState.Stopped ? getString(R.string.no_track) : textOf(loadedItem);
    }

    /** Milliseconds played, or -1 when nothing is prepared. Main thread. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 for a live stream or an unknown length. Main thread. */
    public int getDuration() {
        // A duration of 0 or less from the player is reported as unknown (-1).
        if (!prepared || loadedItem.type.isStream()) {
            return -1;
        }
        int duration = player.getDuration();
        return duration > 0 ? duration : -1;
    }

    /** Ignored unless a file is prepared; keeps playing or paused as it was. Main thread. */
    public void seekTo(int millis) {
        if (prepared && !loadedItem.type.isStream()) {
            player.seekTo(millis);
            // Broadcasts the requested position, not the position the player settles on.
            sendPosition(millis);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places, so the mode survives a later setPlaylist whose list has a null
        // repeatMode.
        repeatMode = mode;
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p == null ? Playlist.ShuffleMode.SEQUENTIAL : p.shuffleMode;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        prepared = true;
        // False when a pause arrived during preparation. The player then waits prepared in Paused,
        // and the next Play starts it without reopening.
        if (playWhenPrepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    /** A file moves on as the repeat mode says; a live stream that ends has dropped. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // A stream that completes is handled as an error, so it is retried like one.
        if (loadedItem.type.isStream()) {
            fail();
        } else if (p == null) {
            stop();
        } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            player.seekTo(0);
            player.start();
            sendPosition(0);
        } else if (p.next(Playlist.AddReason.MANUAL)) {
            load(p.getCurrentItem());
        } else {
            // the end of the list: the next Play starts at the first track of the play order
            p.setCurrentIndex(-1);
            p.next(Playlist.AddReason.MANUAL);
            // stop() keeps the cursor that was just moved to the first track.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        fail();
        return true;
    }

    private void play(Intent intent) {
        // Updated even when the playlist turns out to be empty.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            return;
        }
        // A missing or out-of-range index falls back to the cursor, else to 0. For example, extra
        // 9 in a 4-item list with cursor 2 plays index 2.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!p.isValidIndex(index)) {
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        // A different item (per AudioItem.areSame) is reopened, as is anything while Stopped; the
        // same item is resumed in place where possible.
        if (!AudioItem.areSame(item, loadedItem) || state == PlayerState.Stopped) {
            load(item);
        } else if (state == PlayerState.Paused && prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else if (state == PlayerState.Paused && preparing) {
            playWhenPrepared = true;
            setState(PlayerState.Preparing);
        } else if (state == PlayerState.Paused) {
            // paused while a retry was pending: nothing is open any more
            load(item);
        } else {
            // Same item already Playing or Preparing: the player is left alone and the current
            // state is broadcast again, so the sender still gets an answer.
            setState(state);
        }
    }

    private void pause() {
        // Pausing drops a pending retry. A later Play then reopens the item through the last
        // Paused branch of play().
        cancelPending();
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            playWhenPrepared = false;
            setState(PlayerState.Paused);
        }
    }

    /** Keeps the playlist, its cursor and the loaded item. */
    private void stop() {
        cancelPending();
        if (state != PlayerState.Stopped) {
            reset();
            setState(PlayerState.Stopped);
            sendNowPlayingText("");
        }
        // Called even when already Stopped, so a stop command always lets the service end.
        stopSelf(lastStartId);
    }

    private void skip(boolean next) {
        Playlist p = playlist;
        if (p == null || p.size() == 0) {
            return;
        }
        if (next) {
            p.next(Playlist.AddReason.MANUAL);
        } else {
            p.previous();
        }
        // getCurrentItem may be null after the cursor moves; nothing is loaded then and the state
        // stays as it was.
        AudioItem item = p.getCurrentItem();
        if (item != null) {
            load(item);
        }
    }

    /** Opens the item and plays it once prepared. */
    private void load(AudioItem item) {
        // Cancelled first, so a retry or autostart posted earlier cannot reopen anything after
        // this call.
        cancelPending();
        // retryCount is zeroed only for a different item. A retry reloading the same item keeps
        // its count, which is what bounds the retries.
        boolean changed = !AudioItem.areSame(item, loadedItem);
        if (changed) {
            retryCount = 0;
        }
        loadedItem = item;
        prepared = false;
        playWhenPrepared = true;
        String scheme = Uri.parse(item.uri).getScheme();
        networkSource = !item.isAsset() && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "rtsp".equalsIgnoreCase(scheme));
        if (changed) {
            // Only sent for a different item, never for a retry of the same one.
            send(new Intent(BROADCAST_TRACK_CHANGED));
        }
        setState(PlayerState.Preparing);
        sendNowPlayingText(textOf(item));
        try {
            // The player must be reset before it accepts a new data source.
            reset();
            if (item.isAsset()) {
                Playlist p = playlist;
                String folder = p == null ? null : p.folder;
                // The playlist folder is prefixed to asset names: folder "music" and uri "a.mp3"
                // open "music/a.mp3". A null or empty folder uses the uri as is.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    asset.close();
                }
            } else if (networkSource) {
                player.setDataSource(item.uri);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
            // Set only after prepareAsync returns; a throw leaves it false, as reset() set it.
            preparing = true;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /** An error of the loaded item: retried while it comes over the network, else reported. */
    private void fail() {
        cancelPending();
        reset();
        // An error while Paused ends quietly in Stopped, with no retry and no error broadcast.
        if (state == PlayerState.Paused) {
            setState(PlayerState.Stopped);
        } else if (networkSource && retryCount < MAX_RETRIES) {
            retryCount++;
            setState(PlayerState.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MS * retryCount);
        } else {
            setState(PlayerState.Stopped);
            send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_play_track, textOf(loadedItem))));
        }
        // A pending retry leaves the state Preparing, so the service stays alive for it.
        if (state == PlayerState.Stopped) {
            stopSelf(lastStartId);
        }
    }

    private void reset() {
        player.reset();
        prepared = false;
        preparing = false;
    }

    private void cancelPending() {
        handler.removeCallbacks(retry);
        handler.removeCallbacks(autoStart);
    }

    private void setState(PlayerState newState) {
        // Broadcasts even when the state has not changed.
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        // The enum name is sent, which is why the constants must keep their names.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendPosition(int millis) {
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
    }

    private void sendNowPlayingText(String text) {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void send(Intent broadcast) {
        // setPackage limits delivery to this app's own receivers.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /** The item's title, else its uri, else "". */
    private static String textOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        if (item.title != null && !item.title.isEmpty()) {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }
}
