/*
 * Stand-in for the Flurry analytics SDK's session listener (the SDK is not served here).
 * Only the member that the app implements.
 */
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
