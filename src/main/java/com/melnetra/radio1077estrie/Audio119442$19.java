package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119442$19 implements Runnable {
    final Audio119442 owner;

    Audio119442$19 (Audio119442 other) {
        owner = other;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
