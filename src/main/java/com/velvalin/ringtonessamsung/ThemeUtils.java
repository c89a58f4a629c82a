/*
 * Each helper reads one theme attribute through a TypedArray and recycles it at once, or builds a
 * copy of a screen's theme with a style laid over it.
 */
package com.velvalin.ringtonessamsung;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colours and styles from a screen's theme. */
public class ThemeUtils {
    public static int resolveColor(final Context context, final int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // Falls back to 0, transparent black, when the attribute is unset.
        final int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource an attribute of the theme names, or 0 for none. */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        final int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    /** The screen's theme with the style laid over it. */
    public static Resources.Theme getThemeStyle(final Context context, final int style) {
        // A new theme copied from the screen's, so that applying the style leaves the screen's own
        // theme unchanged.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace those already in the theme.
        theme.applyStyle(style, true);
        return theme;
    }

    /** The colour of primary text in the theme. */
    public static int getForegroundColor(final Resources.Theme theme) {
        final TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // -1 is opaque white, the fallback when the theme has no primary text colour.
        final int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** The colour as the theme dims a disabled control: its alpha times the theme's disabledAlpha. */
    public static int getDimmedColor(final Resources.Theme theme, final int color) {
        final TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        final float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha byte changes, and >>> reads it unsigned. For 0xFF112233 with
        // disabledAlpha 0.5, round(127.5) is 128, giving 0x80112233.
        return (color & 0xFFFFFF) | (Math.round((color >>> 24) * alpha) << 24);
    }
}
