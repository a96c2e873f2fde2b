/*
 * Declares what each interstitial network supplies and holds state they all share: a receiver for
 * AudioService's PAUSED answer keeps the item it reports, so it can be resumed once the ad closes.
 * The answer carries no item when nothing was playing, so pausedAudioItem is null then.
 */
package com.mivorio.dev546104.app1025535;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One interstitial network. While an interstitial shows, the audio that AudioService was playing
 * is paused; the service answers with the paused item, which is resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {
    static Context adContext;
    static boolean audioServiceExists;
    /**
     * Gates the receiver: only the first PAUSED answer after this is set is kept, and the flag
     * clears itself.
     */
    static boolean awaitingAudioPause;
    static AudioItem pausedAudioItem;
    static LocalBroadcastManager broadcastManager;

    private static final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (awaitingAudioPause) {
                // This must equal AudioService's AUDIO_ITEM extra name; it is null when the
                // service had nothing playing.
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev546104.app1025535.extra.AUDIO_ITEM");
                awaitingAudioPause = false;
            }
        }
    };

    protected abstract boolean isAvailable();

    protected abstract boolean initialize(Activity activity);

    protected abstract int getType();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isReady();

    protected abstract void reset();

    protected void destroy() {
    }

    /**
     * Closing and failing to load both reset the network by default.
     */
    protected void onInterstitialClosed() {
        reset();
    }

    protected void onInterstitialFailedToLoad() {
        reset();
    }

    static void registerAudioReceiver() {
        // broadcastManager must be set before this is called; the filter lists no category because
        // the PAUSED answer is sent without one.
        broadcastManager.registerReceiver(audioReceiver, new IntentFilter("com.mivorio.dev546104.app1025535.broadcast.PAUSED"));
    }

    static void unregisterAudioReceiver() {
        // Safe to call before the manager is set.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
        }
    }
}
