/*
 * Routes the app's ad calls to two replaceable static helpers, one for banners and one for
 * interstitials. loadAd weakly remembers the calling activity, fills the given layout with a
 * banner when the banner helper is available, and starts an interstitial load only while none is
 * ready. onActivityRestart later shows a ready interstitial over the remembered activity. Because
 * the reference is weak, a restart after that activity has been collected shows nothing.
 */
package com.mivorio.dev546104.app1025535;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Shows the app's ads through its helpers: the content banner, and an interstitial that is loaded
 * with the screen and shown when the user comes back to it.
 */
public final class AdManager {
    /**
     * Package-private and not final, so code in this package can swap either helper; AppInfo reads
     * the interstitial helper's type.
     */
    static BannerHelperBase bannerHelper = new NoOpBannerHelper();
    static InterstitialHelperBase interstitialHelper = new AdMobInterstitialHelper("${mivorio.ads.interstitial.mivorio.admob.pool.id}");
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private AdManager() {
    }

    /**
     * No consent to personalized ads has been given.
     */
    public static boolean isPersonalizedAdsAllowed() {
        return false;
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPosition position) {
        // Overwritten on every load, so onActivityRestart targets the screen that loaded last.
        currentActivity = new WeakReference<>(activity);
        if (layout != null && bannerHelper.isAvailable()) {
            // The helper gets the position's ordinal rather than the enum; CONTENT is ordinal 0.
            bannerHelper.loadInto(activity, layout, position.ordinal());
        }
        if (interstitialHelper.isAvailable() && !interstitialHelper.isReady()) {
            interstitialHelper.initialize(activity);
        }
    }

    /**
     * Shows a loaded interstitial over the screen that loaded it.
     */
    public static void onActivityRestart() {
        Activity activity = currentActivity.get();
        if (activity != null && interstitialHelper.isReady()) {
            interstitialHelper.show(activity);
        }
    }
}
