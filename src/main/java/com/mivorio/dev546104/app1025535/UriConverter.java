/*
 * Brings a link into the form an intent takes by trimming its text and lower-casing its scheme;
 * convert returns what normalize gives.
 */
package com.mivorio.dev546104.app1025535;

import android.net.Uri;

/**
 * Turns the links that pages open into the URIs that intents take.
 */
public final class UriConverter {
    private UriConverter() {
    }

    /**
     * The link in the form an intent takes; the code names the caller's kind of link.
     */
    public static Uri convert(Uri uri, int code) {
        return normalize(uri);
    }

    /**
     * The link with its scheme in lower case and no surrounding white space.
     */
    public static Uri normalize(Uri uri) {
        // The trim works on the string form before parsing again, so leading spaces cannot hide
        // the scheme; normalizeScheme then lower-cases it.
        return Uri.parse(uri.toString().trim()).normalizeScheme();
    }
}
