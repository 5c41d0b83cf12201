/*
 * Checks AspectRatioImageView's measured size for each aspectMatch setting against a 200 by 100
 * bitmap. It also checks that AndromoPreferencesFragment attaches to an activity with no
 * preference screen. Views are built in code from an attribute set, measured under AT_MOST limits,
 * and their measured width and height are read back.
 */
package com.melnetra.radio1077estrie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseViewsTest {

    private static AspectRatioImageView imageView(String aspectMatch) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, aspectMatch).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // A 2:1 bitmap, so the matched height is half the width and the matched width twice the
        // height.
        BitmapDrawable drawable = new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void aspectRatioImageViewMeasuresToTheDrawablesRatio() {
        AspectRatioImageView width = imageView("matchWidth");
        width.setPadding(0, 5, 0, 5);
        // matchWidth at 300 wide: 300 / 2 = 150 of image plus 5 + 5 padding gives 160.
        assertEquals(160, measure(width, 300, 1000)[1]);

        // matchHeight at 120 tall: 120 × 2 = 240 wide.
        assertEquals(240, measure(imageView("matchHeight"), 1000, 120)[0]);

        // With both flags in a 300 by 300 limit, the width fills it and the height follows at 300
        // / 2 = 150.
        int[] both = measure(imageView("matchWidth|matchHeight"), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void preferencesFragmentAttachesWithoutPreferences() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // The fragment attaches even though it is given no preferences, and its preference screen
        // stays null.
        assertNull(fragment.getPreferenceScreen());
    }
}
