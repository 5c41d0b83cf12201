package com.melnetra.radio1077estrie;

import android.widget.Toast;

final class Audio119727$19 implements Runnable {
    Audio119727$19(Audio119727 activity) {
	super();
	_this = activity;
    }
    
    @Override
    public final void run() {
	// Removes dialog 3 and shows a long toast instead of the info dialog.
	_this.removeDialog(3);
	Toast.makeText(_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio119727 _this;
}
