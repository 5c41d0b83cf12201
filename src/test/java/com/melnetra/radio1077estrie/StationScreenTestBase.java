/*
 * Runs one station screen's user jobs against the real AudioService and service intents that
 * ScreenTestSupport wires up. The jobs are play, pause, stop, skip, seek, repeat, shuffle, share,
 * track info, sounds, refresh, going to the current track and rotation. Every expectation is read
 * from the station's own resource arrays, named after the number that station derives from the
 * screen class, so each subclass reuses every test. Tracks are located by type in the types array.
 * tagTheFileTrack registers tags for the file track before each test, so track info has something
 * to show. assertFailedLookupsMarkTheStreamBad waits for a subclass that can read the screen's
 * lastBadHtml.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Every job of a station screen, each tried as a new user does it (see ScreenTestSupport), with
 * the controls and menus of the full player. MediaMetadataRetriever is Robolectric's: the file
 * track carries the stand-in's tags.
 *
 * A subclass names its screen and overrides the flags that differ from the defaults.
 */
public abstract class StationScreenTestBase extends ScreenTestSupport {
    /** The station screen under test. */
    protected abstract Class<? extends Activity> screenClass();

    /** The station number, e.g. "119407": names its arrays, manager and stand-in URLs. */
    protected String station() {
        // substring drops the first five characters, so the class's simple name must begin with
        // Audio.
        return screenClass().getSimpleName().substring("Audio".length());
    }

    /** True when the station's arrays hold a bundled asset track. */
    protected boolean hasAssetTrack() {
        // Default for stations without one; the sound test then tries only the file track.
        return false;
    }

    /** True when the station's stream is a .pls/.m3u that the manager expands (refresh action). */
    protected boolean isExpandable() {
        // With the default, refreshExpandsThePlaylistAgain expects a refresh entry unless a
        // subclass returns false.
        return true;
    }

    @Before
    public void tagTheFileTrack() {
        // Keyed by the file track's uri exactly as written in the files array, which must equal
        // the source the screen gives the retriever.
        DataSource mp3 = DataSource.toDataSource(array("files")[trackOfType("file")]);
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track " + station());
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio stand-in");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station " + station());
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void thePlaylistShowsTheStationsTracks() {
        open();
        List<String> titles = Arrays.asList(array("titles"));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row count and titles follow the titles array in order, and row needs every row laid out,
        // so all rows must fit on the screen.
        assertEquals(titles.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), text(row(i), R.id.row_title));
        }
    }

    @Test
    public void playStartsTheFirstTrack() {
        open();
        // With no track chosen, play starts at index 0.
        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertEquals(array("titles")[0], text(screen.getWindow().getDecorView(), R.id.track_title));
        // While playing, pause shows and play is gone.
        assertShows(R.id.pause, R.id.play);
    }

    @Test
    public void pauseHoldsTheTrack() {
        open();
        tap(R.id.play);
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, audioService.getPlayerState());
        assertShows(R.id.play, R.id.pause);
    }

    @Test
    public void stopFromTheMenuEndsPlayback() {
        open();
        tap(R.id.play);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, audioService.getPlayerState());
        // After stop, the title falls back to no_track.
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertShows(R.id.play, R.id.pause);
    }

    @Test
    public void nextPlaysTheFollowingTrack() {
        open();
        tap(R.id.play);
        // From index 0, next goes to 1 and keeps playing.
        tap(R.id.next);
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertEquals(array("titles")[1], text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void previousPlaysTheTrackBefore() {
        open();
        // A row click plays that track, here index 1, so prev has a track before it.
        row(1).performClick();
        settle();
        tap(R.id.prev);
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertEquals(array("titles")[0], text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void seekMovesWithinTheFileTrack() {
        open();
        // The file track is chosen so the seek bar has the 60000 ms length to move in.
        row(trackOfType("file")).performClick();
        settle();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(MEDIA_MILLIS, seekBar.getMax());
        // Called as a user drag (fromUser true) to 1500 ms. The position must land in 1500 to
        // 1999, and the clock then shows 0:01, one whole second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertTrue(String.valueOf(audioService.getPosition()), audioService.getPosition() >= 1500
                && audioService.getPosition() < 2000);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void repeatFromTheMenuLightsItsIndicator() {
        open();
        ImageView indicator = screen.findViewById(R.id.indicator_repeat);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        // The repeat-one icon is recognised by the drawable resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals(activeColour(), indicator.getColorFilter());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getRepeatMode());
        // When off, the filter only has to differ from the active one.
        assertNotEquals(activeColour(), indicator.getColorFilter());
    }

    @Test
    public void shuffleFromTheMenuLightsItsIndicator() {
        open();
        ImageView indicator = screen.findViewById(R.id.indicator_shuffle);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals(activeColour(), indicator.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
        assertNotEquals(activeColour(), indicator.getColorFilter());
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        open();
        int file = trackOfType("file");
        row(file).performClick();
        settle();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share may come wrapped in a chooser; the inner intent is unwrapped so the check
        // holds either way.
        if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
            share = share.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the listening_to sentence with the title, then a space, then the file's uri.
        assertEquals(screen.getString(R.string.listening_to, array("titles")[file]) + " " + array("files")[file],
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationsStatistics() {
        open();
        View info = trackInfo(trackOfType("stream"));
        // Lines are joined with the JVM's line separator, so the screen must build the text the
        // same way.
        String separator = System.getProperty("line.separator");
        // The expected statistics: online, listener lines filled with 0 and
        // RadioServer.MAX_LISTENERS, and a bitrate of 128.
        assertEquals(screen.getString(R.string.metadata_status_online) + separator
                + screen.getString(R.string.metadata_current_listeners, 0, 0) + separator
                + screen.getString(R.string.metadata_peak_listeners, 0) + separator
                + screen.getString(R.string.metadata_max_listeners, RadioServer.MAX_LISTENERS) + separator
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
        radio.stop();
        // Started with false, the server has no statistics; radio is reassigned so stopRadio stops
        // this one.
        radio = RadioServer.start(8000, false);
        open();
        int stream = trackOfType("stream");
        assertEquals(View.GONE, trackInfo(stream).findViewById(R.id.shoutcast_text).getVisibility());
        // button1 is the dialog's positive button; pressing it closes the dialog before the second
        // request.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        radio.stop();
        // Statistics are available again, yet the stream stays marked and still shows none.
        radio = RadioServer.start(8000);
        assertEquals(View.GONE, trackInfo(stream).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheFileTrackShowsItsTags() {
        open();
        View info = trackInfo(trackOfType("file"));
        // The values registered in tagTheFileTrack, read back through the screen's retriever.
        assertEquals("Radio stand-in", text(info, R.id.artist_text));
        assertEquals("Station " + station(), text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and write permission are set up so the pick goes on to start
        // SetRingtoneService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        int[] menuItems = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Stations with an asset track try it after the file track; trackOfType fails if a type is
        // absent.
        for (String type : hasAssetTrack() ? new String[] { "file", "asset" } : new String[] { "file" }) {
            int track = trackOfType(type);
            for (int i = 0; i < types.length; i++) {
                Object before = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                // Cleared so started.get(0) is the intent this pick started.
                started.clear();
                chooseFromRowMenu(track, menuItems[i]);
                Intent set = started.get(0);
                assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
                // The extra key is the service's prefix plus AUDIO_ITEM, and the item must be the
                // row's own track.
                AudioItem item = set.getParcelableExtra("com.melnetra.radio1077estrie.SetRingtoneService.AUDIO_ITEM");
                assertEquals(array("files")[track], item.uri);
                Object after = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                assertNotNull(type, after);
                // In the asset pass, before is the uri the file pass set, so the asset must get a
                // uri of its own.
                assertNotEquals(type, before, after);
            }
        }
    }

    @Test
    public void theLiveStreamIsRefusedAsASound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        chooseFromRowMenu(trackOfType("stream"), R.string.audio_context_menu_alarm_sound);
        // The toast names the sound type, here alarm_sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // started is printed on failure to show what was started instead.
        assertTrue(started.toString(), started.stream().noneMatch(
                intent -> intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open();
        MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
        // A station without an expandable stream must have no refresh entry at all.
        if (!isExpandable()) {
            assertNull(refresh);
            return;
        }
        // Kept to check later that the expansion replaced the item objects, not just their text.
        Object before = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        started.clear();
        // Checked before settle, so the spinner must show while the expand intent still waits to
        // run.
        assertTrue(toolbar().getMenu().performIdentifierAction(R.id.refresh, 0));
        assertTrue("spinner", refresh.isActionViewExpanded());
        settle();
        // Only the action's ending is checked, so any package prefix passes.
        assertTrue(started.get(0).getAction(), started.get(0).getAction().endsWith(".PlaylistManager.action.EXPAND"));
        // Once the intent has run, the spinner is gone.
        assertFalse("spinner", refresh.isActionViewExpanded());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertNotSame(before, ((PlaylistAdapter) list.getAdapter()).getItem(0));
        // The expanded list has the same number of tracks as the array and the same first title.
        assertEquals(array("titles").length, list.getAdapter().getItemCount());
        assertEquals(array("titles")[0], text(row(0), R.id.row_title));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        menu(R.id.goto_current_track);
        // Nothing has been played since open, so there is no current track to go to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationKeepsTheTrackInfoAndThePlayState() {
        open();
        int file = trackOfType("file");
        row(file).performClick();
        settle();
        // Opens the file track's info so a dialog is showing at the moment of rotation.
        trackInfo(file);
        Activity before = screen;
        Dialog shown = ShadowDialog.getLatestDialog();
        rotate();
        // The configuration change yields a new screen instance.
        assertNotSame(before, screen);
        settle();
        // Robolectric's showDialog keeps managed dialogs out of the saved state: the dialog is shown
        // again as Activity.restoreManagedDialogs does on a device, from the screen's restored state.
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A new dialog object must show the tags again for the restored screen.
        assertNotSame(shown, dialog);
        assertEquals("Radio stand-in", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        // Playback lives in AudioService, so it goes on across the recreation and the new screen
        // shows pause.
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertShows(R.id.pause, R.id.play);
    }

    // ---------------------------------------------------------------- how a user gets there

    /** Opens the home screen, taps this station's row and opens the screen it starts. */
    protected void open() {
        open(screenClass());
    }

    protected void tap(int id) {
        View view = screen.findViewById(id);
        // Only visible views are tapped, as a user could; a hidden button fails here rather than
        // being clicked.
        assertTrue(view.isShown());
        // performClick returns true only when a click listener ran.
        assertTrue(view.performClick());
        settle();
    }

    protected Toolbar toolbar() {
        return screen.findViewById(R.id.toolbar);
    }

    /** Picks an options-menu entry (sub-menu entries included) as a tap on the toolbar menu does. */
    protected void menu(int id) {
        // The return value is not checked; callers assert the effect instead.
        toolbar().getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /**
     * Asks for the stream's statistics from a server that has none (-3), then from one that is
     * down (-1): each time the screen stores the stream in its lastBadHtml and shows no statistics.
     */
    protected void assertFailedLookupsMarkTheStreamBad(Supplier<String> lastBadHtml) throws Exception {
        open();
        int stream = trackOfType("stream");
        // The adapter's item object is changed in place, so each info request below uses the uri
        // set on it.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(stream);
        // Two free ports are found by opening and closing sockets on port 0. The first then gets a
        // server without statistics, and nothing listens on the second.
        int[] ports = new int[2];
        for (int i = 0; i < ports.length; i++) {
            try (ServerSocket socket = new ServerSocket(0)) {
                ports[i] = socket.getLocalPort();
            }
        }
        RadioServer streamOnly = RadioServer.start(ports[0], false);
        try {
            for (int port : ports) {
                // The uri points at the chosen port with the station's live path.
                item.uri = "http://localhost:" + port + "/Audio" + station() + "/live";
                View info = trackInfo(stream);
                // lastBadHtml must hold exactly the uri just asked for, after either failure.
                assertEquals(item.uri, lastBadHtml.get());
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            }
        } finally {
            streamOnly.stop();
        }
    }

    // ---------------------------------------------------------------- reading the screen

    protected String[] array(String name) {
        // Names follow Audio<station>_track_<name>, e.g. Audio119407_track_titles. getIdentifier
        // returns 0 for a missing array, and getStringArray then throws.
        int id = app.getResources().getIdentifier("Audio" + station() + "_track_" + name, "array", app.getPackageName());
        return app.getResources().getStringArray(id);
    }

    /** Row of the first track of that type ("stream", "file" or "asset") in the station's arrays. */
    protected int trackOfType(String type) {
        // indexOf gives -1 when no entry has the type, and the assertion turns that into a failure
        // naming it.
        int index = Arrays.asList(array("types")).indexOf(type);
        assertTrue(type, index >= 0);
        return index;
    }

    private void assertShows(int shown, int gone) {
        // shown must be VISIBLE and gone must be GONE; INVISIBLE counts as neither.
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(gone).getVisibility());
    }

    /** The tint of the play button: the colour an indicator takes when its mode is on. */
    private Object activeColour() {
        return ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
    }
}
