package com.melnetra.radio1077estrie;

import android.app.Activity;

/** Audio119442: a live stream and a remote file track. */
public class Audio119442Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119442.class;
    }
}
