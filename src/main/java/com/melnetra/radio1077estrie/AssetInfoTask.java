/*
 * Reads a bundled audio asset's tags with MediaMetadataRetriever on a background thread and
 * delivers the TrackInfo to the listener on the main thread.
 */
package com.melnetra.radio1077estrie;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset: execute(getAssets().openFd(path)). Closes the descriptor. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; execute needs at least one or this throws.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // On a runtime failure the listener gets four empty strings, not null.
            return new TrackInfo("", "", "", "");
        } finally {
            // Both the retriever and the descriptor are freed on every path, so the caller must
            // not close or reuse the descriptor.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
