package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119886$19 implements Runnable {

	final Audio119886 this$0;

	Audio119886$19(Audio119886 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this$0,
		R.string.unable_to_get_track_info, 1).show();
	}
}
