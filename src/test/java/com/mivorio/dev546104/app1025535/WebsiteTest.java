/*
 * Robolectric tests drive the Website773825 activity from outside and check how it wires its
 * WebView. Each test builds the activity through open, finds the WebView by its id and gets its
 * WebViewClient from the Robolectric shadow. It then calls client callbacks directly, as a WebView
 * would: shouldOverrideUrlLoading, onPageStarted and onReceivedError. The results are read back
 * from the shadows as started intents, toasts, dialogs and the last loaded URL.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The asset URL expected as the default page; the last test also expects it when the
     * navigation extra names /index.html or is refused.
     */
    private static final String PAGE = "file:///android_asset/Website773825/index.html";

    private static Website773825 open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its first page load has
        // already happened when a test reads the WebView; open(null) starts it with no extras.
        return Robolectric.buildActivity(Website773825.class, intent).setup().get();
    }

    private static WebView webView(Website773825 activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Website773825 activity) {
        // The client comes from the shadow, so the tests call the activity's own WebViewClient
        // instead of loading a real page.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /** The page's link, as the WebView hands it over when it is tapped. */
    private static boolean tap(Website773825 activity, String url) {
        // A true result means the client handled the link itself instead of letting the WebView
        // load it; the tests pair it with the next started intent.
        return client(activity).shouldOverrideUrlLoading(webView(activity), url);
    }

    @Test
    public void theScreenOpensFromHomeLoadsItsPageAndATappedLinkStartsItsIntent() {
        Menu000 home = Robolectric.buildActivity(Menu000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        // Clicking the sixth row (position and id both 5) must start an activity, and that intent
        // opens Website773825, so the page check also covers whatever extras that row sends.
        list.performItemClick(null, 5, 5);
        Website773825 web = open(shadowOf(home).getNextStartedActivity());
        assertEquals(PAGE, shadowOf(webView(web)).getLastLoadedUrl());
        // The plus sign is percent-encoded in the link; getSchemeSpecificPart decodes it, so the
        // dial intent's data must come out as +15550100.
        assertTrue(tap(web, "tel:%2B15550100"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        Website773825 web = open(null);
        // android.R.id.home is the up button; the handler must return true, start Menu000 with
        // FLAG_ACTIVITY_CLEAR_TOP and finish this activity.
        assertTrue(web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(web).getNextStartedActivity();
        assertEquals(Menu000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(web.isFinishing());
    }

    @Test
    public void eachLinkKindStartsItsIntentAndPagesLoadInPlace() {
        Website773825 web = open(null);
        // Each row pairs a link with the action its intent must carry, and the intent's data must
        // equal the link unchanged.
        String[][] links = {
                { "mailto:info@example.com", Intent.ACTION_VIEW },
                { "sms:+15550100", Intent.ACTION_SENDTO },
                { "smsto:+15550100", Intent.ACTION_SENDTO },
                { "geo:0,0?q=x", Intent.ACTION_VIEW },
                { "market://details?id=x", Intent.ACTION_VIEW },
                { "vnd.youtube:abc", Intent.ACTION_VIEW },
        };
        for (String[] link : links) {
            assertTrue(link[0], tap(web, link[0]));
            Intent started = shadowOf(web).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], started.getData().toString());
        }
        // The intent: link must turn into an intent whose action is taken from the URI's action
        // field, here SEND.
        assertTrue(tap(web, "intent://scan/#Intent;scheme=zxing;action=android.intent.action.SEND;end"));
        assertEquals(Intent.ACTION_SEND, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // An https link must return false, so the WebView loads it in place, and must start
        // nothing; the null check only holds because every earlier getNextStartedActivity call
        // consumed its intent.
        assertFalse(tap(web, "https://example.com/next"));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void aLinkThatNoAppTakesShowsItsToast() {
        Website773825 web = open(null);
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, as on a device with no matching app, so each toast shows the
        // activity catching that case for one link kind.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(web, "market://details?id=x");
        assertEquals(web.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        tap(web, "mailto:a@b.c");
        assertEquals(web.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        tap(web, "intent://x#Intent;action=nothing.TAKES.THIS;end");
        assertEquals(web.getString(R.string.failed_to_open_url, "intent://x"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadOpensInTheAppThatViewsIt() {
        Website773825 web = open(null);
        // The arguments are URL, user agent, content disposition, MIME type and length; the
        // expected view intent carries the URL as data and the MIME type as type.
        shadowOf(webView(web)).getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "ua", "", "audio/mpeg", 10);
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        assertEquals(Uri.parse("http://127.0.0.1/a.mp3"), view.getData());
    }

    @Test
    public void aMainFrameErrorOffersRetryAndCancel() {
        Website773825 web = open(null);
        WebView view = webView(web);
        // onPageStarted first marks PAGE as the page in progress, and -2 is ERROR_HOST_LOOKUP; an
        // error for a stylesheet must show no dialog.
        client(web).onPageStarted(view, PAGE, null);
        client(web).onReceivedError(view, -2, "down", "http://127.0.0.1/other.css");
        assertNull(ShadowDialog.getLatestDialog());
        // An error for the page itself must replace it with about:blank and show a dialog.
        client(web).onReceivedError(view, -2, "down", PAGE);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the reload of PAGE is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        client(web).onReceivedError(view, -2, "down", PAGE);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must only close the dialog and leave about:blank loaded.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(again.isShowing());
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndBackWalksTheHistoryThenLeaves() {
        Website773825 web = open(null);
        WebView view = webView(web);
        client(web).onPageStarted(view, "https://example.com/b", null);
        // Refresh must reload the URL last reported by onPageStarted, not the initial page.
        web.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("https://example.com/b", shadowOf(view).getLastLoadedUrl());
        ShadowWebView shadow = shadowOf(view);
        // setCanGoBack fakes the history: with it, back must call goBack once and keep the
        // activity open; without it, the count must stay at 1.
        shadow.setCanGoBack(true);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadow.setCanGoBack(false);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void anAssetPageNamedByTheExtraLoadsUnlessItClimbsOut() {
        // The extra names an asset path below Website773825. A path with a .. segment, even padded
        // with spaces, must be refused and fall back to PAGE, while a plain name loads its own
        // file.
        Intent intent = new Intent().putExtra("com.mivorio.dev546104.app1025535.NAVIGATION_PAGE", "/index.html");
        assertEquals(PAGE, shadowOf(webView(open(intent))).getLastLoadedUrl());
        intent.putExtra("com.mivorio.dev546104.app1025535.NAVIGATION_PAGE", "/ .. /secret.html");
        assertEquals(PAGE, shadowOf(webView(open(intent))).getLastLoadedUrl());
        intent.putExtra("com.mivorio.dev546104.app1025535.NAVIGATION_PAGE", "/other.html");
        assertEquals("file:///android_asset/Website773825/other.html", shadowOf(webView(open(intent))).getLastLoadedUrl());
    }
}
