/*
 * Reads colours and resource ids from a theme, and builds a copy of a context's theme with a style
 * laid over it; the theme from getThemeStyle is what getTextColor and getDimmedColor read.
 */
package com.lorralio.chebhossam;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(final Context context, final int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // An attribute the theme does not set gives 0, a fully transparent colour; recycle returns
        // the array to the pool, so it comes after the read.
        final int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    // 0 when the theme does not set the attribute
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    // The context's theme with the given style applied on top
    public static Resources.Theme getThemeStyle(final Context context, final int resId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first makes the style add to it rather than start from an
        // empty theme; force true lets the style override attributes already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    public static int getTextColor(final Resources.Theme style) {
        final TypedArray a = style.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Falls back to white when the style has no primary text colour.
        final int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    // The colour at the style's disabled alpha
    public static int getDimmedColor(final Resources.Theme style, final int color) {
        final TypedArray a = style.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        final float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled, so opaque 0xFF with the default 0.5 gives round(127.5) = 128 and
        // the same red, green and blue.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
