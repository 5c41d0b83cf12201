/*
 * Runs each station's playlist manager through its LOAD, SAVE, EXPAND and CANCEL intents and
 * checks the broadcasts and the stored playlist. Each manager keeps its current playlist in static
 * state, which the tests set and read through reflection around every job. run builds a fresh
 * IntentService for one intent, clears recorded broadcasts, handles the job on the test thread and
 * returns what was sent. broadcast reduces each sent intent to its action name plus any STATUS
 * extra. EXPAND fetches its .pls data from a RadioServer on port 8000 when one is running.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The fourteen playlist managers, driven by intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The fourteen stations tested; each name builds a manager class name, action strings and file
     * names.
     */
    static final String[] STATIONS = { "119407", "119442", "119715", "119719", "119721", "119723", "119727",
            "119729", "119881", "119886", "119887", "119889", "120252", "256291" };
    /**
     * Prefix of every extra key the managers read and broadcast.
     */
    private static final String EXTRA = "com.melnetra.radio1077estrie.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;

    @After
    public void stopRadio() {
        if (radio != null) {
            radio.stop();
        }
    }

    /**
     * Each station has its own class, Audio<station>_PlaylistManager, found by name.
     */
    private static Class<?> manager(String station) throws Exception {
        return Class.forName("com.melnetra.radio1077estrie.Audio" + station + "_PlaylistManager");
    }

    /**
     * Calls a static method by name: with no argument when type is null, otherwise with one
     * argument of exactly that parameter type. setAccessible opens private methods too.
     */
    private static Object call(String station, String name, Class<?> type, Object arg) throws Exception {
        Method method = type == null ? manager(station).getDeclaredMethod(name)
                : manager(station).getDeclaredMethod(name, type);
        method.setAccessible(true);
        return type == null ? method.invoke(null) : method.invoke(null, arg);
    }

    /** Runs one job on a new manager and returns the broadcasts it sent. */
    private List<Intent> run(String station, String action, Intent extras) throws Exception {
        // Copies the extras from the given intent and sets this station's action.
        Intent intent = new Intent(extras).setAction(
                "com.melnetra.radio1077estrie.Audio" + station + ".PlaylistManager.action." + action);
        Shadows.shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the job synchronously, so every broadcast is recorded by the time it
        // returns.
        Robolectric.buildIntentService(manager(station).asSubclass(IntentService.class), intent).create().handleIntent();
        return Shadows.shadowOf(app).getBroadcastIntents();
    }

    private static String broadcast(String station, Intent intent) {
        String prefix = "com.melnetra.radio1077estrie.Audio" + station + ".PlaylistManager.broadcast.";
        // Every broadcast must carry this station's own prefix.
        assertTrue(intent.getAction(), intent.getAction().startsWith(prefix));
        String name = intent.getAction().substring(prefix.length());
        // For example, an ERROR broadcast with STATUS ERROR_EXPANDING becomes
        // "ERROR:ERROR_EXPANDING".
        return intent.hasExtra(EXTRA + "STATUS") ? name + ":" + intent.getStringExtra(EXTRA + "STATUS") : name;
    }

    /**
     * A one-file playlist expanded from literal arrays, so no server is needed.
     */
    private Playlist expandedPlaylist(String station) {
        return new Playlist.PlaylistExpander("Audio" + station + "/playlist", "Station " + station)
                .expand(new String[] { "http://localhost:8000/Audio" + station + "/track.mp3" },
                        new String[] { "Track" }, new String[] { "" }, new String[] { "file" })
                .getPlaylist();
    }

    @Test
    public void saveThenLoadFreshStaleMissingAndBrokenFiles() throws Exception {
        for (String station : STATIONS) {
            String file = "Audio" + station + "_playlist.json";
            Playlist saved = expandedPlaylist(station);
            // The manager saves its current playlist, and after SAVE getStatus must report SAVED.
            call(station, "setCurrentPlaylist", Playlist.class, saved);
            List<Intent> sent = run(station, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", file));
            assertEquals(station, "PLAYLIST_SAVED", broadcast(station, sent.get(0)));
            assertEquals(PlaylistStatus.SAVED, call(station, "getStatus", ContextWrapper.class, app));

            // Clearing the current playlist first shows that LOAD really reads it back from the
            // file.
            call(station, "setCurrentPlaylist", Playlist.class, null);
            sent = run(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
            assertEquals(station, "PLAYLIST_LOADED", broadcast(station, sent.get(0)));
            Playlist loaded = (Playlist) call(station, "getCurrentPlaylist", null, null);
            assertTrue(station, loaded.isSameAs(saved));
            assertEquals(saved.getUri(0), loaded.getUri(0));

            sent = run(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", -1L - System.currentTimeMillis()));
            assertEquals(station, "PLAYLIST_LOADED", broadcast(station, sent.get(0)));
            // Sleeping 2 ms makes the file older than the 1 ms maximum age below, so that load
            // reports STALE.
            Thread.sleep(2);
            sent = run(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(station, "PLAYLIST_NOT_LOADED:STALE", broadcast(station, sent.get(0)));

            // A filename never written reports NOT_FOUND.
            sent = run(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
            assertEquals(station, "PLAYLIST_NOT_LOADED:NOT_FOUND", broadcast(station, sent.get(0)));

            // Overwrites the saved file with JSON whose items array is never closed, so LOAD fails
            // with ERROR_LOADING.
            try (FileOutputStream out = app.openFileOutput(file, 0)) {
                out.write("{\"format\": 1, \"items\": [".getBytes("UTF-8"));
            }
            sent = run(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
            assertEquals(station, "PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcast(station, sent.get(0)));
        }
    }

    @Test
    public void expandFetchesTheStationsPlsAndSavesTheResult() throws Exception {
        radio = RadioServer.start(8000);
        for (String station : STATIONS) {
            String file = "Audio" + station + "_playlist.json";
            // The skeleton has only a path and no items; EXPAND fills it from the station's
            // resource arrays.
            Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
            skeleton.path = "Audio" + station + "/playlist";
            call(station, "setCurrentPlaylist", Playlist.class, skeleton.build());
            // Resource ids are found by full name, such as
            // package:array/Audio<station>_track_files, because each station has its own R fields.
            String prefix = "com.melnetra.radio1077estrie:array/Audio" + station + "_track_";
            List<Intent> sent = run(station, "EXPAND", new Intent()
                    .putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(prefix + "files", null, null))
                    .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(prefix + "titles", null, null))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                            app.getResources().getIdentifier(prefix + "descriptions", null, null))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(prefix + "types", null, null))
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // With SAVE_AFTER_EXPANDING one job sends exactly two broadcasts: EXPANDED, then
            // SAVED.
            assertEquals(station, 2, sent.size());
            assertEquals(station, "PLAYLIST_EXPANDED", broadcast(station, sent.get(0)));
            // PLAYLIST_ID carries the skeleton's path.
            assertEquals(skeleton.path, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(station, "PLAYLIST_SAVED", broadcast(station, sent.get(1)));
            Playlist expanded = (Playlist) call(station, "getCurrentPlaylist", null, null);
            // The server's .pls turns item 0 into the station's live URL, a stream titled Live,
            // and sets the folder to Audio<station>.
            assertEquals("http://localhost:8000/Audio" + station + "/live", expanded.getUri(0));
            assertTrue(expanded.getItem(0).type.isStream());
            assertEquals("Live", expanded.getItem(0).title);
            assertEquals("Audio" + station, expanded.folder);
            assertTrue(new File(app.getFilesDir(), file).exists());
        }
    }

    @Test
    public void expandWithoutAPlaylistOrWithADownServerIsAnError() throws Exception {
        // With no current playlist, an EXPAND without extras fails with ERROR_EXPANDING.
        call("119407", "setCurrentPlaylist", Playlist.class, null);
        List<Intent> sent = run("119407", "EXPAND", new Intent());
        assertEquals("ERROR:ERROR_EXPANDING", broadcast("119407", sent.get(0)));

        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.path = "Audio119407/playlist";
        call("119407", "setCurrentPlaylist", Playlist.class, skeleton.build());
        // Station 119407's manager gets 119442's arrays and an empty filename while no server
        // runs, so the .pls entry cannot be fetched.
        sent = run("119407", "EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio119442_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio119442_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio119442_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio119442_track_types)
                .putExtra(EXTRA + "FILENAME", ""));
        assertEquals("PLAYLIST_EXPANDED", broadcast("119407", sent.get(0)));
        Playlist expanded = (Playlist) call("119407", "getCurrentPlaylist", null, null);
        assertEquals("the unreachable .pls entry is dropped", 1, expanded.size());
        assertEquals("http://localhost:8000/Audio119442/track.mp3", expanded.getUri(0));
    }

    @Test
    public void cancelStopsTheNextJobAndSaveWithoutAPlaylistFails() throws Exception {
        for (String station : STATIONS) {
            Intent load = new Intent("com.melnetra.radio1077estrie.Audio" + station + ".PlaylistManager.action.LOAD")
                    .putExtra(EXTRA + "FILENAME", "Audio" + station + "_playlist.json");
            IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
                    manager(station).asSubclass(IntentService.class), load).create();
            // CANCEL reaches onStartCommand before handleIntent runs the LOAD job the service was
            // built with, and that job then reports CANCELLED_LOADING.
            service.get().onStartCommand(new Intent(
                    "com.melnetra.radio1077estrie.Audio" + station + ".PlaylistManager.action.CANCEL"), 0, 1);
            // Cleared after the CANCEL start, so only the job's own broadcasts are checked.
            Shadows.shadowOf(app).clearBroadcastIntents();
            service.handleIntent();
            assertEquals(station, "ERROR:CANCELLED_LOADING",
                    broadcast(station, Shadows.shadowOf(app).getBroadcastIntents().get(0)));

            call(station, "setCurrentPlaylist", Playlist.class, expandedPlaylist(station));
            service = Robolectric.buildIntentService(manager(station).asSubclass(IntentService.class), new Intent(
                    "com.melnetra.radio1077estrie.Audio" + station + ".PlaylistManager.action.EXPAND")).create();
            service.get().onStartCommand(new Intent(
                    "com.melnetra.radio1077estrie.Audio" + station + ".PlaylistManager.action.CANCEL"), 0, 1);
            Shadows.shadowOf(app).clearBroadcastIntents();
            service.handleIntent();
            List<Intent> errors = Shadows.shadowOf(app).getBroadcastIntents();
            // The cancelled expansion sends exactly one broadcast and leaves the status at
            // CANCELLED_EXPANDING.
            assertEquals(station, 1, errors.size());
            assertEquals(station, "ERROR:CANCELLED_EXPANDING", broadcast(station, errors.get(0)));
            assertEquals(station, PlaylistStatus.CANCELLED_EXPANDING, call(station, "getStatus", ContextWrapper.class, app));

            // SAVE with no current playlist fails with ERROR_SAVING, and the current playlist
            // stays null.
            call(station, "setCurrentPlaylist", Playlist.class, null);
            List<Intent> sent = run(station, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "x.json"));
            assertEquals(station, "ERROR:ERROR_SAVING", broadcast(station, sent.get(0)));
            assertNull(call(station, "getCurrentPlaylist", null, null));
        }
    }
}
