package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119887$19 implements Runnable {
	final Audio119887 audio;
	
	Audio119887$19(Audio119887 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 so it does not stay open behind the error toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
