/*
 * Stand-in for the Flurry analytics SDK (the SDK is not served here): exactly the members that
 * AndromoApplication and AndromoActivity call. It sends nothing anywhere; it keeps the settings it
 * is given and writes the events to the log when logging was enabled.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static String versionName;
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;
    private static String apiKey;

    private FlurryAgent() {
    }

    /** The app's version name, sent with every session. */
    public static void a(String version) {
        versionName = version;
    }

    /** Starts the session with the builder's settings; the listener hears of it on the main thread. */
    public static void a(final FlurryAgentListener listener, boolean enableLog, int level, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean includeBackgroundSessions,
            int performanceMetrics, Context context, String key) {
        logEnabled = enableLog;
        logLevel = level;
        apiKey = key;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSessionStarted();
                }
            });
        }
    }

    /** Logs one event with its parameters. */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled && apiKey != null) {
            Log.println(logLevel, "FlurryAgent", versionName + " " + eventId + " " + parameters);
        }
    }

    /** The session settings; the app sets the listener, logging and log level. */
    public static class Builder {
        public static FlurryAgentListener a;
        public boolean b;
        public int c = Log.WARN;
        public long d = 10000;
        public boolean e = true;
        public boolean f;
        public boolean g = true;
        public int h;

        public Builder() {
        }
    }
}
