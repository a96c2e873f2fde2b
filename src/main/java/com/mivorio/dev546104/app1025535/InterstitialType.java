/*
 * Integer codes for interstitial networks, 0 for none.
 */
package com.mivorio.dev546104.app1025535;

public final class InterstitialType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private InterstitialType() {
    }
}
