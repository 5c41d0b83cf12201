/*
 * Drives the app's lookup tasks against a local RadioServer on port 8000 and checks what they
 * report through the ordered list of recorded callbacks. Each test builds a task whose listeners
 * append to calls, runs it, and then await() pumps the main looper until a final "metadata" or
 * "tags" entry appears. record() fails any callback that is delivered off the main thread. The
 * metadata and tags fields keep the last result for the assertions. stopRadio() closes the client
 * connections that listen() opened and then stops the server, so the next test can bind port 8000
 * again.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info lookups as a screen starts them: statistics of the radio stand-in's streams and
 * the tags of files. Callbacks are recorded as "status:code", "metadata", "tags" and must all come
 * on the main thread. MediaMetadataRetriever is Robolectric's shadow here: it is given the tags a
 * real reader finds in the files (the stand-in's track.mp3 carries them as ID3v2.3 and ID3v1 tags;
 * chime.wav has only its fmt and data chunks).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Live stream of station 119407 on the local server; every open GET of it counts as one
     * listener there until its connection closes.
     */
    private static final String LIVE = "http://localhost:8000/Audio119407/live";

    /**
     * Callbacks in arrival order; lookUp() clears the list and the tests compare it as one string,
     * so an extra or reordered callback fails.
     */
    private final List<String> calls = new ArrayList<>();
    private StreamMetadata metadata;
    private TrackInfo tags;
    private RadioServer radio;
    /**
     * Kept open on purpose so the server keeps counting them as listeners; they are closed only in
     * stopRadio().
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();

    @After
    public void stopRadio() {
        for (HttpURLConnection connection : listeners) {
            connection.disconnect();
        }
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void statisticsOfALiveStationFollowItsOpenStreams() throws Exception {
        radio = RadioServer.start(8000);
        lookUp(LIVE);
        assertEquals("[status:0, status:1, status:2, status:4, metadata]", calls.toString());
        assertEquals(0, metadata.currentListeners);
        // Status 1 comes from the server's running flag, 100 from MAX_LISTENERS and 128 from
        // BITRATE.
        assertEquals(1, metadata.status);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("", metadata.getSongTitle());

        // Both streams come from the loopback address, so current and peak are 2 but unique is 1,
        // and the song title is that of the stream opened last, station 119442.
        listen(LIVE);
        listen("http://localhost:8000/Audio119442/live");
        lookUp(LIVE);
        assertEquals(2, metadata.currentListeners);
        assertEquals(2, metadata.peakListeners);
        assertEquals(1, metadata.uniqueListeners);
        assertEquals("Station 119442", metadata.getSongTitle());
    }

    @Test
    public void aServerWithoutStatisticsGivesMinus3AndADownServerMinus1() throws Exception {
        // With statistics false, /7.html answers with an endless live stream instead of the page;
        // the lookup is expected to report -3 and a null result.
        radio = RadioServer.start(8000, false);
        lookUp(LIVE);
        assertEquals("[status:0, status:1, status:-3, metadata]", calls.toString());
        assertNull(metadata);

        // Nothing listens on the port any more, so the connection fails at once; radio is set to
        // null so stopRadio() does not stop the server a second time.
        radio.stop();
        radio = null;
        calls.clear();
        lookUp(LIVE);
        assertEquals("[status:0, status:-1, metadata]", calls.toString());
        assertNull(metadata);
    }

    @Test
    public void tagsOfAnAssetFile() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio119407/chime.wav");
        new AssetInfoTask(this::onTrackInfo).execute(afd);
        await();
        assertEquals("[tags]", calls.toString());
        assertEquals("|||", tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year);
        // The task is expected to close the asset's descriptor after reading it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void tagsOfARemoteFile() throws Exception {
        radio = RadioServer.start(8000);
        String url = "http://localhost:8000/Audio119407/track.mp3";
        // The shadow retriever gives these tags only for this data source, which is keyed by the
        // same URL string the task is given.
        DataSource mp3 = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track 119407");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio stand-in");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station 119407");
        ShadowMediaMetadataRetriever.addMetadata(mp3, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new RemoteTrackInfoTask(this::onTrackInfo).execute(url);
        await();
        assertEquals("[tags]", calls.toString());
        assertEquals("Track 119407|Radio stand-in|Station 119407|2026",
                tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year);
    }

    @Test
    public void aCancelledTaskCallsNoListener() throws Exception {
        radio = RadioServer.start(8000);
        Downloader task = downloader(LIVE);
        task.execute(LIVE);
        // Blocks for up to 20 s until the background work finishes, without running the main
        // looper in the meantime.
        task.get(20, TimeUnit.SECONDS);
        // its statuses and result now wait on the main thread, as when a dialog is cancelled late
        task.cancel(true);
        // Idling delivers the queued posts, and the listener must drop every one because the task
        // was cancelled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.toString(), calls.isEmpty());
    }

    private void lookUp(String uri) throws InterruptedException {
        calls.clear();
        downloader(uri).execute(uri);
        await();
    }

    private Downloader downloader(String uri) {
        return new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onMetadata(StreamMetadata result) {
                record("metadata");
                metadata = result;
                // The comparison is by reference: the listener must not be handed the very object
                // that empty() returns.
                assertTrue(result != StreamMetadata.empty());
            }

            @Override
            public void onStatus(String streamUri, int code) {
                record("status:" + code);
                // assertSame requires the exact String object the task was executed with, not an
                // equal copy.
                assertSame(uri, streamUri);
            }
        });
    }

    private void onTrackInfo(TrackInfo info) {
        record("tags");
        tags = info;
    }

    private void record(String call) {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        calls.add(call);
    }

    /** Runs the main looper until the last callback ("metadata" or "tags") has come. */
    private void await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Statuses may come before the final callback, so the loop keeps going while the list is
        // empty or ends with a status. The deadline turns a missing result into a failure that
        // shows the calls so far.
        while (calls.isEmpty() || calls.get(calls.size() - 1).startsWith("status")) {
            assertTrue("no result in time: " + calls, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a stream as a listening client does and keeps it open until the test ends. */
    private void listen(String stream) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(stream).openConnection();
        listeners.add(connection);
        InputStream audio = connection.getInputStream();
        // getInputStream returns only after the response headers, which the server sends after it
        // has counted the listener; the read confirms that audio is flowing.
        assertTrue(audio.read(new byte[4]) > 0);
    }
}
