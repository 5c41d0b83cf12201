/*
 * Runs when a track-info lookup fails: it removes the outer screen's DIALOG_PROGRESS dialog and
 * shows a long toast, so no info dialog follows.
 */
package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119889_LookupFailedRunnable implements Runnable
{
	final Audio119889 outer;

	Audio119889_LookupFailedRunnable(Audio119889 outer)
	{
		this.outer = outer;
	}

	/**
	 * Closes dialog 3 and shows a long toast in place of the info dialog.
	 */
	@Override
	public final void run()
	{
        outer.removeDialog(Audio119889.DIALOG_PROGRESS);
        Toast t = Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        t.show();
	}
}
