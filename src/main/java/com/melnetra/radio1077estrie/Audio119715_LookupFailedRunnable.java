/*
 * Failure path: shows a long toast and changes none of the track fields, the task or the pending
 * item.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119715_LookupFailedRunnable implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio119715 audio;

	Audio119715_LookupFailedRunnable(Audio119715 audio) {
		this.audio = audio;
	}
}
