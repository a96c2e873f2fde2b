/*
 * Callback through which a track's tag lookup reports its TrackInfo.
 */
package com.mivorio.dev546104.app1025535;

/**
 * Receives a track's tags; null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
