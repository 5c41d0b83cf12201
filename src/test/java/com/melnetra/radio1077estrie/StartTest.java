/*
 * Finds the launcher activity through the package manager, builds it with Robolectric and checks
 * the home list. The list must have one row per entry of dashboard_screen_classes, and each click
 * must start that class. The screen is drawn with native graphics at a fixed 360x640 dp xhdpi
 * size, saved as a PNG, and its visible texts are printed. launch is shared with
 * ScreenTestSupport, so every screen test starts from this same home screen.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The program's start: launches the manifest's MAIN/LAUNCHER activity as the system does, writes
 * the screen to target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void startsOnTheHomeScreenListingEveryStationScreen() throws Exception {
        Activity home = launch();
        View screen = home.getWindow().getDecorView();
        // The decor view already has its size from setup, so the bitmap matches the configured
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target folder must already exist or
        // the write throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        printTexts(screen);

        String[] classes = home.getResources().getStringArray(R.array.dashboard_screen_classes);
        ListView list = home.findViewById(R.id.screen_list);
        assertEquals(classes.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            // No row view is passed, so the position alone must select the class.
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass reads the one its
            // own click started.
            Intent started = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(classes[i], started.getComponent().getClassName());
        }
    }

    static Activity launch() {
        // The system's launcher intent, limited to this package so no other app's launcher counts.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one MAIN/LAUNCHER activity may exist; a second one in the manifest fails here.
        assertEquals(1, launchers.size());
        String name = launchers.get(0).activityInfo.name;
        // Made explicit so the activity receives the component it gets on a real launch.
        main.setClassName(launchers.get(0).activityInfo.packageName, name);
        try {
            return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void printTexts(View view) {
        // GONE and INVISIBLE views are skipped together with their children, so only what is
        // visible is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
