package com.melnetra.radio1077estrie;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio119719$19 implements Runnable
{
	Audio119719$19(Audio119719 audio) {
		this.audio = audio;
	};

	final Audio119719 audio;
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed first so it does not stay open behind the toast.
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	};
}
