/*
 * Whole seconds are taken after clamping negatives to zero: 59999 ms gives 0:59 and 3725000 ms
 * gives 1:02:05; Locale.US keeps the digits ASCII.
 */
package com.mivorio.dev546104.app1025535;

import java.util.Locale;

/**
 * Formats a time in ms as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
