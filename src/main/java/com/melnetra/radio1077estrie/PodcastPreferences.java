package com.melnetra.radio1077estrie;

import android.content.Context;

/** The listener's player preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** No preference chooses another player, so every screen streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
