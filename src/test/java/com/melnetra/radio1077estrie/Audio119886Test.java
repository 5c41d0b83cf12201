/*
 * Runs the shared station-screen tests against Audio119886. It adds one test that reads the
 * screen's lastBadHtml after statistics lookups fail.
 */
package com.melnetra.radio1077estrie;

import android.app.Activity;

import org.junit.Test;

/** Audio119886: a live stream and a remote file track. */
public class Audio119886Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119886.class;
    }

    /** A stream whose server gives no statistics page (-3) or cannot be reached (-1) is marked bad. */
    @Test
    public void aStreamWithoutStatisticsIsMarkedBad() throws Exception {
        // The lambda is a supplier, so the field is read each time the check needs it.
        assertFailedLookupsMarkTheStreamBad(() -> ((Audio119886) screen).lastBadHtml);
    }
}
