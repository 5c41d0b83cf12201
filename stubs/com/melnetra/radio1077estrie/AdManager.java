/*
 * Stand-in for the ad network (no ad SDK is served here): every method the app calls. It shows no
 * banner and hides the ad container, so no empty strip is left on the screen.
 */
package com.melnetra.radio1077estrie;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }

    public static void showBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void stop() {
    }
}
