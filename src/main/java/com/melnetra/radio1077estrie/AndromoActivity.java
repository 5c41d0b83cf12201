/*
 * Base class for the app's screens. onCreate lets the subclass set its layout through the
 * no-argument setContentView hook, then installs a view with id toolbar as the support action bar
 * if isToolbarEnabled allows it and that view is a Toolbar, and shows the Up arrow only when
 * isParentReachable says so. onPostCreate passes the theme's primary colour to
 * onToolbarSwatchReady only when that toolbar was installed, and onStart logs each visible screen.
 * Up either just finishes a detail screen or first restarts the first usable parent class, then
 * finishes.
 */
package com.melnetra.radio1077estrie;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

/**
 * Base of every screen: installs the layout's toolbar as the action bar, gives it an Up arrow when
 * the parent (home) screen is reachable, logs the screen view and hands the toolbar colour to the
 * screen once its own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set only in onCreate, once a Toolbar is found and installed; onPostCreate reads it, so a
     * screen without that toolbar never gets onToolbarSwatchReady.
     */
    private boolean toolbarInstalled;

    /** Sets the screen's content view; called by onCreate right after super.onCreate. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen only closes on Up; any other screen goes to its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Default false keeps the Up arrow hidden, but onOptionsItemSelected still handles
     * android.R.id.home whatever this returns.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Fully qualified class names of the parent screen, in order of preference. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // The runtime subclass's simple name, so each screen logs under its own event name, e.g.
        // AndromoDashboardActivity.
        return getClass().getSimpleName();
    }

    /** Called once after onCreate with the toolbar's colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Falls back to the activity's own title when there is no action bar, for example when
     * isToolbarEnabled is false and the theme gives none.
     */
    protected void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Activity's own method: the screen's onCreateOptionsMenu(Menu) calls this one last.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, or the toolbar view is not in the hierarchy yet.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // instanceof also rejects null, so a layout without R.id.toolbar leaves
            // toolbarInstalled false.
            if (toolbar instanceof Toolbar) {
                setSupportActionBar((Toolbar) toolbar);
                toolbarInstalled = true;
            }
        }
        // Either the installed toolbar or a theme-supplied action bar; both get the same Up
        // setting.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean up = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbarInstalled) {
            int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            // A colour of 0 or -1 is passed on as -1; the foreground is always -1 here.
            onToolbarSwatchReady(background == 0 || background == -1 ? -1 : background, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to the screen logs it again; the map holds one
        // key, title.
        FlurryAgent.logEvent(getActivityTypeForAnalytics(),
                Collections.singletonMap("title", getActivityTitleForAnalytics()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen never looks for a parent, so Up only finishes it.
            Class<?> parent = isDetailActivity() ? null : findParentActivityClass(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the task and drops
                // the screens above it.
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Runs whether or not a parent was found, so Up always closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that loads as an activity declared in the manifest, or null. */
    static Class<?> findParentActivityClass(AndromoActivity activity) {
        // A null array or one with no usable entry ends with null.
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            try {
                Class<?> cls = Class.forName(name);
                if (Activity.class.isAssignableFrom(cls)) {
                    // Throws NameNotFoundException when the class is not declared in the manifest,
                    // and the catch moves on to the next name; only the absence of an exception
                    // matters, not the returned info.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, cls), 0);
                    return cls;
                }
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // not this one: try the next name
            }
        }
        return null;
    }

    public static class ThemeHelper {
        public static final String MATERIAL = "material";

        public ThemeHelper() {
        }

        /** True when the theme style is material and the parent screen exists. */
        public boolean isReachable(AndromoActivity activity, String themeStyle) {
            // The style is checked first, so the class lookups run only for the material style; a
            // null themeStyle gives false.
            return MATERIAL.equals(themeStyle) && activity != null
                    && findParentActivityClass(activity) != null;
        }
    }
}
