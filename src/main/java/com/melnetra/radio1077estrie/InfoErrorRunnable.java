/*
 * When run, removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
	final Audio256291 owner;
	
	InfoErrorRunnable(Audio256291 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
			owner.removeDialog(3);
			Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();
	}
}
