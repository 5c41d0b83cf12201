package com.melnetra.radio1077estrie;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours read from the theme, and the colours derived from them for the player controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Colour of a theme attribute; 0 when the attribute is unset. */
    public static int getAttrColor(Context context, int attrResId) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] { attrResId });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** Resource id the theme attribute points to; 0 when unset. */
    public static int getAttrResourceId(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
    }

    /** android:colorBackground of the style, or the primary colour when the style has none. */
    public static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorBackground });
        try {
            if (values.hasValue(0)) {
                return values.getColor(0, 0);
            }
        } finally {
            values.recycle();
        }
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /** Dark text on a light background, white on a dark one. */
    public static int getContrastColor(int backgroundColor) {
        double luminance = (0.299 * ((backgroundColor >> 16) & 0xFF) + 0.587 * ((backgroundColor >> 8) & 0xFF)
                + 0.114 * (backgroundColor & 0xFF)) / 255;
        return luminance >= 0.5 ? 0xFF212121 : 0xFFFFFFFF;
    }

    /** The colour half-way to the background: the tint of an inactive control. */
    public static int getDimmedColor(int backgroundColor, int color) {
        int mixed = 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (((color >> shift) & 0xFF) + ((backgroundColor >> shift) & 0xFF)) / 2;
            mixed |= channel << shift;
        }
        return mixed;
    }
}
