package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119407$19 implements Runnable {
    final Audio119407 owner;

    Audio119407$19 (Audio119407 other) {
        owner = other;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
