/*
 * Handles each save request on the IntentService worker thread. It writes the map to FILENAME.tmp,
 * syncs it to storage and renames it over FILENAME, so an interrupted write leaves the previous
 * file whole. The temporary file is deleted whenever the save fails. A broadcast is always sent,
 * even when no write was attempted.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a cache map to the app-private file FILENAME, through "FILENAME.tmp" and a rename, and
 * answers SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String TAG = "AudioCacheSaver";
    private static final String EXTRA = "com.melnetra.radio1077estrie.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        boolean saved = false;
        // A missing name or map skips writing; saved stays false and the answer is ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            String temp = filename + ".tmp";
            try {
                FileOutputStream file = openFileOutput(temp, MODE_PRIVATE);
                try {
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file));
                    cache.writeTo(out);
                    // flush moves the bytes still held in the BufferedOutputStream into the file;
                    // without it, sync would not cover them.
                    out.flush();
                    // Syncing before the rename ensures the new file is complete on storage before
                    // it takes the place of the old one.
                    file.getFD().sync();
                } finally {
                    file.close();
                }
                // renameTo reports failure by returning false instead of throwing, so saved
                // records it.
                saved = getFileStreamPath(temp).renameTo(getFileStreamPath(filename));
            } catch (IOException e) {
                Log.w(TAG, "Unable to save " + filename, e);
            }
            if (!saved) {
                deleteFile(temp);
            }
        }
        Intent broadcast = new Intent("com.melnetra.radio1077estrie.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        // FILENAME is sent back with both answers; the map is not.
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
