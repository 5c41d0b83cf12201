package com.melnetra.radio1077estrie;

import android.app.Activity;

/** Audio119407: a live stream, a remote file and a bundled asset track. */
public class Audio119407Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119407.class;
    }

    @Override
    protected boolean hasAssetTrack() {
        return true;
    }
}
