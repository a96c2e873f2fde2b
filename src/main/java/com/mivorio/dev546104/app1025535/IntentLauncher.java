/*
 * Starts activities for links: a plain view of a URL from any context, an intent described by an
 * intent: URI, and an intent for a scheme that sends messages for sms and smsto and views anything
 * else.
 */
package com.mivorio.dev546104.app1025535;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the intents that links ask for.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    /**
     * Opens the URL in the app that views it; throws ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed to start an activity from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the intent an intent: URI describes; false when it does not parse or no app takes it.
     */
    public static boolean launch(Context context, Uri uri) {
        try {
            // Any failure, whether the URI does not parse or no activity matches, ends up as
            // false.
            context.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The intent that sends a message to an sms: or smsto: address, or views any other link.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme is compared exactly, so an upper-case SMS scheme gets a view intent.
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
