/*
 * Static checks and rewrites of links: scheme tests, a short display form, a rebuild from the
 * scheme-specific part, and removal of control characters.
 */
package com.mivorio.dev546104.app1025535;

import android.net.Uri;

/**
 * Reads and cleans the links that pages open.
 */
public final class UriUtils {
    private UriUtils() {
    }

    public static boolean isIntentUri(Uri uri) {
        // getScheme keeps the case as written, so "INTENT:" matches only after
        // UriConverter.normalize has been applied.
        return "intent".equals(uri.getScheme());
    }

    /**
     * The link rebuilt from its decoded scheme-specific part.
     */
    public static Uri getSchemeSpecificPart(Uri uri) {
        return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart(), uri.getFragment());
    }

    /**
     * The short form of a link shown in messages: scheme and host when it has a host.
     */
    public static String getDisplayUrl(Uri uri) {
        // Links without a host, such as mailto, are shown whole.
        return uri.getHost() != null ? uri.getScheme() + "://" + uri.getHost() : uri.toString();
    }

    /**
     * Blocked links never leave the WebView: its own pages and blank pages.
     */
    public static boolean isBlocked(Uri uri) {
        // The comparison is case-sensitive on the scheme as written, like isIntentUri.
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }

    /**
     * The text without control characters.
     */
    public static String sanitize(String text) {
        // Java's \p{Cntrl} covers the ASCII controls 0x00 to 0x1F and 0x7F, so tabs and line
        // breaks are removed too.
        return text.replaceAll("\\p{Cntrl}", "");
    }
}
