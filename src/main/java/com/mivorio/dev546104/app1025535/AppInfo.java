/*
 * Reads the app's display name and ad mode. getName uses a given string resource id when it is
 * non-zero, and otherwise loads the manifest label through the package manager. getAdMode forwards
 * the interstitial helper's type from AdManager.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;

/**
 * The app's name and ad mode.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The resource id of the app's name, from its manifest label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameResId) {
        // An id of 0 means no string resource, which is what labelRes holds when the manifest
        // label is a literal.
        return nameResId != 0 ? context.getString(nameResId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The kind of interstitial the app shows (an InterstitialType).
     */
    public static int getAdMode(Context context) {
        return AdManager.interstitialHelper.getType();
    }
}
