package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119723$19 implements Runnable {

    Audio119723$19(Audio119723 audio119723)
    {
        this$0 = audio119723;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio119723 this$0;
}
