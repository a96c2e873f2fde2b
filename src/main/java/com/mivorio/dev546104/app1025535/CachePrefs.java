/*
 * Answers the cache settings with fixed values: both caching and downloading always report on.
 */
package com.mivorio.dev546104.app1025535;

/**
 * The offline cache's settings: caching is on, and queued tracks are downloaded.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }
}
