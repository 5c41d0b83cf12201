/*
 * Sets up process-wide state when the application starts. attachBaseContext installs multidex
 * before anything else runs. onCreate then stores static references to the resources and the
 * application context, and reads the AppState and AppServices holder instances so both singletons
 * are created. It also starts the Flurry agent with a FlurryListener and initialises AdManager.
 * getAppContext returns the stored context, so it is null until onCreate has run.
 */
package com.melnetra.radio1077estrie;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private static Resources resources;
    private a appConfig;

    public static Context getAppContext () {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex here, before onCreate, lets classes in secondary dex files load
        // during the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        appConfig = a.a;
        resources = getResources();

        // Store a static reference to the application context
        appContext = getApplicationContext();

        // Make sure the singleton instances are created
        AppState appState1 = AppState.InstanceHolder.INSTANCE;
        AppState appState2 = AppState.InstanceHolder.INSTANCE;
        AppState appState3 = AppState.InstanceHolder.INSTANCE;
        AppState appState4 = AppState.InstanceHolder.INSTANCE;

        // Initialise Flurry
        FlurryAgent.a("5.0.11");
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder();
        flurryBuilder.b = false;
        flurryBuilder.c = 2;
        FlurryAgent.Builder.a = new FlurryListener();
        FlurryAgent.a(FlurryAgent.Builder.a, flurryBuilder.b, flurryBuilder.c, flurryBuilder.d, flurryBuilder.e,
                flurryBuilder.f, flurryBuilder.g, flurryBuilder.h, this, "FLURRY_API_KEY");

        AdManager.initialize();
        AppServices appServices1 = AppServices.InstanceHolder.INSTANCE;
        AppServices appServices2 = AppServices.InstanceHolder.INSTANCE;
    }
}
