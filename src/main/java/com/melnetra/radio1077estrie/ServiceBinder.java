package com.melnetra.radio1077estrie;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The in-process binder of AudioService and AudioCacheService: it hands the bound service over. */
public class ServiceBinder<T> extends Binder {
    /** Weak, so that a binder a client still holds does not keep a destroyed service alive. */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
