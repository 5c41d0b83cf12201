/*
 * Empty singleton, built on the first use of InstanceHolder.
 */
package com.melnetra.radio1077estrie;

/** The app's state singleton, created by AndromoApplication. */
final class AppState {
    private AppState() {
    }

    static final class InstanceHolder {
        static final AppState INSTANCE = new AppState();
    }
}
