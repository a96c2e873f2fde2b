/*
 * Holds the ad position enum used by AdManager.loadAd; CONTENT is its only constant.
 */
package com.mivorio.dev546104.app1025535;

/**
 * Where ads go.
 */
public final class AdSettings {
    private AdSettings() {
    }

    public enum AdPosition {
        CONTENT
    }
}
