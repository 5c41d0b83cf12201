package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119881$19 implements Runnable {
    final Audio119881 activity;

    Audio119881$19(Audio119881 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
