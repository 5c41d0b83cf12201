/*
 * Runs SetRingtoneService directly, without a screen, on items of station 119407's playlist and
 * checks both what it reports and what it writes. Each test builds the service with the intent it
 * then passes to onHandleIntent. Idling the main looper delivers the result broadcast to the
 * receiver registered in setUp, and the tests then read the inserts the resolver recorded. For a
 * successful set, the test predicts the uri of the next insert and registers an output stream for
 * it beforehand. The bytes the service copies can then be compared with the asset or the
 * downloaded file.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started as the screens start it, with a track of Audio119407's playlist, the
 * playlist's folder and a sound type; its result arrives as a broadcast. The remote file comes from
 * the radio stand-in on port 8000. Robolectric has no media
 * store: its n-th insert yields uri/n, whose output stream the test provides.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extras are this prefix plus a short name; the receiver strips it so results read
     * RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.melnetra.radio1077estrie.SetRingtoneService.";
    /**
     * Indices into the station's arrays, which must hold a stream, a file and an asset at these
     * positions.
     */
    private static final int STREAM = 0;
    private static final int FILE = 1;
    private static final int ASSET = 2;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; assertSetAs clears it before each run.
     */
    private final List<String> results = new ArrayList<>();
    private Playlist playlist;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getAction().substring(PREFIX.length()));
        }
    };

    @Before
    public void setUp() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The path's first segment becomes the playlist's folder, which each intent sends along
        // with the item.
        expander.path = "Audio119407/playlist_575876_580972_119407";
        playlist = expander.fromResources(context, R.array.Audio119407_track_files, R.array.Audio119407_track_titles,
                R.array.Audio119407_track_descriptions, R.array.Audio119407_track_types).build();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver, filter);
    }

    @After
    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    @Test
    public void setsAnAssetOrARemoteFileAsEachSound() throws Exception {
        byte[] chime;
        // Expected bytes for the asset item, read from the app's assets.
        try (InputStream in = context.getAssets().open("Audio119407/chime.wav")) {
            chime = in.readAllBytes();
        }
        // The file item is served over HTTP on port 8000, so the server must run while the service
        // downloads it.
        RadioServer server = RadioServer.start(8000);
        try {
            byte[] track;
            // Expected bytes for the file item, fetched from the item's own uri.
            try (InputStream in = new URL(playlist.getItem(FILE).uri).openStream()) {
                track = in.readAllBytes();
            }
            // Three runs in one test, so the insert count grows. Each run predicts a new uri, and
            // each sound type must end up pointing at the uri of its own insert.
            assertSetAs(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, ASSET, chime);
            assertSetAs(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, FILE, track);
            assertSetAs(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, ASSET, chime);
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusesALiveStream() {
        Intent intent = intent(STREAM, RingtoneManager.TYPE_RINGTONE);
        // Calling onHandleIntent directly runs the work synchronously on the test thread.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Idling delivers the broadcast the service sent, which fills results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", results.get(0));
        // A refused stream must leave the resolver without a single insert.
        assertTrue(shadowOf(service.getContentResolver()).getInsertStatements().isEmpty());
    }

    private void assertSetAs(int type, String flag, int index, byte[] expected) {
        Intent intent = intent(index, type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        ShadowContentResolver resolver = shadowOf(service.getContentResolver());
        // With two earlier inserts the next is numbered 3, so the uri is known before the service
        // runs.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                resolver.getInsertStatements().size() + 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registered first so the service's writes to that uri land in written.
        resolver.registerOutputStream(uri, written);
        // Cleared so results.get(0) is this run's broadcast and not a leftover from an earlier
        // run.
        results.clear();

        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RINGTONE_SET", results.get(0));
        // The default for the type must now be exactly the inserted uri.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(context, type));
        assertArrayEquals(expected, written.toByteArray());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // The last insert is the one this run made; its values must carry the type's flag and the
        // item's title.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertTrue(values.getAsBoolean(flag));
        assertEquals(playlist.getItem(index).title, values.getAsString(MediaStore.MediaColumns.TITLE));
    }

    /** As the screens start the service. */
    private Intent intent(int index, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The item, its playlist's folder and the RingtoneManager type are the three extras sent.
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        return intent;
    }
}
