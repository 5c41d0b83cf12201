/*
 * Runs the inherited station-screen tests against Audio256291 and tells the base class the screen
 * is not expandable. It also checks that the list is built directly from the station's resource
 * arrays. The screen must never start its playlist manager, even across a stop and restart.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

/** Audio256291: a plain live stream URL (not expandable) and a remote file track. */
public class Audio256291Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio256291.class;
    }

    @Override
    protected boolean isExpandable() {
        return false;
    }

    /** The playlist is built straight from the arrays: no load, expand or save, also over a restart. */
    @Test
    public void thePlaylistComesStraightFromTheArrays() {
        open();
        // Stopping and restarting the activity covers the path where a screen would reload its
        // playlist; started must still hold no manager intent afterwards.
        controller.stop();
        controller.restart().resume();
        settle();
        // started is used as the failure message, so a failing run prints every intent the screen
        // started.
        assertTrue(started.toString(), started.stream().noneMatch(
                intent -> intent.getComponent().getClassName().equals(Audio256291_PlaylistManager.class.getName())));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        String[] files = array("files");
        assertEquals(files.length, adapter.getItemCount());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], adapter.getItem(i).uri);
            // A row counts as a stream exactly when its types entry reads stream; any other type
            // must not report isStream.
            assertEquals(array("types")[i].equals("stream"), adapter.getItem(i).type.isStream());
        }
    }

    /** A stream whose server gives no statistics page (-3) or cannot be reached (-1) is marked bad through the null statistics. */
    @Test
    public void anUnreachableStreamIsMarkedBad() throws Exception {
        assertFailedLookupsMarkTheStreamBad(() -> ((Audio256291) screen).lastBadHtml);
    }
}
