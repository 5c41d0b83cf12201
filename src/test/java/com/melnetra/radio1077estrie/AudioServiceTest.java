/*
 * Checks AudioService playback under Robolectric's MediaPlayer shadow: play, pause, stop, skip,
 * repeat, shuffle, seek and stream retries. bindAndHandOverThePlaylist builds Audio119407's
 * playlist, registers per-source durations, registers the receiver and binds the service. It then
 * hands the service the playlist with retryCount at 0 and autoplay off. Every command goes through
 * start, which calls onStartCommand with a new start id and then idles the main looper, so its
 * effects are visible at once. The receiver turns each broadcast into one short string in events,
 * and advance moves the looper clock so completions and errors fire on time.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService as the screens drive it: bound with the START intent, handed Audio119407's playlist
 * (a live stream, a remote file, a bundled asset), commanded with explicit intents and watched
 * through its broadcasts. The player is Robolectric's MediaPlayer: the stream runs for an hour,
 * the file 3 s and the asset 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of the service's broadcast actions; the receiver strips it to get names such
     * as TRACK_CHANGED.
     */
    private static final String BROADCAST = "com.melnetra.radio1077estrie.broadcast.";
    /**
     * Indices of the three playlist entries, in the order of Audio119407's resource arrays.
     */
    private static final int STREAM = 0;
    private static final int FILE = 1;
    private static final int ASSET = 2;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * MediaInfo takes a duration and a preparation delay: 3600000 ms is the hour-long stream,
     * prepared at once. It is a field so the retry test can schedule an error on it.
     */
    private final MediaInfo streamInfo = new MediaInfo(3600000, 0);
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Increased before each start, so every command gets a fresh start id.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(BROADCAST.length());
            String state = intent.getStringExtra("com.melnetra.radio1077estrie.extra.STATE");
            String text = intent.getStringExtra("com.melnetra.radio1077estrie.extra.NOW_PLAYING_TEXT");
            String error = intent.getStringExtra("com.melnetra.radio1077estrie.extra.ERROR_MESSAGE");
            int position = intent.getIntExtra("com.melnetra.radio1077estrie.extra.SEEK_POSITION", -1);
            // One string per broadcast, chosen in this order: a STATE extra, then now-playing text
            // as "text …", then an error as "error …", then a seek position of 0 or more, else the
            // bare action. A stop's empty text therefore shows as "text ".
            events.add(state != null ? state : text != null ? "text " + text : error != null ? "error " + error
                    : position >= 0 ? "position " + position : action);
        }
    };

    @Before
    public void bindAndHandOverThePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The path is set before fromResources reads the four track arrays.
        expander.path = "Audio119407/playlist_575876_580972_119407";
        playlist = expander.fromResources(context, R.array.Audio119407_track_files, R.array.Audio119407_track_titles,
                R.array.Audio119407_track_descriptions, R.array.Audio119407_track_types).build();
        // Durations are keyed by each item's URI: an hour for the stream and 3000 ms for the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(STREAM).uri), streamInfo);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(FILE).uri), new MediaInfo(3000, 0));
        // the asset is opened through a file descriptor, whose data source no test can name
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // Adding the category lets broadcasts that carry CATEGORY_DEFAULT still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver, filter);

        Intent bind = new Intent("com.melnetra.radio1077estrie.audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
        // Starts the retry counter at 0; the retry test reads it back as 3 once the service gives
        // up.
        service.retryCount = 0;
        service.setAutoplay(false);
        // Runs whatever the binding and setPlaylist posted before the first test step.
        idle();
    }

    @After
    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    @Test
    public void playsThePlaylistFromTheGivenIndex() {
        play(FILE);
        // Broadcast order for one Play of a file: track change, preparing, the title as
        // now-playing text, then playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "text Featured track", "Playing"), events);
        assertSame(playlist.getItem(FILE), service.getCurrentItem());
        assertEquals(FILE, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        // The remote file reports isStreaming as well; only the asset, opened through a file
        // descriptor, reports false below.
        assertTrue(service.isPrepared() && service.isStreaming());
        assertEquals(3000, service.getDuration());
        assertEquals("Featured track", service.getNowPlayingText());

        play(ASSET);
        assertEquals("Playing", last());
        assertEquals(2000, service.getDuration());
        assertTrue(!service.isStreaming());

        // a stream has no length; the Play button of a screen without a current track sends -1
        playlist.setCurrentIndex(-1);
        // With no current track, index -1 plays item 0, the stream, whose duration reads -1.
        play(-1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        play(FILE);
        // Pause after 1000 ms of playback; the next 1000 ms must not move the position.
        advance(1000);
        command(service.getPauseAction());
        advance(1000);
        assertEquals("Paused", last());
        assertEquals(1000, service.getPosition());

        events.clear();
        // Play on the paused track resumes it, so only Playing is broadcast, and 500 ms later the
        // position is 1000 + 500 = 1500.
        play(FILE);
        assertEquals(Arrays.asList("Playing"), events);
        advance(500);
        assertEquals(1500, service.getPosition());

        // paused while preparing, the track stays unstarted until Play
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 100));
        // The asset now takes 100 ms to prepare, so the pause below arrives while it is still
        // Preparing.
        play(ASSET);
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        command(service.getPauseAction());
        advance(100);
        assertEquals("Paused", last());
        assertTrue(service.isPrepared() && service.isPaused());
        advance(500);
        // Position 0 after a further 500 ms shows that the prepared track never started.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void stopsAndKeepsThePlaylist() {
        play(FILE);
        events.clear();
        command(service.getStopAction());
        // A stop broadcasts Stopped and empty now-playing text, while getNowPlayingText falls back
        // to the no_track string.
        assertEquals(Arrays.asList("Stopped", "text "), events);
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        // After a stop the service is unprepared, reports position -1 and has stopped itself, yet
        // it keeps the playlist and its current index.
        assertTrue(!service.isPrepared() && service.getPosition() == -1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertSame(playlist, service.getPlaylist());
        assertEquals(FILE, playlist.getCurrentIndex());

        // a screen without a list forgets the service's too
        play(FILE);
        // Handing over null stops playback and marks the old playlist Stopped too.
        service.setPlaylist(null);
        idle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void skipsUnderEachRepeatMode() {
        play(FILE);
        // Before any repeat mode is set, Previous from FILE goes to STREAM, and Previous at index
        // 0 stays there. Three Next presses from STREAM end at ASSET, the last index.
        command(service.getPreviousAction());
        assertPlaying(STREAM);
        command(service.getPreviousAction());
        assertPlaying(STREAM);
        command(service.getNextAction());
        command(service.getNextAction());
        command(service.getNextAction());
        assertPlaying(ASSET);

        // Under ONE_TRACK, Previous still moves, here from ASSET back to FILE.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPreviousAction());
        assertPlaying(FILE);

        // ALL_TRACKS is stored on the playlist and wraps both ways: Next twice from FILE gives
        // ASSET then STREAM, and Previous from STREAM gives ASSET.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        command(service.getNextAction());
        command(service.getNextAction());
        assertPlaying(STREAM);
        command(service.getPreviousAction());
        assertPlaying(ASSET);
    }

    @Test
    public void movesOnAtTheEndOfAFileUnderEachRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(ASSET);
        events.clear();
        // At the end of a file, ONE_TRACK restarts it: the only broadcast is position 0, and the
        // same track keeps playing.
        advance(2000);
        assertEquals(Arrays.asList("position 0"), events);
        assertPlaying(ASSET);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, the end of ASSET, the last item, wraps to STREAM.
        advance(2000);
        assertPlaying(STREAM);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(FILE);
        // Under OFF, FILE's 3000 ms end moves on to ASSET. ASSET's end stops playback and leaves
        // the current index at STREAM.
        advance(3000);
        assertPlaying(ASSET);
        events.clear();
        advance(2000);
        assertEquals(Arrays.asList("Stopped", "text "), events);
        assertEquals(STREAM, playlist.getCurrentIndex());
    }

    @Test
    public void followsTheShuffledPlayOrder() {
        AudioItem file = playlist.getItem(FILE);
        // Shuffle mode is set before the play, and shuffle() is called while FILE plays, so the
        // play order changes during playback.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(FILE);
        playlist.shuffle();
        // Shuffling reorders only the play order; getItem by index still returns the same item.
        assertSame(file, playlist.getItem(FILE));
        HashSet<AudioItem> heard = new HashSet<>(Arrays.asList(service.getCurrentItem()));
        command(service.getNextAction());
        heard.add(service.getCurrentItem());
        command(service.getNextAction());
        heard.add(service.getCurrentItem());
        // in index order, FILE would be followed by ASSET only
        assertEquals(3, heard.size());

        // Two Previous steps walk back through the shuffled order to FILE, the first track heard.
        command(service.getPreviousAction());
        command(service.getPreviousAction());
        assertPlaying(FILE);
    }

    @Test
    public void seeksInAFileButNotInAStream() {
        play(FILE);
        // Seeking in a file broadcasts the new position and keeps the track playing.
        service.seekTo(1500);
        idle();
        assertEquals("position 1500", last());
        assertEquals(1500, service.getPosition());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        play(STREAM);
        events.clear();
        // On a stream the seek is dropped: no broadcast of any kind follows.
        service.seekTo(1500);
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void retriesADroppedStreamThreeTimesThenReportsIt() {
        // The stream reports MEDIA_ERROR_SERVER_DIED 500 ms into playback, and each retry meets
        // the same error.
        streamInfo.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        play(STREAM);
        advance(60000);
        // One first play plus three retries gives four Playing states within the minute. The
        // service then gives up with Stopped and an error naming the Live item.
        assertEquals(4, events.stream().filter("Playing"::equals).count());
        assertEquals(Arrays.asList("Playing", "Stopped", "error Unable to play Live"),
                events.subList(events.size() - 3, events.size()));
        assertEquals(3, service.retryCount);
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    /**
     * Sends Play with the track index and PLAYER_TYPE 0; -1 is passed through unchanged.
     */
    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra("com.melnetra.radio1077estrie.extra.TRACK_INDEX", index);
        intent.putExtra("com.melnetra.radio1077estrie.extra.PLAYER_TYPE", 0);
        start(intent);
    }

    private void command(String action) {
        service.retryCount = 0;
        start(new Intent(action, null, context, service.getClass()));
    }

    private void start(Intent intent) {
        // Idling right after the start makes the command's broadcasts and state changes visible to
        // the caller's next assertion.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void assertPlaying(int index) {
        assertEquals(index, playlist.getCurrentIndex());
        assertSame(playlist.getItem(index), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis, running everything scheduled in that span,
     * including the shadow player's completions and errors.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
