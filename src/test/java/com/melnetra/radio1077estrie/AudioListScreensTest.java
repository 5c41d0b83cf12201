package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * The seven station screens built on AudioListActivity, each opened from the home screen: the list
 * of its playlist, a tapped row played, and track info through the screen's own callbacks. The
 * radio stand-in runs on port 8000 (run under flock /tmp/port8000.lock).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListScreensTest {
    private static final String[] OTHERS = { "119721", "119723", "119727", "119729", "119887", "120252" };

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;
    private AudioService audioService;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private int startId;

    @Before
    public void startStationAndService() throws Exception {
        radio = RadioServer.start(8000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @After
    public void stopStation() {
        radio.stop();
    }

    @Test
    public void theListShowsAndATappedRowPlays() throws Exception {
        open("119719");
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Live", text(row(0), R.id.row_title));
        assertEquals("Featured track", text(row(1), R.id.row_title));
        row(1).performClick();
        settle();
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertEquals("http://localhost:8000/Audio119719/track.mp3", audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStreamsStatisticsAndTheFilesTags() throws Exception {
        open("119719");
        View stream = trackInfo(0);
        assertEquals(screen.getString(R.string.metadata_status_online), text(stream, R.id.shoutcast_text).split("\n")[0]);
        assertEquals(screen.getString(R.string.metadata_bitrate, 128), text(stream, R.id.shoutcast_text).split("\n")[4]);
        ShadowDialog.getLatestDialog().dismiss();
        tagFile("119719");
        View file = trackInfo(1);
        assertEquals("Radio stand-in", text(file, R.id.artist_text));
        assertEquals("Station 119719", text(file, R.id.album_text));
        assertEquals("2026", text(file, R.id.year_text));
        assertEquals("A recorded track of station 119719", text(file, R.id.description_text));
    }

    @Test
    public void aLookupThatCannotStartSaysSo() throws Exception {
        open("119719");
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        screen = controller.get();
        // A device shows the "getting track info" dialog again after the rotation, as here; the
        // lookup it belonged to did not survive.
        screen.showDialog(3);
        settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyOtherScreenShowsItsPlaylistAndItsTrackInfo() throws Exception {
        for (String station : OTHERS) {
            open(station);
            assertEquals(station, 2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals(station, screen.getString(screen.getResources().getIdentifier(
                    "Audio" + station + "_activity_title", "string", app.getPackageName())),
                    String.valueOf(((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
            View stream = trackInfo(0);
            assertEquals(station, screen.getString(R.string.metadata_current_listeners, 0, 0),
                    text(stream, R.id.shoutcast_text).split("\n")[1]);
            ShadowDialog.getLatestDialog().dismiss();
            tagFile(station);
            View file = trackInfo(1);
            assertEquals(station, "Station " + station, text(file, R.id.album_text));
            assertEquals(station, "A recorded track of station " + station, text(file, R.id.description_text));
            ShadowDialog.getLatestDialog().dismiss();
            controller.pause().stop().destroy();
        }
    }

    private void tagFile(String station) {
        DataSource mp3 = DataSource.toDataSource("http://localhost:8000/Audio" + station + "/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio stand-in");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station " + station);
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    /** Opens the home screen, taps the station's row and opens the screen it starts. */
    private void open(String station) throws Exception {
        Activity home = StartTest.launch();
        String name = "com.melnetra.radio1077estrie.Audio" + station;
        int row = Arrays.asList(home.getResources().getStringArray(R.array.dashboard_screen_classes)).indexOf(name);
        ListView list = home.findViewById(R.id.screen_list);
        list.performItemClick(list.getChildAt(row), row, row);
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        settle();
    }

    /** Runs the main looper and every service intent the screen starts until nothing is left. */
    private void settle() {
        boolean ran;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ran = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ran = true;
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    audioService.onStartCommand(intent, 0, ++startId);
                } else {
                    try {
                        Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                                .asSubclass(IntentService.class), intent).create().handleIntent();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        } while (ran);
    }

    private View row(int index) {
        RecyclerView.ViewHolder holder = ((RecyclerView) screen.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(index);
        return holder.itemView;
    }

    /** Long-presses the row, picks its track-info entry and waits for the dialog that shows it. */
    private View trackInfo(int index) throws Exception {
        screen.removeDialog(2);
        assertTrue(row(index).performLongClick());
        settle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                ((MenuItem) entries.getAdapter().getItem(0)).getTitle().toString());
        shadowOf(entries).performItemClick(0);
        long deadline = System.currentTimeMillis() + 20000;
        Dialog dialog;
        do {
            assertTrue("no track-info dialog", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            settle();
            dialog = ShadowDialog.getLatestDialog();
        } while (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null);
        return dialog.getWindow().getDecorView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
