/*
 * Switches interstitials off: unavailable, never ready, and initialize and show return false
 * without doing anything, while reset is empty.
 */
package com.mivorio.dev546104.app1025535;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        // Reports NONE so callers can tell that no ad network is active.
        return InterstitialType.NONE;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void reset() {
    }
}
