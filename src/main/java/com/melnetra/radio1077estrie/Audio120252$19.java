package com.melnetra.radio1077estrie;

import android.widget.Toast;

/**
 * Displays "unable to get track info" message.
 */
final class Audio120252$19 implements Runnable {
	final Audio120252 activity;

	Audio120252$19(final Audio120252 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and no player is started; only the message is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
