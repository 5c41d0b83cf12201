/*
 * Stand-in for the stations' radio servers (no real station address is known): their live streams,
 * .pls playlists, remote file tracks and SHOUTcast-style 7.html statistics page. A small HTTP server
 * on localhost (JDK classes only); every figure it reports comes from its own state.
 *
 * URL layout (NNNNNN = any station id, e.g. 119407):
 *   /AudioNNNNNN/live       endless live stream (audio/mpeg): silent MPEG-1 Layer III frames,
 *                           128 kbit/s, 48 kHz mono, paced in real time after about 1 s ahead.
 *                           Each open connection is one listener; 503 past MAX_LISTENERS.
 *   /AudioNNNNNN/live.pls   its playlist: File1=http://<Host header>/AudioNNNNNN/live,
 *                           Title1=Station NNNNNN, Length1=-1.
 *   /AudioNNNNNN/track.mp3  a 3 s silent MP3 with ID3v2.3 and ID3v1 tags: title "Track NNNNNN",
 *                           artist "Radio stand-in", album "Station NNNNNN", year "2026";
 *                           Content-Length, HEAD and single byte ranges.
 *   /7.html                 SHOUTcast v1 statistics of this server, one line:
 *                           <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 *                           UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
 *                           current = open stream connections, status = 1 while serving, peak =
 *                           highest current seen, max = MAX_LISTENERS, unique = distinct client
 *                           addresses among the open connections, bitrate = 128, song title = the
 *                           title of the stream opened last ("" before any).
 *                           A server started with start(port, false) has no statistics: its
 *                           /7.html answers with a live stream, as a stream-only server does.
 *   anything else           404.
 *
 * Run: mvn -B compile && java -cp target/classes com.melnetra.radio1077estrie.RadioServer [port]
 * (port 8000 by default, until killed). Tests: RadioServer.start(8000), then stop() in @After.
 */
package com.melnetra.radio1077estrie;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RadioServer {
    static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;
    private static final long FRAME_NANOS = 24000000L;   // 1152 samples at 48 kHz
    private static final int AHEAD_FRAMES = 42;
    private static final int TRACK_FRAMES = 125;
    private static final byte[] FRAME = silentFrame();
    private static final Pattern STATION = Pattern.compile("/Audio(\\d+)/(live|live\\.pls|track\\.mp3)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,9})-(\\d{0,9})");

    private final HttpServer server;
    private final ExecutorService executor;
    private final boolean statistics;
    private volatile boolean running = true;
    private final Map<InetAddress, Integer> addresses = new HashMap<>();
    private int currentListeners;
    private int peakListeners;
    private String songTitle = "";

    private RadioServer(int port, boolean statistics) throws IOException {
        this.statistics = statistics;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "radio-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port, true);
    }

    /** statistics false: a server whose /7.html is no statistics page. */
    public static RadioServer start(int port, boolean statistics) throws IOException {
        return new RadioServer(port, statistics);
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        start(port);
        System.out.println("Radio stand-in on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean head = "HEAD".equals(method);
            String path = exchange.getRequestURI().getPath();
            Matcher station = STATION.matcher(path);
            if (!head && !"GET".equals(method)) {
                send(exchange, 405, null, null, false);
            } else if ("/7.html".equals(path) && statistics) {
                send(exchange, 200, "text/html", bytes(statisticsPage()), head);
            } else if ("/7.html".equals(path)) {
                stream(exchange, "Radio stand-in", head);
            } else if (!station.matches()) {
                send(exchange, 404, null, null, false);
            } else if ("live".equals(station.group(2))) {
                stream(exchange, "Station " + station.group(1), head);
            } else if ("live.pls".equals(station.group(2))) {
                send(exchange, 200, "audio/x-scpls", bytes(playlist(exchange, station.group(1))), head);
            } else {
                track(exchange, station.group(1), head);
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange, String title, boolean head) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        if (!head && !listenerOpened(address, title)) {
            send(exchange, 503, null, null, false);
            return;
        }
        // The Icy-MetaData request header is ignored, so no icy-metaint header is sent and no
        // title blocks are mixed into the audio. A SHOUTcast server that is asked for them
        // interleaves StreamTitle metadata every icy-metaint bytes.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (head) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        try {
            // A length of 0 makes HttpServer send the body with chunked transfer encoding under a
            // plain HTTP 200 status line. A SHOUTcast v1 server answers a listener with an "ICY
            // 200 OK" line and writes raw, unchunked audio until the connection closes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long start = System.nanoTime();
            long sent = 0;
            while (running) {
                long due = AHEAD_FRAMES + (System.nanoTime() - start) / FRAME_NANOS;
                for (; sent < due; sent++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException e) {
            // the listener went away, or the server stops
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listenerClosed(address);
        }
    }

    private synchronized boolean listenerOpened(InetAddress address, String title) {
        if (currentListeners >= MAX_LISTENERS) {
            return false;
        }
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        addresses.merge(address, 1, Integer::sum);
        songTitle = title;
        return true;
    }

    private synchronized void listenerClosed(InetAddress address) {
        // The song title is left as it is when a stream closes, so the page keeps naming the last
        // station opened even with no listeners. In SHOUTcast the field is the title of the song
        // the source is currently sending.
        currentListeners--;
        addresses.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
    }

    private synchronized String statisticsPage() {
        String title = songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><body>" + currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + addresses.size() + "," + BITRATE + "," + title + "</body></html>";
    }

    private static String playlist(HttpExchange exchange, String station) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/Audio" + station + "/live\n"
                + "Title1=Station " + station + "\nLength1=-1\nVersion=2\n";
    }

    private static void track(HttpExchange exchange, String station, boolean head) throws IOException {
        byte[] file = trackFile(station);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        int from = 0;
        int to = file.length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = range == null ? null : RANGE.matcher(range.trim());
        if (bytes != null && bytes.matches() && !(bytes.group(1).isEmpty() && bytes.group(2).isEmpty())) {
            if (bytes.group(1).isEmpty()) {
                from = Math.max(0, file.length - Integer.parseInt(bytes.group(2)));
            } else {
                from = Integer.parseInt(bytes.group(1));
                if (!bytes.group(2).isEmpty()) {
                    to = Math.min(to, Integer.parseInt(bytes.group(2)));
                }
            }
            if (from > to) {
                headers.set("Content-Range", "bytes */" + file.length);
                send(exchange, 416, null, null, false);
                return;
            }
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            code = 206;
        }
        send(exchange, code, "audio/mpeg", Arrays.copyOfRange(file, from, to + 1), head);
    }

    private static byte[] trackFile(String station) {
        String title = "Track " + station;
        String artist = "Radio stand-in";
        String album = "Station " + station;
        String year = "2026";
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        textFrame(frames, "TALB", album);
        textFrame(frames, "TYER", year);
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >>> 21 & 0x7f), (byte) (size >>> 14 & 0x7f), (byte) (size >>> 7 & 0x7f), (byte) (size & 0x7f)});
        out.writeBytes(frames.toByteArray());
        for (int i = 0; i < TRACK_FRAMES; i++) {
            out.writeBytes(FRAME);
        }
        out.writeBytes(bytes("TAG"));
        out.writeBytes(Arrays.copyOf(bytes(title), 30));
        out.writeBytes(Arrays.copyOf(bytes(artist), 30));
        out.writeBytes(Arrays.copyOf(bytes(album), 30));
        out.writeBytes(Arrays.copyOf(bytes(year), 4));
        out.writeBytes(new byte[30]);   // comment
        out.write(255);                 // no genre
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = bytes(text);
        int size = value.length + 1;
        out.writeBytes(bytes(id));
        out.writeBytes(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0});
        out.writeBytes(value);
    }

    /** One MPEG-1 Layer III frame, 128 kbit/s, 48 kHz, mono, no CRC: header, then all-zero side info
     *  and main data, which decodes to silence. */
    private static byte[] silentFrame() {
        byte[] frame = new byte[144 * BITRATE * 1000 / 48000];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x94;
        frame[3] = (byte) 0xc4;
        return frame;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean head) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
