package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Activity before = screen;
        controller.configurationChange(landscape);
        screen = controller.get();
        assertNotSame(before, screen);
        // As Activity.restoreManagedDialogs does on a device, before the playlist is loaded again.
        screen.showDialog(3);
        waitFor("the track-info dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        assertEquals(array("titles")[asset], text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
