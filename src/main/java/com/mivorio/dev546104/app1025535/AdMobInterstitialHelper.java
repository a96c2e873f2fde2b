/*
 * Loads and shows an AdMob interstitial for one ad unit, pausing the app's audio service while the
 * ad is on screen and asking it to resume when the ad closes. initialize creates the ad, attaches
 * a listener and starts the load, and show proceeds only once the ad reports itself loaded. Static
 * fields in InterstitialHelperBase carry the audio pause from show to the close callback. On close
 * or load failure the ad reference is dropped, so initialize must run again before the next show.
 */
package com.mivorio.dev546104.app1025535;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    /**
     * Null until initialize runs and again after close, load failure, reset or destroy; isReady
     * and show both check it.
     */
    InterstitialAd interstitialAd;
    private String unitId;

    public AdMobInterstitialHelper(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Adds each ID in list order; a null builder or an empty list gives back the builder
     * unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequest, List<String> list) {
        if (adRequest != null && !list.isEmpty()) {
            for (int index = 0; index < list.size(); index++) {
                adRequest.addTestDevice(list.get(index));
            }
        }
        return adRequest;
    }

    /**
     * Registers the listed test device IDs so those devices receive test ads, and marks the
     * request non-personalized when the consent check fails.
     */
    private static AdRequest buildAdRequest() {
        String key;
        AdRequest.Builder adRequest = new AdRequest.Builder();
        adRequest.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        adRequest = addTestDevices(adRequest, Arrays.asList(
                //region Test device IDs
                "C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"
                //endregion
        ));
        key = "";
        if (!key.isEmpty()) {
            List<String> list = new ArrayList<>();
            if (!key.isEmpty()) {
                // Splits on commas and trims the spaces around them, so "A , B" becomes ["A",
                // "B"].
                list = Arrays.asList(key.split("\\s*,\\s*"));
            }
            adRequest = addTestDevices(adRequest, list);
        }
        // Without consent for personalized ads, request non-personalized ones
        if (!AdManager.isPersonalizedAdsAllowed()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return adRequest.build();
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        if (activity != null) {
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(unitId);
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    AdRequest adRequest = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Dropping the ad makes isReady false, so the next show waits for a
                            // fresh initialize.
                            interstitialAd = null;
                            Context context = InterstitialHelperBase.adContext;
                            // Resume the audio that was paused while the ad was shown
                            if (context != null && InterstitialHelperBase.audioServiceExists) {
                                InterstitialHelperBase.unregisterAudioReceiver();
                                // A non-null item means audio was paused for this ad, so the
                                // service is asked to play it again and the item is cleared;
                                // otherwise the pending wait is simply cancelled.
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    Intent intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    intent.putExtra("com.mivorio.dev546104.app1025535.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                    context.startService(intent);
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    InterstitialHelperBase.awaitingAudioPause = false;
                                }
                            }
                            // Cleared on every close, even with no audio service, so the static
                            // field stops holding the activity.
                            InterstitialHelperBase.adContext = null;
                            onInterstitialClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            // A failed load leaves no ad, so isReady stays false until initialize
                            // runs again.
                            interstitialAd = null;
                            onInterstitialFailedToLoad();
                        }

                        @Override
                        public final void onAdLoaded() {
                        }

                        @Override
                        public final void onAdOpened() {
                        }
                    });
                    interstitialAd.loadAd(adRequest);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getType() {
        // Lets callers tell this helper apart from the NONE variants.
        return InterstitialType.ADMOB;
    }

    @Override
    protected final boolean show(Activity activity) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        }
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        // The receiver is registered and the flag set before the service starts, so a reply sent
        // at once is not missed.
        InterstitialHelperBase.adContext = activity;
        InterstitialHelperBase.registerAudioReceiver();
        InterstitialHelperBase.awaitingAudioPause = true;
        Intent intent = new Intent("com.mivorio.dev546104.app1025535.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
        ComponentName startService = activity.startService(intent);
        // startService returns null when no matching service exists; in that case the pause setup
        // is undone right away.
        InterstitialHelperBase.audioServiceExists = startService != null;
        if (!InterstitialHelperBase.audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            InterstitialHelperBase.adContext = null;
            InterstitialHelperBase.awaitingAudioPause = false;
            InterstitialHelperBase.unregisterAudioReceiver();
        }
        // The ad is shown whether or not the audio service exists.
        interstitialAd.show();
        return true;
    }

    @Override
    protected final boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void destroy() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
