/*
 * Finds the app's display name from the manifest label or string resources.
 */
package com.melnetra.radio1077estrie;

import android.content.Context;

/** The app's display name. */
public final class AppInfo {
    private AppInfo() {
    }

    /** String id of the app's name: the manifest label, else R.string.app_name. */
    public static int getDefaultNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is missing or a literal string.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The name behind nameId, or the application's label when nameId is -1 or 0. */
    public static String getAppName(Context context, int nameId) {
        if (nameId > 0) {
            return context.getString(nameId);
        }
        // Any nameId of 0 or below reaches this branch, not only -1.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
