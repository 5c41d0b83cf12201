/*
 * Drives AudioCacheService through the intents and binder the app uses, checking downloads,
 * cancels, error answers, deletes and switching between cache files. bind creates one service
 * instance and keeps it in running. send only queues start intents; await delivers each queued
 * start to one instance per class while idling the main looper and polling a condition. last and
 * loads read broadcasts back from Robolectric's recorded list. A RadioServer on port 8000 answers
 * the HTTP requests, and stop tears down every service and the server after each test.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.melnetra.radio1077estrie.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The download cache through its own intents and binder. The services it starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and the cache service itself) are run as the system runs them:
 * one instance per class, each start intent through onStartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key used here, such as FROM_URI, FILE, FILENAME and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.melnetra.radio1077estrie.extra.";
    private static final String TRACK = "http://localhost:8000/Audio119407/track.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances keyed by class name, so repeated starts of one class reach the same
     * object, one instance per class as the system keeps them.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Increased before each delivery, so every onStartCommand call gets a fresh start id.
     */
    private int startId;
    private AudioCacheService cache;
    private RadioServer radio;

    @Before
    public void bind() {
        Intent bind = new Intent("com.melnetra.radio1077estrie.AudioCache.action.START", null, app, AudioCacheService.class);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, bind).create().get();
        running.put(AudioCacheService.class.getName(), service);
        // cache is the instance read back from the binder's serviceReference; the tests call it
        // directly alongside sending intents.
        cache = (AudioCacheService) ((ServiceBinder) service.onBind(bind)).serviceReference.get();
    }

    @After
    public void stop() {
        // Destroys every service used in the test, including the ones start created lazily.
        for (Service service : running.values()) {
            service.onDestroy();
        }
        // radio stays null in tests that never start the server.
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void downloadIntentCachesTheTrack() throws Exception {
        radio = RadioServer.start(8000);
        send("DOWNLOAD", TRACK);
        // Nothing runs until await delivers the queued DOWNLOAD start and any starts that follow
        // from it.
        await(() -> cache.isCached(TRACK));

        assertEquals(CacheStatus.DOWNLOADED, cache.getItemStatus(TRACK));
        File file = new File(cache.getItemPath(TRACK));
        // The cached bytes are compared with a fresh fetch of the same URL, not with a fixed byte
        // array.
        try (InputStream served = new URL(TRACK).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        // Once the item counts as cached, its .part file must be gone.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        radio = RadioServer.start(8000);
        String live = "http://localhost:8000/Audio119407/live";
        send("DOWNLOAD", live);
        // Waiting for DOWNLOADING first makes the cancel reach a transfer already in progress.
        await(() -> cache.getItemStatus(live) == CacheStatus.DOWNLOADING);

        cache.cancelDownload(live);
        await(() -> cache.getItemStatus(live) == CacheStatus.CANCELLED);
        assertFalse(cache.isCached(live));
        // Neither the final file nor the partial .part file may remain after a cancel.
        assertFalse(new File(cache.getItemPath(live)).exists());
        assertFalse(new File(cache.getItemPath(live) + ".part").exists());
    }

    @Test
    public void errorAnswersAndWebPagesAreNotCached() throws Exception {
        radio = RadioServer.start(8000);
        // A missing track and an HTML page must both end in ERROR rather than being stored.
        for (String uri : new String[] {"http://localhost:8000/Audio119407/missing.mp3", "http://localhost:8000/7.html"}) {
            send("DOWNLOAD", uri);
            await(() -> cache.getItemStatus(uri) == CacheStatus.ERROR);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
            // Recorded broadcasts accumulate across loop passes, and last picks the most recent,
            // so each pass checks the error for its own uri.
            Intent error = last("com.melnetra.radio1077estrie.AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
        }
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        // A file is written at the item's temp path and marked cached by hand, so this test needs
        // no server or download.
        File file = new File(cache.getItemTempPath(TRACK));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setItemPath(TRACK, file.getPath());
        cache.setItemFlag(TRACK, true);

        send("DELETE", TRACK);
        await(() -> !cache.isCached(TRACK));
        assertFalse(file.exists());
        // After a delete the item is still known, back in READY.
        assertEquals(CacheStatus.READY, cache.getItemStatus(TRACK));

        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setItemFlag(TRACK, true);
        // Clearing the recorded broadcasts lets the DELETED check below see only this second
        // delete.
        shadowOf(app).clearBroadcastIntents();
        send("DELETE", TRACK);
        // The second delete is delivered directly, and the cache service is destroyed before await
        // runs. The DELETED broadcast and the missing file then show that the delete still
        // finishes.
        start(shadowOf(app).getNextStartedService());
        cache.onDestroy();
        await(() -> last("com.melnetra.radio1077estrie.AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void switchingScreensSavesTheCacheFileAndLoadsItAgain() {
        // Each LOADED broadcast names its file, so loads can count how often each file was loaded.
        cache.requestCacheFile("Audio119407_cache.dat");
        await(() -> loads("Audio119407_cache.dat") == 1);
        cache.setItemPath(TRACK, "/cache/track.mp3");
        cache.setItemFlag(TRACK, true);
        cache.setItemStatus(TRACK, CacheStatus.DOWNLOADING);

        // Switching files must write the first table to its own file, and must leave the newly
        // loaded table without the track.
        cache.requestCacheFile("Audio119442_cache.dat");
        await(() -> loads("Audio119442_cache.dat") == 1);
        assertTrue(app.getFileStreamPath("Audio119407_cache.dat").exists());
        assertFalse(cache.hasItem(TRACK));

        cache.requestCacheFile("Audio119407_cache.dat");
        await(() -> loads("Audio119407_cache.dat") == 2);
        // Reloading the first file brings back the downloaded flag and the path set before the
        // switch.
        CacheItem item = cache.getItem(TRACK);
        assertTrue(item.downloaded);
        assertEquals(CacheStatus.QUEUED, item.status);   // no transfer survives a reload
        assertEquals("/cache/track.mp3", cache.getItemPath(TRACK));
    }

    /**
     * Queues an explicit start intent whose action ends in the given suffix and which carries
     * FROM_URI; it is handled only when await or start delivers it.
     */
    private void send(String action, String uri) {
        app.startService(new Intent("com.melnetra.radio1077estrie.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Counts rather than detects, because one test loads the same file twice and waits for the
     * second LOADED.
     */
    private int loads(String filename) {
        int count = 0;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.melnetra.radio1077estrie.AudioCache.broadcast.LOADED".equals(broadcast.getAction())
                    && filename.equals(broadcast.getStringExtra(EXTRA + "FILENAME"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps the final match while scanning, so the newest broadcast wins; returns null when no
     * broadcast has that action.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(broadcast.getAction())) {
                found = broadcast;
            }
        }
        return found;
    }

    /** Delivers every service start the app made and runs the main thread until done holds. */
    private void await(BooleanSupplier done) {
        // Polls for at most ten seconds of wall time; the 10 ms sleep between rounds gives work
        // running off the main thread time to progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every start queued so far, including starts that services made during earlier
            // rounds.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Creates the named service on its first start and reuses it after that, then hands the intent
     * to onStartCommand with the next start id.
     */
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }
}
