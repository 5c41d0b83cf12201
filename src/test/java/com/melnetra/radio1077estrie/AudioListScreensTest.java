/*
 * Opens the station screens built on AudioListActivity through ScreenTestSupport and checks their
 * list, playback of a tapped row, and the track-info dialogs for stream and file rows. Station
 * 119719 gets the detailed checks. The stations in OTHERS get a shorter pass in one loop, each
 * screen torn down before the next opens. File tags come from Robolectric's MediaMetadataRetriever
 * shadow, which tagFile fills per station URL before the file row's info is asked for.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The seven station screens built on AudioListActivity, each opened from the home screen: the list
 * of its playlist, a tapped row played, and track info through the screen's own callbacks. The
 * radio stand-in runs on port 8000.
 */
public class AudioListScreensTest extends ScreenTestSupport {
    /**
     * The six stations besides 119719 that the loop test opens; each name completes a class name
     * and a string resource name.
     */
    private static final String[] OTHERS = { "119721", "119723", "119727", "119729", "119887", "120252" };

    @Test
    public void theListShowsAndATappedRowPlays() throws Exception {
        open("119719");
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Two rows: the live entry and the featured track.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Live", text(row(0), R.id.row_title));
        assertEquals("Featured track", text(row(1), R.id.row_title));
        // The file row is tapped, not the stream, so the expected current URI is the track.mp3
        // path.
        row(1).performClick();
        settle();
        assertEquals(AudioService.PlayerState.Playing, audioService.getPlayerState());
        assertEquals("http://localhost:8000/Audio119719/track.mp3", audioService.getCurrentItem().uri);
        // row_state is shown on the row that is now playing.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStreamsStatisticsAndTheFilesTags() throws Exception {
        open("119719");
        View stream = trackInfo(0);
        assertEquals(screen.getString(R.string.metadata_status_online), text(stream, R.id.shoutcast_text).split("\n")[0]);
        assertEquals(screen.getString(R.string.metadata_bitrate, 128), text(stream, R.id.shoutcast_text).split("\n")[4]);
        // The stream's dialog is closed before the file row opens its own.
        ShadowDialog.getLatestDialog().dismiss();
        // Tags must be registered before trackInfo(1) opens the file's dialog, or the retriever
        // has nothing to return.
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
        rotate();
        // A device shows the "getting track info" dialog again after the rotation, as here; the
        // lookup it belonged to did not survive.
        screen.showDialog(3);
        settle();
        // The screen must answer with the unable_to_get_track_info toast instead of leaving the
        // dialog waiting.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyOtherScreenShowsItsPlaylistAndItsTrackInfo() throws Exception {
        for (String station : OTHERS) {
            open(station);
            assertEquals(station, 2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
            // The toolbar title must equal the station's own Audio<station>_activity_title string,
            // looked up by name.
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
            // Finishes this screen's lifecycle before the next station's screen opens.
            controller.pause().stop().destroy();
        }
    }

    private void tagFile(String station) {
        // The key is the exact URL the file row plays, so the retriever returns these tags for
        // that row.
        DataSource mp3 = DataSource.toDataSource("http://localhost:8000/Audio" + station + "/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio stand-in");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station " + station);
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    /**
     * Resolves Audio<station> by name; a station string with no such class fails with
     * ClassNotFoundException.
     */
    private void open(String station) throws Exception {
        open(Class.forName("com.melnetra.radio1077estrie.Audio" + station).asSubclass(Activity.class));
    }
}
