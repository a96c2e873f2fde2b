/*
 * Declares the download call for remote tracks, keyed by URL, and the listener told of each
 * track's new cache state.
 */
package com.mivorio.dev546104.app1025535;

/**
 * Keeps remote tracks in the offline cache.
 */
public interface CacheLoader {
    /**
     * Queues a download of the track at the key (its URL); false when it cannot be queued.
     */
    boolean download(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
