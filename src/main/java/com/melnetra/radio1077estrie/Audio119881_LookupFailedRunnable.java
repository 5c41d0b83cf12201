/*
 * Handles a failed lookup by removing dialog 3 from the activity and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119881_LookupFailedRunnable implements Runnable {
    final Audio119881 activity;

    Audio119881_LookupFailedRunnable(Audio119881 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
