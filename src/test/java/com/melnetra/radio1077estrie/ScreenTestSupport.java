/*
 * Runs a station screen end to end inside Robolectric for subclasses. Before each test a
 * RadioServer and an AudioService start, and every bind to AudioService gets that one instance.
 * open reaches a screen through the home screen. After each action, settle idles the main looper
 * and hands every started service intent to the bound AudioService or to a freshly built
 * IntentService, repeating until a pass starts nothing. waitFor adds real waiting for work on
 * worker threads, and the row and dialog helpers assert that what they look for exists. Subclasses
 * share started and radio and may clear or replace them.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * How the screen tests go where a user goes: the home screen lists the station screens, a tap opens
 * one, and the test then taps its rows and menus. The playlist managers and SetRingtoneService run
 * the intents the screen sends, the screen binds a real AudioService, and the radio stand-in serves
 * the stations' streams, files and statistics on port 8000.
 * Robolectric's MediaPlayer plays every source for a minute.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestSupport {
    /**
     * Length in milliseconds that every media source reports; seek bars and positions are checked
     * against it.
     */
    protected static final int MEDIA_MILLIS = 60000;

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so rotate can push a configuration change through the same lifecycle; screen is re-read
     * from it afterwards.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;
    /**
     * One instance per test, handed to every bind, so the screen and the test see the same player.
     */
    protected AudioService audioService;
    /**
     * stopRadio stops whatever this holds, so a test that swaps servers must assign the new one
     * here.
     */
    protected RadioServer radio;
    /** Every service intent the screen has started, in order (also those the test ran). */
    protected final List<Intent> started = new ArrayList<>();
    /**
     * Raised before each AudioService intent, so start ids begin at 1 and never repeat within a
     * test.
     */
    private int startId;

    @Before
    public void startRadioAndService() throws Exception {
        // Running before any screen exists, so the screen's first request already finds it.
        radio = RadioServer.start(8000);
        // Every data source reports 60000 ms and no preparation delay, whatever its URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_MILLIS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService receives this instance's binder, so the screen controls
        // the service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    @After
    public void stopRadio() {
        radio.stop();
    }

    /** Opens the home screen, taps the screen's row and opens the screen it starts. */
    protected void open(Class<? extends Activity> screenClass) {
        // launch starts the manifest's launcher activity, so every screen test begins where the
        // program begins.
        Activity home = StartTest.launch();
        // The row is the screen's position in dashboard_screen_classes, whose order the home list
        // follows, as StartTest checks.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.dashboard_screen_classes))
                .indexOf(screenClass.getName());
        ListView list = home.findViewById(R.id.screen_list);
        list.performItemClick(list.getChildAt(row), row, row);
        // The intent the tap started is replayed through a controller so the test owns the
        // screen's lifecycle; setup carries it through create and resume.
        controller = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Lets the intents and posted work from the screen's start finish before the test looks at
        // it.
        settle();
    }

    /** Runs the main looper and every service intent the screen starts until nothing is left. */
    protected void settle() {
        boolean ran;
        do {
            // Advances 10 ms of looper time, running tasks due within that span; later ones stay
            // queued for the next pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ran = false;
            Intent intent;
            // Running one service may start others, and ran makes the outer loop idle again until
            // a pass finds nothing new.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Logged before it runs, so started keeps the order of starts even when a run
                // starts more.
                started.add(intent);
                ran = true;
                run(intent);
            }
        } while (ran);
    }

    private void run(Intent intent) {
        // Only explicit intents are expected here: getComponent must name the target class.
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // AudioService intents go to the bound instance rather than to a new service, with an
            // increasing start id.
            audioService.onStartCommand(intent, 0, ++startId);
            return;
        }
        try {
            // Any other service must be an IntentService (asSubclass throws otherwise), built
            // fresh per intent and run synchronously on this thread.
            Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, intent).create().handleIntent();
        } catch (ClassNotFoundException e) {
            // A service class named by an intent but absent from the classpath fails the test.
            throw new AssertionError(e);
        }
    }

    /** Settles until the condition holds (lookups run on worker threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock deadline of 20 seconds, because the awaited work runs on real threads that
        // the looper does not control.
        long deadline = System.currentTimeMillis() + 20000;
        settle();
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < deadline);
            try {
                // A short real sleep gives worker threads time to post their results before the
                // next settle runs them.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    protected View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only laid-out rows have a holder, so a row outside the visible list fails the assertion
        // rather than returning null.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index, holder);
        return holder.itemView;
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    protected void chooseFromRowMenu(int index, int title) {
        pickFromRowMenu(index, title);
        settle();
    }

    /** As chooseFromRowMenu, but leaves what the pick started waiting on the main looper. */
    protected void pickFromRowMenu(int index, int title) {
        // The long-press must be handled; settle then lets the context-menu dialog appear.
        assertTrue(row(index).performLongClick());
        settle();
        // Robolectric shows the context menu as an AlertDialog whose list adapter holds the
        // MenuItems themselves.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries match on their shown title, so the title resource must be the one the screen
            // uses for that entry.
            if (screen.getString(title).equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                // Returns straight after the click without settling, so the caller decides when
                // the posted work runs.
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title) + " for row " + index);
    }

    /**
     * Asks for the row's track info and returns the content of the dialog that shows it. Robolectric's
     * showDialog prepares a managed dialog only when it creates it (a device prepares it on every
     * show), so the earlier track-info dialog (id 2) is removed first.
     */
    protected View trackInfo(int index) {
        screen.removeDialog(2);
        chooseFromRowMenu(index, R.string.audio_context_menu_track_info);
        return awaitTrackInfo();
    }

    /** Waits for the track-info dialog (id 2) and returns its content. */
    protected View awaitTrackInfo() {
        waitFor("the track-info dialog", () -> {
            // Requiring title_text tells the track-info dialog apart from the context-menu dialog,
            // which may still be the latest.
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        // The decor view holds the whole dialog, so tests reach its texts and buttons through
        // findViewById.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Turns the device to landscape: the screen is recreated as a device recreates it. */
    protected void rotate() {
        // The current configuration is copied so only the orientation changes.
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // configurationChange recreates the activity, so screen must be re-read from the
        // controller.
        screen = controller.get();
    }

    protected static String text(View parent, int id) {
        // Fails with ClassCastException if the id is not a TextView and NullPointerException if no
        // such view exists.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
