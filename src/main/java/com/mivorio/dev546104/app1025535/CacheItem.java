/*
 * Holds what the cache records for one track: its cache state, whether the file is there, its
 * path, the last error and a resume point.
 */
package com.mivorio.dev546104.app1025535;

/**
 * What the offline cache knows of one track.
 */
public class CacheItem {
    /**
     * One enum covers both download progress and playback of the cached track.
     */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, ERROR, CANCELLED }

    public CacheState state = CacheState.NONE;
    /** Whether the cached file is there to play. */
    public boolean cached;
    /** The cached file's path. */
    public String fileName = "";
    /** The last download error's code, 0 for none. */
    public int error;
    /** Where playback of the track resumes, in ms. */
    public int resumePosition;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the copy's fields leaves this item as it was.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.state = state;
        copy.cached = cached;
        copy.fileName = fileName;
        copy.error = error;
        copy.resumePosition = resumePosition;
        return copy;
    }
}
