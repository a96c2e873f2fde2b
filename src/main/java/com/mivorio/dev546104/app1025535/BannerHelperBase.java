/*
 * Declares what each banner network supplies: whether it can be used, how it shows inline in a
 * view or loads into a group at a position, and the type code that identifies it.
 */
package com.mivorio.dev546104.app1025535;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner network.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isAvailable();

    protected abstract boolean tryShowInline(Activity activity, View view);

    /**
     * Loads a banner into the group at the given AdSettings.AdPosition ordinal.
     */
    public abstract boolean loadInto(Activity activity, ViewGroup viewGroup, int position);

    protected abstract int getType();
}
