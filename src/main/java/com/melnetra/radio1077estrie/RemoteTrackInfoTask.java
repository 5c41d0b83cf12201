package com.melnetra.radio1077estrie;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/** Reads the tags of a remote file: execute(url); a file:// URI or an absolute path also works. */
class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris.length > 0 ? uris[0] : null;
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (lower.startsWith("file://")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else if (lower.startsWith("/")) {
                retriever.setDataSource(uri);
            } else {
                return new TrackInfo("", "", "", "");
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo("", "", "", "");
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
