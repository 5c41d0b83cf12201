package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

/** Audio119881: a live stream and a remote file track. */
public class Audio119881Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119881.class;
    }

    /** The file's dialog takes its title from the tags and its description from the playlist
     *  item, and keeps none of the statistics of the stream asked before it. */
    @Test
    public void theFilesTrackInfoAfterTheStreamsShowsOnlyTheFilesOwn() {
        open();
        int stream = trackOfType("stream");
        int file = trackOfType("file");
        View info = trackInfo(stream);
        assertEquals(array("titles")[stream], text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.findViewById(android.R.id.button1).performClick();
        // Robolectric prepares a managed dialog only when it builds it: drop the closed one
        screen.removeDialog(2);
        info = trackInfo(file);
        assertEquals("Track " + station(), text(info, R.id.title_text));
        assertEquals(array("descriptions")[file], text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** A stream whose server gives no statistics page (-3) or cannot be reached (-1) is marked bad. */
    @Test
    public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
        assertFailedLookupsMarkTheStreamBad(() -> ((Audio119881) screen).lastBadHtml);
    }
}
