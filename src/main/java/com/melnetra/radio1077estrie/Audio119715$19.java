package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119715$19 implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio119715 audio;

	Audio119715$19(Audio119715 audio) {
		this.audio = audio;
	}
}
