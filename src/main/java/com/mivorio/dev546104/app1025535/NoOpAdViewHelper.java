/*
 * Turns banner ads off: it reports itself unavailable, returns false for every show or load
 * request, and gives type 0.
 */
package com.mivorio.dev546104.app1025535;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdViewHelper extends BannerHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean tryShowInline(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean loadInto(Activity activity, ViewGroup viewGroup, int position) {
        return false;
    }

    @Override
    protected final int getType() {
        // Type 0 marks this helper as having no ad network.
        return 0;
    }
}
