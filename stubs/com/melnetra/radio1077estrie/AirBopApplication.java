/*
 * Stand-in for the AirBop push-messaging base class (the SDK is not served here). Nothing in the app
 * uses push, so it is a plain Application.
 */
package com.melnetra.radio1077estrie;

import android.app.Application;

public class AirBopApplication extends Application {
}
