package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119721$19
implements Runnable
{
    final Audio119721   activity;

    Audio119721$19(Audio119721 inActivity)
    {
        activity = inActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
