/*
 * Handles each load request on the IntentService's worker thread. It reads the whole file into
 * memory before parsing, so a failed read can be told apart from a file that is not a cache file.
 * The answer is a broadcast limited to this package whose action ends in LOADED or ERROR. Both
 * answers echo FILENAME, so a receiver can match the answer to its request, and only LOADED
 * carries the map.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and answers LOADED with the map, or ERROR when the file
 * cannot be read. A missing file (first run) or one that is not a cache file loads as an empty map,
 * so that the service adopts the file name and saves to it later.
 */
public class AudioCacheLoader extends IntentService {

    private static final String TAG = "AudioCacheLoader";
    private static final String EXTRA = "com.melnetra.radio1077estrie.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = null;
        // A null or empty name skips reading and leaves cache null, so the answer is ERROR.
        if (filename != null && filename.length() > 0) {
            try {
                byte[] data = read(filename);
                try {
                    // A bad header, or data too short to hold the entries, throws an IOException
                    // here, and the file is treated as no cache file.
                    cache = AudioCacheMap.readFrom(new DataInputStream(new ByteArrayInputStream(data)));
                } catch (IOException e) {
                    Log.w(TAG, filename + " is no cache file; starting an empty cache", e);
                    cache = new AudioCacheMap();
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the general IOException one because
                // FileNotFoundException is a subclass of it; a missing file is the normal first
                // start.
                cache = new AudioCacheMap();
            } catch (IOException e) {
                // cache stays null here, so the broadcast reports ERROR without a map.
                Log.w(TAG, "Unable to read " + filename, e);
            }
        }
        Intent broadcast = new Intent("com.melnetra.radio1077estrie.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage delivers the broadcast only to this app's receivers.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        if (cache != null) {
            broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }

    private byte[] read(String filename) throws IOException {
        FileInputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The loop reads until end of stream, 8192 bytes at a time, so a file of any length is
            // read whole.
            while ((read = in.read(buffer)) != -1) {
                data.write(buffer, 0, read);
            }
            return data.toByteArray();
        } finally {
            in.close();
        }
    }
}
