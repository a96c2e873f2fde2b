/*
 * Hands out 1, 2, 3 and so on, atomically, so threads never share a code; after Integer.MAX_VALUE
 * the count wraps negative.
 */
package com.mivorio.dev546104.app1025535;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent the app makes is a distinct one.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
