/*
 * Handles a failed lookup for Audio119886 by removing dialog 3 and then showing
 * unable_to_get_track_info as a long toast.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119886_LookupFailedRunnable implements Runnable {

	final Audio119886 owner;

	Audio119886_LookupFailedRunnable(Audio119886 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner,
		R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
