/*
 * Satisfies the analytics agent's listener interface with a session callback that does nothing.
 */
package com.melnetra.radio1077estrie;

import com.flurry.android.FlurryAgentListener;

/** Listens to the analytics session; the app has nothing to do when it starts. */
public class FlurryListener implements FlurryAgentListener {
    public FlurryListener() {
    }

    @Override
    public void onSessionStarted() {
    }
}
