/*
 * Empty singleton; the JVM builds INSTANCE the first time InstanceHolder is used.
 */
package com.melnetra.radio1077estrie;

/** The app's services singleton, created by AndromoApplication. */
final class AppServices {
    private AppServices() {
    }

    static final class InstanceHolder {
        static final AppServices INSTANCE = new AppServices();
    }
}
