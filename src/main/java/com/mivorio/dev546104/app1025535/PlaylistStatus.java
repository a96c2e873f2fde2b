/*
 * Stages of loading, expanding and saving, each ending fresh, done, failed or cancelled.
 */
package com.mivorio.dev546104.app1025535;

/**
 * Where a playlist manager is with its playlist; stored by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
