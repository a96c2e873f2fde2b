/*
 * Checks that when a content ad load's interstitial fails, the AdMob helper ends up empty and not
 * ready, and that a later activity restart neither starts a service nor leaves the audio-pause
 * flag set.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void anInterstitialThatFailsToLoadIsNeverShownAndTheHelperResets() {
        Website773825 screen = Robolectric.buildActivity(Website773825.class).setup().get();
        // Read before loadAd; the cast assumes AdManager holds the AdMob helper once the screen is
        // set up.
        AdMobInterstitialHelper helper = (AdMobInterstitialHelper) AdManager.interstitialHelper;
        AdManager.loadAd(screen, (LinearLayout) screen.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
        assertNotNull(helper.interstitialAd);
        // Running the posted work lets the load complete and fail, after which the helper has
        // dropped the ad it held.
        ShadowLooper.idleMainLooper();
        assertNull(helper.interstitialAd);
        assertFalse(helper.isReady());
        AdManager.onActivityRestart();
        // With no ad ready, onActivityRestart must start no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(InterstitialHelperBase.awaitingAudioPause);
    }
}
