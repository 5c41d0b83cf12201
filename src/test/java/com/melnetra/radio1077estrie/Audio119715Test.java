package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Audio119715: a live stream (.pls, expandable) and a remote file track. */
public class Audio119715Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119715.class;
    }

    /**
     * A stream whose statistics lookup failed (-3: no statistics page) is not asked again, also
     * after a rotation, even once its server offers statistics. (The rotation also gives a fresh
     * dialog: Robolectric prepares a managed dialog only when it creates it.)
     */
    @Test
    public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
        open();
        int stream = trackOfType("stream");
        restartRadio(false);
        assertEquals(View.GONE, trackInfo(stream).findViewById(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().cancel();
        restartRadio(true);
        rotate();
        controller.visible();
        settle();
        assertEquals(View.GONE, trackInfo(stream).findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Swaps the radio stand-in for one with or without statistics. */
    private void restartRadio(boolean statistics) throws Exception {
        radio.stop();
        radio = RadioServer.start(8000, statistics);
    }
}
