/*
 * Holds one CacheItem per uri, in insertion order. Writes create missing entries, and reads of
 * unknown uris return defaults: status NONE, an empty path or CacheItem.empty(). The map is
 * written in two forms with the same field order: a Parcel to cross to the cache services, and a
 * binary stream for the file. Download file names are derived from the uri by hashing, whether or
 * not an entry exists.
 */
package com.melnetra.radio1077estrie;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's cache table, keyed by uri. It travels to AudioCacheSaver and back from AudioCacheLoader
 * as a Parcelable. Every method is synchronized, because the activities' sync tasks call it from
 * worker threads; the status callback runs after the lock is released.
 */
public class AudioCacheMap implements CacheListener, Parcelable {

    /** Compared by reference: a service holding it replaces it with a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads the fields in the exact order writeToParcel writes them. The listener is not carried,
     * so a received map has none until setListener is called.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                item.path = in.readString();
                // Unlike readFrom, this keeps a DOWNLOADING status as it is.
                item.status = statusOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.index = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Written first and checked first, so any other file is rejected before its entries are read.
     */
    private static final int MAGIC = 0x41434D31;   // "ACM1"
    /**
     * readFrom rejects a file with any other version, and writeTo always writes this one.
     */
    private static final int VERSION = 1;
    /**
     * Matches one to five letters or digits after a dot at the very end of the path: "/a/song.MP3"
     * gives "MP3", while "/a/song.flacfile" gives nothing.
     */
    private static final Pattern EXTENSION = Pattern.compile("\\.([A-Za-z0-9]{1,5})$");

    /**
     * The insertion order means the parcel and the file list entries in the order their uris were
     * first written.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not persisted or parcelled; it is told only of real status changes.
     */
    private CacheListener.Callback listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized void setListener(CacheListener.Callback listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // True only once the downloaded flag is set; a status alone does not count.
        CacheItem item = find(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return find(uri) != null;
    }

    @Override
    public synchronized void setItemIndex(String uri, int index) {
        // entry creates a missing item, so a write on an unknown uri adds it, while a null or
        // empty uri is dropped.
        CacheItem item = entry(uri);
        if (item != null) {
            item.index = index;
        }
    }

    @Override
    public void setItemIndexStatus(String uri, int index, CacheItem.CacheStatus status) {
        CacheListener.Callback callback;
        synchronized (this) {
            // The index and the status change in one locked step, so a reader never sees one of
            // them without the other.
            CacheItem item = entry(uri);
            if (item == null) {
                return;
            }
            item.index = index;
            callback = changeStatus(item, status);
        }
        if (callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        CacheListener.Callback callback;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item == null) {
                return;
            }
            callback = changeStatus(item, status);
        }
        if (callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        CacheItem item = entry(uri);
        if (item != null) {
            // A null path is stored as "" because writeTo writes every path with writeUTF, which
            // does not accept null.
            item.path = path == null ? "" : path;
        }
    }

    @Override
    public synchronized void setItemFlag(String uri, boolean flag) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.downloaded = flag;
        }
    }

    @Override
    public synchronized CacheItem.CacheStatus getItemStatus(String uri) {
        CacheItem item = find(uri);
        return item == null ? CacheItem.CacheStatus.NONE : item.status;
    }

    @Override
    public synchronized String getItemPath(String uri) {
        CacheItem item = find(uri);
        return item == null ? "" : item.path;
    }

    /** Lower-case hex SHA-1 of the uri, plus the extension of the URL path when it has one. */
    @Override
    public String getItemFileName(String uri) {
        // An empty uri gives an empty name, so getItemTempPath then ends with the separator alone.
        if (uri == null || uri.length() == 0) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        try {
            // Each of the 20 digest bytes becomes two hex digits, so the name starts with 40
            // characters; a byte of -1 prints as "ff".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String path = Uri.parse(uri).getPath();
        Matcher extension = EXTENSION.matcher(path == null ? "" : path);
        if (extension.find()) {
            name.append('.').append(extension.group(1).toLowerCase());
        }
        return name.toString();
    }

    /** The download target is also the final place: the downloader writes a ".part" file beside it. */
    @Override
    public String getItemTempPath(String uri) {
        return getCachePath() + File.separator + getItemFileName(uri);
    }

    /** "AudioCache" in the app's external files folder when storage is mounted, else in its files folder. */
    @Override
    public String getCachePath() {
        Context context = AndromoApplication.getAppContext();
        // With no app context the cache path is "", so getItemTempPath returns a path that starts
        // with the separator.
        if (context == null) {
            return "";
        }
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalFilesDir(null);
        }
        // base is still null when storage is not mounted or getExternalFilesDir returned null;
        // both cases fall back to internal storage.
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "AudioCache").getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // An unknown uri gets CacheItem.empty() rather than null.
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count comes first so that createFromParcel knows how many entries to read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.index);
        }
    }

    /** The cache file: magic, version, count, then uri, path, status name, flag and index per entry. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.index);
        }
    }

    /** No transfer survives a reload, so DOWNLOADING comes back as QUEUED; an unknown status as READY. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // The header is read before anything else. A mismatch, or a stream too short to hold the
        // header, ends in an IOException, which AudioCacheLoader treats as no cache file.
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("Not a cache file");
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.status = statusOf(in.readUTF());
            if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            item.downloaded = in.readBoolean();
            item.index = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    private static CacheItem.CacheStatus statusOf(String name) {
        try {
            return CacheItem.CacheStatus.valueOf(name);
        } catch (RuntimeException e) {
            return CacheItem.CacheStatus.READY;
        }
    }

    private CacheItem find(String uri) {
        // A null uri is answered as absent instead of being looked up.
        return uri == null ? null : items.get(uri);
    }

    /** The entry of a non-empty uri, created if missing; null for a null or "" uri. */
    private CacheItem entry(String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Sets the status and returns the listener to tell, or null when nothing changed. */
    private CacheListener.Callback changeStatus(CacheItem item, CacheItem.CacheStatus status) {
        // Comparing the old and the new status means that setting the same status twice notifies
        // the listener only once.
        CacheItem.CacheStatus old = item.status;
        item.status = status;
        return old == status ? null : listener;
    }
}
