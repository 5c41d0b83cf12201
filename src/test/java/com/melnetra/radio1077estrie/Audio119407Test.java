package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;

import org.junit.Test;

/** Audio119407: a live stream, a remote file and a bundled asset track. */
public class Audio119407Test extends StationScreenTestBase {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio119407.class;
    }

    @Override
    protected boolean hasAssetTrack() {
        return true;
    }

    @Test
    public void aRotationWhileTheAssetsInfoIsFetchedStillShowsIt() {
        open();
        int asset = trackOfType("asset");
        screen.removeDialog(2);
        pickFromRowMenu(asset, R.string.audio_context_menu_track_info);
        Activity before = screen;
        rotate();
        assertNotSame(before, screen);
        // As Activity.restoreManagedDialogs does on a device, before the playlist is loaded again.
        screen.showDialog(3);
        assertEquals(array("titles")[asset], text(awaitTrackInfo(), R.id.title_text));
    }
}
