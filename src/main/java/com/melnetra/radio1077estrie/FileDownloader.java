/*
 * Fetches a URL into a local file on the service's worker thread and reports progress through
 * broadcasts limited to this app's package. onHandleIntent checks the extras, then either skips
 * the transfer or starts it, and it performs the final rename. transfer streams the body after
 * connect has followed redirects by hand and checked each hop's scheme. The main thread and the
 * worker share only currentUri and cancelRequested. onStartCommand raises the flag when a cancel
 * names the uri being fetched, and the copy loop polls it between chunks.
 */
package com.melnetra.radio1077estrie;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file per request, in the order the requests came. Each request ends with exactly
 * one DOWNLOADED, CANCELLED or ERROR broadcast; DOWNLOADING is sent when the transfer starts. The
 * data goes to "TO_PATH.part" and is renamed to TO_PATH only when complete.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.melnetra.radio1077estrie.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.melnetra.radio1077estrie.FileDownloader.broadcast.";
    /**
     * Extra keys are this prefix plus a name, such as EXTRA + "FROM_URI" or EXTRA + "TO_PATH".
     */
    private static final String EXTRA = "com.melnetra.radio1077estrie.extra.";
    private static final int MAX_REDIRECTS = 5;

    /**
     * The uri being fetched, or null between downloads, so a cancel that arrives when nothing runs
     * changes nothing.
     */
    private volatile String currentUri;
    /**
     * Written by the main thread and polled by the worker; volatile so the copy loop sees it
     * without locking.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel must not wait behind the download it cancels, so it is taken here, on the main thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null && uri.equals(currentUri)) {
                cancelRequested = true;
            }
        }
        // The cancel intent is still queued, and onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so a new download starts only after the previous one has
     * sent its final broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // An empty or missing uri or path fails at once with ERROR, before any DOWNLOADING
        // broadcast; the uri extra may then be null.
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "ERROR_MESSAGE", "No uri or path to download"));
            return;
        }
        currentUri = uri;
        // Cleared for each download so a cancel meant for an earlier request with the same uri
        // cannot stop this one.
        cancelRequested = false;
        File target = new File(path);
        File part = new File(path + ".part");
        try {
            // File.length() is 0 for a missing file, so an existing non-empty target without
            // OVERWRITE goes straight to DOWNLOADED with no network access.
            if (overwrite || target.length() == 0) {
                send(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", path));
                // transfer returns false only on cancel; every other failure throws and is
                // reported by the catch below.
                if (!transfer(uri, accept == null ? "*/*" : accept, unacceptable, part)) {
                    part.delete();
                    send(new Intent(BROADCAST + "CANCELLED").putExtra(EXTRA + "FROM_URI", uri));
                    return;
                }
                // Any old target is removed first; if that or the rename fails, the catch deletes
                // the part file and sends ERROR.
                if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                    throw new IOException("Unable to move the download to " + path);
                }
            }
            send(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUTOPLAY", autoplay));
        } catch (IOException | RuntimeException e) {
            part.delete();
            send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "FROM_URI", uri)
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Cleared on every exit so cancels for this uri are ignored once it has finished.
            currentUri = null;
        }
    }

    /** Streams the uri into part; returns false when cancelled. */
    private boolean transfer(String uri, String accept, ArrayList<String> unacceptable, File part) throws IOException {
        HttpURLConnection connection = connect(new URL(uri), accept);
        try {
            int code = connection.getResponseCode();
            // Any non-2xx answer fails, including a redirect left over once connect reaches its
            // limit.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            // The media type is lowercased and stripped of parameters, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg"; a missing header gives "".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptable != null) {
                for (String bad : unacceptable) {
                    if (type.equals(bad) || (bad.endsWith("/*") && type.startsWith(bad.substring(0, bad.length() - 1)))) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, which turns off the
            // completeness check below.
            long length = connection.getContentLength();
            long count = 0;
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int read;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more 16 KiB chunk.
                while (!cancelRequested && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                }
            } finally {
                out.close();
                in.close();
            }
            // Tested before the length check so a cancelled partial file is reported as CANCELLED,
            // not as an incomplete download.
            if (cancelRequested) {
                return false;
            }
            // For example, a declared 1000 bytes with 600 received throws, and the caller deletes
            // the part file.
            if (length >= 0 && count != length) {
                throw new IOException("Incomplete download: " + count + " of " + length + " bytes");
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /** Opens the url, following up to MAX_REDIRECTS redirects by hand, since HttpURLConnection does not cross http and https. */
    private static HttpURLConnection connect(URL url, String accept) throws IOException {
        // redirects counts the hops followed; at redirects == 5 a further 3xx is returned as is,
        // and transfer rejects it as non-2xx.
        for (int redirects = 0; ; redirects++) {
            // Checked on every hop, so a Location pointing to another scheme is refused rather
            // than opened.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                throw new IOException("Unsupported scheme " + url.getProtocol());
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 304, or a 3xx without Location, is a final answer and not a redirect.
            if (code / 100 != 3 || code == HttpURLConnection.HTTP_NOT_MODIFIED || location == null || redirects == MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    /**
     * setPackage keeps the broadcast inside this app, and receivers' filters must list the default
     * category to match it.
     */
    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}
