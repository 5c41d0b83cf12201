package com.melnetra.radio1077estrie;

/** Receives the tags of a file from AssetInfoTask or RemoteTrackInfoTask. */
interface TrackInfoListener {
    /** Main thread, once per task that was not cancelled; on failure all four fields are "". */
    void onTrackInfo(TrackInfo info);
}
