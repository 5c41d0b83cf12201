/*
 * Models a track list made of an immutable item list, a cursor and an optional shuffled
 * permutation that next and previous walk through effectiveOrder. PlaylistExpander gathers tracks
 * from parallel string arrays. On a worker thread it replaces .pls or .m3u stream entries with the
 * first stream each one names, and build then wraps the tracks. PlaylistLoader writes a playlist
 * with its cursor and modes to a JSON file in private storage and reads it back, tracking progress
 * in a state that another thread may set to CANCELLED. The cursor and order fields are volatile
 * and are replaced whole rather than changed in place.
 */
package com.melnetra.radio1077estrie;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor and play order. The items never change after
 * construction; the cursor, modes and play order may change on the main thread while worker
 * threads read the list.
 */
public class Playlist {
    /**
     * One generator is shared by every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * Modes are read by worker threads while the main thread changes them, hence volatile.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The identity used by isSameAs; it may be null, and then no playlist matches.
     */
    public final String id;
    public final String folder;
    public String title;
    public String description;
    public String imageUrl;
    public String artist;
    public String album;

    /**
     * Fixed at construction; PlaylistLoader.save reads it directly.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; otherwise it is always a valid index, since only setCurrentIndex,
     * next and previous assign it.
     */
    private volatile int currentIndex = -1;
    /**
     * A permutation of 0..size-1, or null until the first shuffle; it is used only while
     * shuffleMode is SHUFFLE and its length still matches size.
     */
    private volatile int[] playOrder;
    /**
     * Time of the last expansion, or the value read from a saved file; it is saved back as
     * "timestamp".
     */
    private long timestamp;

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AddReason { MANUAL }

    public enum ExpandMode { AUTOMATIC }

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Copied before wrapping, so later changes to the caller's list never reach this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // folder is the id up to its last slash: "radio/live" gives "radio" and "/live" gives "",
        // while an id with no slash or a null id gives null.
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.folder = slash < 0 ? null : id.substring(0, slash);
    }

    /** True when an entry must be expanded over the network (a stream given as a .pls or .m3u playlist). */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than files leaves the later entries with an empty token for
            // parse.
            String token = i < types.length ? types[i] : "";
            if (AudioItem.TrackType.parse(token, files[i]).isStream() && isPlaylistUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** True for a URL whose path ends in .pls or .m3u. */
    static boolean isPlaylistUrl(String file) {
        // Only strings containing a scheme separator count, so a bare file name is never treated
        // as a playlist.
        if (file == null || !file.contains("://")) {
            return false;
        }
        String path = file.toLowerCase(java.util.Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /**
     * Called before the playlists are compared; the comparisons keep no state, so there is
     * nothing to reset.
     */
    static void reset() {
    }

    int size() {
        return items.size();
    }

    /** The item, or null for any invalid index. */
    AudioItem getItem(int index) {
        // Negative and too-large indices both give null, so -1 from an unset cursor returns null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // Identity is tried before isSameAs, and the first match wins if several items
                // qualify.
                if (items.get(i) == item || items.get(i).isSameAs(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // Exact string match; the first equal uri wins.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Same logical list: a separately loaded or expanded copy counts. */
    boolean isSameAs(Playlist other) {
        // Only ids are compared, so a null id never matches, not even the same instance.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isIdenticalTo(Playlist other) {
        return other == this;
    }

    /** Same instance, or the same size and the same play order. */
    boolean isSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Orders are compared position by position: two sequential lists of equal size always
        // match, and a shuffled one matches only if its permutation is the identity.
        int[] order = effectiveOrder();
        int[] otherOrder = other.effectiveOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] != otherOrder[i]) {
                return false;
            }
        }
        return true;
    }

    /** A valid index or -1 becomes current; anything else is ignored. */
    void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** Moves to the next track in play order; wraps only when repeating all tracks. */
    boolean next(AddReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int[] order = orderForMoving();
        // position is -1 when there is no current track, which starts at the first entry of the
        // order.
        int position = positionOf(order, currentIndex);
        if (position < 0) {
            currentIndex = order[0];
        } else if (position + 1 < n) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; wraps only when repeating all tracks. */
    void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        int[] order = orderForMoving();
        int position = positionOf(order, currentIndex);
        // Without a current track, previous also goes to the first entry of the order, not the
        // last.
        if (position < 0) {
            currentIndex = order[0];
        } else if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // At the first entry, without ALL_TRACKS, the cursor stays where it is.
            currentIndex = order[n - 1];
        }
    }

    /** A new random play order that starts with the current track. */
    void shuffle() {
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each slot i takes a random pick from slots 0..i, working down from the
        // end.
        for (int i = n - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track is swapped to the front, so [1, 2, 0] with current 0 becomes [0, 2,
        // 1]; with no current track (-1) the shuffle is kept as is.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            order[position] = order[0];
            order[0] = currentIndex;
        }
        // The finished array is published in one volatile write, so readers never see a half-built
        // order.
        playOrder = order;
    }

    private int[] orderForMoving() {
        // Shuffling waits until the first move in SHUFFLE mode; switching back to SEQUENTIAL
        // leaves playOrder in place, but effectiveOrder ignores it.
        if (shuffleMode == ShuffleMode.SHUFFLE && playOrder == null) {
            shuffle();
        }
        return effectiveOrder();
    }

    private int[] effectiveOrder() {
        // Read once into a local so a concurrent shuffle cannot swap arrays between the check and
        // the return.
        int[] order = playOrder;
        if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
            return order;
        }
        // Otherwise a fresh identity order is built on each call, for example [0, 1, 2] for three
        // items.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the screen's four string arrays (activity side), or expands them over
     * the network (manager side, on a worker thread).
     */
    public static class PlaylistExpander {
        /**
         * Applied to both connect and read on every hop.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * A body over 1 MiB makes read return null, which drops that entry.
         */
        private static final int MAX_BODY_BYTES = 1024 * 1024;
        private static final int MAX_REDIRECTS = 5;

        /**
         * Becomes the built playlist's id, and so determines its folder.
         */
        public String path;
        public Playlist.ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public Playlist.RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String imageUrl;
        public String artist;
        public String album;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Written by cancel from another thread; checked between entries and between read chunks.
         */
        private volatile boolean cancelled;
        /**
         * started is never cleared, so isPending stays false after the first expand; running is
         * true only while expand executes.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * The connection firstStream is reading, exposed so cancel can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;
        private Playlist expanded;

        public PlaylistExpander(Context context) {
            // Starts with a null id and title; set path before build to give the playlist an id.
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds one track per entry of the four parallel arrays, without expanding any. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // files sets the count, and missing or null titles, descriptions and types become ""
            // through entry.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.parse(entry(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the entries, fetching each .pls or .m3u stream playlist and taking its first stream;
         * an entry that gives no stream is dropped. Blocks; run it on a worker thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                // A cancel stops the loop; tracks added so far stay in the list, but no playlist
                // is built.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String file = files[i];
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry(trackTypes, i), file);
                    String entryTitle = entry(titles, i);
                    if (type.isStream() && isPlaylistUrl(file)) {
                        String[] stream = firstStream(file);
                        if (stream == null) {
                            // An entry whose playlist yields no stream is skipped, so later tracks
                            // shift down one index.
                            continue;
                        }
                        file = stream[0];
                        // The playlist's own title is used only when the resource title is empty.
                        if (entryTitle.isEmpty() && stream[1] != null) {
                            entryTitle = stream[1];
                        }
                    }
                    tracks.add(new AudioItem(file, entryTitle, entry(descriptions, i), type));
                }
                // When cancelled or empty, expanded keeps its previous value, which is null on a
                // first run.
                if (!cancelled && !tracks.isEmpty()) {
                    expanded = build();
                    expanded.timestamp = System.currentTimeMillis();
                }
            } finally {
                // Cleared in finally so running ends even if an entry throws.
                running = false;
            }
            return this;
        }

        /** The result of the last expand(); null if it was cancelled or gave no track. */
        public Playlist getPlaylist() {
            return cancelled ? null : expanded;
        }

        /** A playlist of the tracks held now; with none, the skeleton that EXPAND fills. */
        public Playlist build() {
            // Each call wraps a copy of the current tracks, so tracks added later do not change a
            // playlist already built.
            Playlist playlist = new Playlist(path, title, tracks);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.album = album;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            // Read once, because firstStream may null the field between the check and the
            // disconnect.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        private static String entry(String[] values, int index) {
            // Out-of-range and null entries read as "".
            return index < values.length && values[index] != null ? values[index] : "";
        }

        /** The first stream URL of a .pls or .m3u playlist and its title, or null. */
        private String[] firstStream(String playlistUrl) {
            String body;
            URL url;
            try {
                url = new URL(playlistUrl);
                // Counts the hops followed; the post-increment below allows five, and a sixth 3xx
                // falls through to the non-200 check and gives null.
                int redirects = 0;
                while (true) {
                    HttpURLConnection open = (HttpURLConnection) url.openConnection();
                    // Published before the request so cancel can reach it while the request
                    // blocks.
                    connection = open;
                    open.setConnectTimeout(TIMEOUT_MILLIS);
                    open.setReadTimeout(TIMEOUT_MILLIS);
                    open.setInstanceFollowRedirects(false);
                    int code = open.getResponseCode();
                    if (code >= 300 && code < 400 && open.getHeaderField("Location") != null
                            && redirects++ < MAX_REDIRECTS) {
                        url = new URL(url, open.getHeaderField("Location"));
                        open.disconnect();
                        continue;
                    }
                    // Only 200 is accepted; 204 or 206, for example, give null.
                    if (code != HttpURLConnection.HTTP_OK) {
                        open.disconnect();
                        return null;
                    }
                    // The stream is closed first, then the connection is disconnected whatever
                    // read did.
                    try (InputStream in = open.getInputStream()) {
                        body = read(in);
                    } finally {
                        open.disconnect();
                    }
                    break;
                }
            } catch (IOException e) {
                return null;
            } finally {
                // Cleared on every exit, including the early returns, so cancel never touches a
                // finished connection.
                connection = null;
            }
            // read returns null when cancelled or when the body is over the size limit.
            if (body == null) {
                return null;
            }
            String stream = null;
            String streamTitle = null;
            // The format follows the final URL after redirects: a .pls path is read as PLS, and
            // anything else as M3U.
            if (url.getPath().toLowerCase(java.util.Locale.ROOT).endsWith(".pls")) {
                int lowest = Integer.MAX_VALUE;
                for (String line : body.split("\r?\n")) {
                    int equals = line.indexOf('=');
                    String key = equals < 0 ? "" : line.substring(0, equals).trim().toLowerCase(java.util.Locale.ROOT);
                    // Keys are matched case-insensitively and the lowest number wins: "File2=a"
                    // followed by "File1=b" gives b, with lowest 1.
                    if (key.matches("file\\d+") && Integer.parseInt(key.substring(4)) < lowest) {
                        lowest = Integer.parseInt(key.substring(4));
                        stream = line.substring(equals + 1).trim();
                    }
                }
                // The title comes from the TitleN line with that same number; if several match,
                // the last one wins.
                for (String line : body.split("\r?\n")) {
                    if (line.trim().toLowerCase(java.util.Locale.ROOT).startsWith("title" + lowest + "=")) {
                        streamTitle = line.substring(line.indexOf('=') + 1).trim();
                    }
                }
            } else {
                String extinf = null;
                // The first non-blank line that does not start with # is the stream. Its title is
                // the text after the comma of the last #EXTINF before it, so "#EXTINF:-1,Live"
                // gives "Live".
                for (String line : body.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') >= 0) {
                        extinf = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        stream = line;
                        streamTitle = extinf;
                        break;
                    }
                }
            }
            if (stream == null || stream.isEmpty()) {
                return null;
            }
            try {
                return new String[] { new URL(url, stream).toString(), streamTitle };
            } catch (IOException e) {
                return null;
            }
        }

        private String read(InputStream in) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
                // Checked after each write, so up to one buffer past the limit may be held before
                // giving up.
                if (body.size() > MAX_BODY_BYTES) {
                    return null;
                }
            }
            // A cancel during reading discards the body; otherwise it is decoded as UTF-8.
            return cancelled ? null : body.toString("UTF-8");
        }
    }

    /** Loads or saves one playlist as a JSON file in the app's private storage. */
    public static class PlaylistLoader {
        /**
         * Written to every file and required on load; any other value makes load fail.
         */
        private static final int FORMAT = 1;

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Another thread may set CANCELLED while load or save runs; after that they leave it in
         * place rather than moving to DONE or FAILED.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * Copied from the file on a successful load.
         */
        public volatile long timestamp;

        /**
         * The playlist that save writes; with the no-argument constructor it is null, and save
         * ends in FAILED.
         */
        private final Playlist playlist;
        private Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a bad one IOException. */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            String json;
            // Reads from the app's private files; FileNotFoundException is an IOException, so it
            // too sets FAILED before being rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is polled once per 8 KiB chunk; a cancelled load returns with
                // nothing stored in loaded.
                while (state != FileState.CANCELLED && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (state == FileState.CANCELLED) {
                    return;
                }
                json = bytes.toString("UTF-8");
            } catch (IOException e) {
                fail();
                throw e;
            }
            try {
                JSONObject file = new JSONObject(json);
                // getInt throws when format is missing or not numeric, which also counts as
                // malformed.
                if (file.getInt("format") != FORMAT) {
                    throw new JSONException("Unknown playlist format " + file.get("format"));
                }
                JSONArray array = file.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    String uri = string(entry, "uri");
                    // Entries with a missing or null uri are dropped.
                    if (uri == null) {
                        continue;
                    }
                    AudioItem item = new AudioItem(uri, string(entry, "title"), string(entry, "description"),
                            AudioItem.TrackType.parse(string(entry, "type"), uri));
                    item.artist = string(entry, "artist");
                    item.album = string(entry, "album");
                    item.year = string(entry, "year");
                    items.add(item);
                }
                // id is required, since getString throws when it is absent, while title may be
                // null.
                Playlist result = new Playlist(file.getString("id"), string(file, "title"), items);
                result.description = string(file, "description");
                result.imageUrl = string(file, "imageUrl");
                result.artist = string(file, "artist");
                result.album = string(file, "album");
                // Unknown or missing mode names fall back to OFF and SEQUENTIAL.
                result.repeatMode = enumValue(RepeatMode.class, string(file, "repeatMode"), RepeatMode.OFF);
                result.shuffleMode = enumValue(ShuffleMode.class, string(file, "shuffleMode"), ShuffleMode.SEQUENTIAL);
                // setCurrentIndex ignores an index outside the loaded list, leaving the cursor at
                // -1.
                result.setCurrentIndex(file.optInt("currentIndex", -1));
                result.timestamp = file.optLong("timestamp", 0);
                loaded = result;
                timestamp = result.timestamp;
            } catch (JSONException e) {
                fail();
                throw new IOException("Malformed playlist file " + filename, e);
            }
            // A cancel that came during parsing keeps CANCELLED, so getPlaylist returns null.
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        /** The playlist that load() read; null unless it ended DONE. */
        public Playlist getPlaylist(Context context) {
            return state == FileState.DONE ? loaded : null;
        }

        /** Writes the playlist to a temporary file, then renames it over the named one. */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONObject file = new JSONObject();
                file.put("format", FORMAT);
                file.put("timestamp", playlist.timestamp);
                file.put("id", playlist.id);
                file.put("title", playlist.title);
                // org.json's put with a null value stores no key, and string() reads an absent key
                // back as null.
                file.put("description", playlist.description);
                file.put("imageUrl", playlist.imageUrl);
                file.put("artist", playlist.artist);
                file.put("album", playlist.album);
                // Being nested in Playlist, the loader reads private fields such as currentIndex
                // directly.
                file.put("currentIndex", playlist.currentIndex);
                file.put("repeatMode", playlist.repeatMode == null ? null : playlist.repeatMode.name());
                file.put("shuffleMode", playlist.shuffleMode == null ? null : playlist.shuffleMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("type", item.type == null ? null : item.type.name());
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    items.put(entry);
                }
                file.put("items", items);
                // Writing to a side file and then renaming means a failed write leaves the
                // previous save untouched.
                String temporary = filename + ".tmp";
                try (OutputStream out = context.openFileOutput(temporary, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                // If the rename fails, the temporary file stays and the call fails.
                if (!new File(context.getFilesDir(), temporary).renameTo(new File(context.getFilesDir(), filename))) {
                    throw new IOException("Cannot rename " + temporary + " to " + filename);
                }
            } catch (JSONException | IOException | RuntimeException e) {
                fail();
                // JSON and runtime errors are wrapped so callers handle only IOException, with the
                // cause kept.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        private void fail() {
            if (state != FileState.CANCELLED) {
                state = FileState.FAILED;
            }
        }

        private static String string(JSONObject object, String name) {
            // isNull is true for a missing key or a JSON null, so neither becomes the text "null".
            return object.isNull(name) ? null : object.optString(name, null);
        }

        private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
            try {
                // Names must match constant names exactly, so "off" falls back; save writes the
                // enum's name(), which matches.
                return name == null ? fallback : Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
