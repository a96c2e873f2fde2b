/*
 * Always gives STREAM, whatever the context, since only one player type exists.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
