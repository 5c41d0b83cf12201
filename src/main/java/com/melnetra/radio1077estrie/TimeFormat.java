package com.melnetra.radio1077estrie;

import java.util.Locale;

/** Formats a playback time for the screens' time labels. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour up; a negative (unknown) time gives "0:00". */
    public static String format(int millis) {
        int seconds = millis < 0 ? 0 : millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
