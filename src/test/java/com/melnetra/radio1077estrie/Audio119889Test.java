/*
 * Runs the inherited station-screen tests against Audio119889, whose stream entry is expandable.
 */
package com.melnetra.radio1077estrie;

import android.app.Activity;

/** Audio119889: a live stream (.pls, expandable) and a remote file track. */
public class Audio119889Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119889.class;
    }
}
