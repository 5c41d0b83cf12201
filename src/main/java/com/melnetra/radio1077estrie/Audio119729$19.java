package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119729$19 implements Runnable
{

	final Audio119729	this$0;

	Audio119729$19(Audio119729 activity)
	{
		this$0 = activity;
	}

	/**
	 * Removes dialog 3, then shows the failure message. A duration of 1 equals Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
