/*
 * Turns a stream URI into the address of its server's statistics page and fetches it with a
 * browser User-Agent. Answers that look like audio are rejected. Up to 8192 bytes are read,
 * decoded as UTF-8 or else ISO-8859-1, stripped of tags and split into the seven comma fields of
 * StreamMetadata. Progress codes go out through publishProgress, and failureCode holds the
 * negative code onPostExecute reports for a null result.
 */
package com.melnetra.radio1077estrie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast-style statistics page (7.html) of the server of a stream and parses it:
 * execute(streamUri). Reports to its listener on the main thread; a cancelled task reports nothing.
 */
class Downloader extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Applied to both the connect and the read, 10 s each.
     */
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;
    /**
     * Case-insensitive and spanning lines; the lazy group takes the content of the first body
     * only.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
    /**
     * Matches sid at the start of the query or after "&", digits only: "a=1&sid=2" gives 2, while
     * "xsid=3" gives nothing.
     */
    private static final Pattern SID = Pattern.compile("(?:^|&)sid=(\\d+)");
    /**
     * Covers five named entities and decimal numeric ones of up to seven digits; hexadecimal forms
     * such as "&#x41;" stay as written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#(\\d{1,7}));");

    interface DownloadListener {
        /** Once, after the last onStatus: the statistics, or null when the lookup failed (-1 or -3). */
        void onMetadata(StreamMetadata metadata);

        /**
         * uri is the stream URI given to execute(). code: 0 connecting, 1 page found, 2 page read,
         * 4 parsed; -1 unusable URI, no connection, HTTP status not 200 or read error; -3 the
         * server answered something that is no statistics page.
         */
        void onStatus(String uri, int code);
    }

    private final DownloadListener listener;
    private String uri;
    /**
     * Starts at -1. It becomes -3 once the answer is known not to be a statistics page, or once
     * parsing begins, so a null from parse reports -3.
     */
    private int failureCode = -1;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        // No argument gives a null uri, which statisticsUrl rejects, so the task reports -1.
        uri = uris.length > 0 ? uris[0] : null;
        publishProgress(0);
        URL page = statisticsUrl(uri);
        if (page == null) {
            return null;
        }
        HttpURLConnection connection = null;
        String text;
        try {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            // SHOUTcast v1 gives the page only to a browser; any other client gets the audio
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            publishProgress(1);
            String type = connection.getContentType();
            if ((type != null && (type.startsWith("audio/") || type.startsWith("application/ogg")))
                    || connection.getHeaderField("icy-br") != null || connection.getHeaderField("icy-name") != null) {
                failureCode = -3;
                return null;
            }
            // A read error reaches the catch with failureCode still -1.
            text = decode(read(connection.getInputStream()));
            publishProgress(2);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // From here on, a null result means the page was read but did not parse.
        failureCode = -3;
        return parse(text);
    }

    @Override
    protected void onProgressUpdate(Integer... codes) {
        // Progress is dropped once the task is cancelled.
        if (!isCancelled()) {
            listener.onStatus(uri, codes[0]);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // Status goes out before metadata, so the final status is known when onMetadata runs.
        listener.onStatus(uri, result != null ? 4 : failureCode);
        listener.onMetadata(result);
    }

    /** scheme://host[:port]/7.html of the stream's server, with the stream's sid; null if unusable. */
    private static URL statisticsUrl(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        try {
            URL stream = new URL(uri);
            String scheme = stream.getProtocol();
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return null;
            }
            Matcher sid = SID.matcher(stream.getQuery() == null ? "" : stream.getQuery());
            String file = sid.find() ? "/7.html?sid=" + sid.group(1) : "/7.html";
            return new URL(scheme, stream.getHost(), stream.getPort(), file);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int count;
        // Stops at the size limit, on cancel or at end of stream. Each read asks for no more than
        // the room left: at 7000 bytes, the next read asks for at most 1192.
        while (body.size() < MAX_PAGE_BYTES && !isCancelled()
                && (count = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - body.size()))) != -1) {
            body.write(buffer, 0, count);
        }
        return body.toByteArray();
    }

    private static String decode(byte[] body) {
        try {
            // The strict decoder throws on any malformed byte, and the whole body is then read as
            // ISO-8859-1, which maps every byte.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // Uses the body content if a body tag exists, else the whole page, and removes every tag.
        String text = TAG.matcher(body.find() ? body.group(1) : page).replaceAll("").trim();
        // The limit of 7 keeps commas in the song title inside the last field: "5,1,9,100,4,128,A,
        // B" gives the title "A, B".
        String[] p = text.split(",", 7);
        if (p.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed first; any non-numeric field throws and makes the result
            // null, reported as -3.
            return new StreamMetadata(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()), Integer.parseInt(p[4].trim()),
                    Integer.parseInt(p[5].trim()), unescape(p[6]).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String unescape(String html) {
        Matcher entity = ENTITY.matcher(html);
        StringBuffer text = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String character;
            if (entity.group(2) != null) {
                int code = Integer.parseInt(entity.group(2));
                // "&#233;" becomes "é"; a number beyond the largest code point stays as written.
                character = Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : entity.group();
            } else if (name.equals("amp")) {
                character = "&";
            } else if (name.equals("lt")) {
                character = "<";
            } else if (name.equals("gt")) {
                character = ">";
            } else if (name.equals("quot")) {
                character = "\"";
            } else {
                // The only name left here is apos.
                character = "'";
            }
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
            entity.appendReplacement(text, Matcher.quoteReplacement(character));
        }
        entity.appendTail(text);
        return text.toString();
    }
}
