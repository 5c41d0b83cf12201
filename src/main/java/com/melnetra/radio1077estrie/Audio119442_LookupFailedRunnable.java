/*
 * Failure path: closes dialog 3 and shows a long toast, leaving the owner's task, pending and
 * track fields as they are.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119442_LookupFailedRunnable implements Runnable {
    final Audio119442 owner;

    Audio119442_LookupFailedRunnable (Audio119442 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
