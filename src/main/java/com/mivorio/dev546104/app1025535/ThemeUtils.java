/*
 * Static helpers that read colors, resource ids and the disabled alpha from a context's theme,
 * plus a wrapper that applies a theme to a context.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors and resources from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The color a theme attribute holds, or 0 when it holds none.
     */
    public static int getAttributeColor(Context context, int attr) {
        // The one-attribute array must be recycled after the read. The default 0 comes back when
        // the attribute is unset or holds no color.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * The resource a theme attribute names, or 0 when it names none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references (true), so resourceId is the final resource, not an
        // intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text color.
     */
    public static int getTextColor(Context themedContext) {
        return getAttributeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The given color dimmed by the theme's disabled alpha.
     */
    public static int getSecondaryTextColor(Context themedContext, int color) {
        TypedValue value = new TypedValue();
        float alpha = themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // color >>> 24 reads the alpha byte unsigned, so an opaque color gives 255 and not -1.
        // With alpha 0.5, 0xFF202020 gives round(127.5) = 128, that is 0x80202020; the RGB bytes
        // stay as they were. If disabledAlpha is missing, 0.5 is used.
        return (Math.round(alpha * (color >>> 24)) << 24) | (color & 0x00ffffff);
    }
}
