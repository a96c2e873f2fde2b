/*
 * An activity that shows web content in a WebView and sends links with special schemes to other
 * apps. onCreate configures the WebView, attaches WebClient and ChromeClient, and loads one of
 * three pages: an asset page named in the intent, the saved state, or the default URL resource.
 * WebClient decides which navigations stay in the view. It keeps currentUrl for refresh and error
 * retry, and lastUrl for recovering from blank pages. ChromeClient answers geolocation prompts
 * through runtime permissions, holding the pending callback until onRequestPermissionsResult
 * answers it. onPause and onResume pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev546104.app1025535;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website773825 extends MivorioActivity {

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    /**
     * Shared by all instances; isParentReachable allows parent navigation only when its "material"
     * check passes.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    WebView webView;
    MenuItem refreshItem;

    /**
     * The last non-blank URL whose load started. Refresh reloads it, and handleLoadError reacts
     * only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while it is true.
     */
    private boolean pageResumed;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo once.
     */
    int adMode = -1;
    private int unusedCounter = -1;
    /**
     * When true, sms links are not dispatched directly, and every other unmatched URL is
     * normalized and opened outside the WebView.
     */
    private boolean useCustomHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can show the spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt
     * immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings at once, so pinch zoom and overview layout are
     * switched on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending prompt's callback and origin; both are null when no prompt is waiting.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private static boolean isAssetPagePath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failed call is ignored and nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Replaces the refresh item with the refresh_progress layout while a page loads;
     * onPageFinished restores it by setting the action view to null.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website773825_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.adMode == -1) {
            this.adMode = AppInfo.getAdMode(this);
        }
        setToolbarTitle(R.string.Website773825_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, named by the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these settings exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Zoom gestures stay available when zoomEnabled is true, but no on-screen zoom buttons are
        // drawn.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to a VIEW intent carrying the URL and MIME type; if no activity accepts it,
        // IntentLauncher.openUrl takes the URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website773825.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(Website773825.this.webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev546104.app1025535.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("") && isAssetPagePath("file:///android_asset/" + "Website773825" + navigationPage)) {
            this.webView.loadUrl("file:///android_asset/" + "Website773825" + navigationPage);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Website773825_webview_content));
        }
        // The same ad slot is filled again by onDelayedAdLoad.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the loading callbacks can swap the item's action view; if a load is already
        // running, the spinner appears right away.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For key code 4 with history in the WebView, the view steps back one page and the event
        // is consumed; every other key, or the same key with no history, goes to the default
        // handling.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // loadUrl(currentUrl) is preferred over reload because after a failed load the view shows
        // about:blank, and reload would only reload the blank page.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops cookie syncing, and clearing pageResumed stops error dialogs from opening while
        // the activity is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.pageResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allowed = false;
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is allowed only if there is at least one result and every result is 0
        // (PackageManager.PERMISSION_GRANTED); an empty array denies.
        if (grantResults.length > 0) {
            allowed = true;
            for (int result : grantResults) {
                if (result != 0) {
                    allowed = false;
                    break;
                }
            }
        }
        // The last argument false means the answer is not remembered, so the page is asked again
        // next time; clearing both fields marks the prompt as answered.
        this.geoCallback.invoke(this.geoOrigin, allowed, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.pageResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back/forward state; onCreate restores it only when no navigation
        // page extra is present.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; an estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: deny at once when geolocation is off, allow at once when
            // both permissions are held, otherwise store the prompt and ask the user.
            if (!Website773825.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Website773825.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Website773825.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                callback.invoke(origin, true, false);
            } else {
                // Kept until onRequestPermissionsResult answers the prompt.
                Website773825.this.geoCallback = callback;
                Website773825.this.geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website773825.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Website773825.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Website773825.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The negative button denies; the positive one asks the system for the
                            // permissions.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Website773825.this.geoCallback.invoke(Website773825.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website773825.this, Website773825.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap denies the prompt, the
                    // same as the negative button.
                    new AlertDialog.Builder(Website773825.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Website773825.this.geoCallback.invoke(Website773825.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // When no rationale is needed, the system request is made at once, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Website773825.this, Website773825.locationPermissions, 1);
            }
        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * The URL most recently handled by the override or launch helpers, used to recover when
         * about:blank is requested.
         */
        String lastUrl;

        private WebClient() {
            this.lastUrl = "";
        }

        // Replaces a failed current page with a blank one and offers to retry it.
        private void handleLoadError(final WebView view, String url) {
            // Failures whose URL is not currentUrl, such as a failed image on the page, are
            // ignored.
            if (Website773825.this.currentUrl != null && Website773825.this.currentUrl.equals(url)) {
                // The blank page hides the failed content; when it finishes, onPageFinished clears
                // the history.
                view.loadUrl("about:blank");
                // The dialog is raised only for an activity that is resumed and not finishing.
                if (Website773825.this.pageResumed && !Website773825.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website773825.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The retry reads currentUrl when it is clicked, not when the dialog
                            // was built.
                            if (Website773825.this.currentUrl != null) {
                                view.loadUrl(Website773825.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * lastUrl is recorded before the launch is tried, so a later about:blank can retry this
         * URI. Any exception from building or starting the intent shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                Website773825.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website773825.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is handled outside the WebView or redirected, and false to let
         * the WebView load it. Checks run in this order: intent URIs, tel, sms/smsto, mailto, geo,
         * market, vnd.youtube, the custom handler, the webkit asset URL, about:blank, and finally
         * ordinary loading.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlStr = uri.toString();
            Uri convertedUri = null;
            String convertedUriStr = null;
            // Intent URIs are always consumed; a failed launch only shows a toast with the display
            // URL.
            if (UriUtils.isIntentUri(uri)) {
                if (!IntentLauncher.launch(Website773825.this, uri)) {
                    Toast.makeText(Website773825.this.getApplicationContext(), Website773825.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Only the scheme-specific part goes to the converter, and DIAL opens the dialer
                // without placing the call.
                launchActionIntent("android.intent.action.DIAL", UriConverter.convert(UriUtils.getSchemeSpecificPart(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Website773825.this.useCustomHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With the custom handler on, a blocked URL returns false so the WebView loads it
            // itself; every other URL is opened outside and consumed.
            if (Website773825.this.useCustomHandler) {
                try {
                    if (UriUtils.isBlocked(uri)) {
                        this.lastUrl = urlStr;
                        return false;
                    }
                    convertedUri = UriConverter.normalize(uri);
                    convertedUriStr = convertedUri.toString();
                    try {
                        IntentLauncher.openUrl(view.getContext(), convertedUriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website773825.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = convertedUriStr;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isBlocked(uri)) {
                        Toast.makeText(Website773825.this.getApplicationContext(), Website773825.this.getString(R.string.failed_to_open_url, UriUtils.sanitize(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlStr;
                    } else if (convertedUri != null) {
                        Toast.makeText(Website773825.this.getApplicationContext(), Website773825.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = convertedUriStr;
                    } else {
                        Toast.makeText(Website773825.this.getApplicationContext(), Website773825.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlStr;
                    }
                    return true;
                }
            }
            if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(urlStr)) {
                // A blank page after an external-scheme link retries that link; otherwise the last URL is reloaded.
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean externalScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        externalScheme = true;
                    }
                }
                if (externalScheme) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // An ordinary URL is recorded and returned as false, so the WebView loads it.
            this.lastUrl = urlStr;
            return false;
        }

        /**
         * lastUrl is recorded before launching. If the launch throws, an error id of 0 fails
         * silently; any other id is shown as a toast. Either way the result is false.
         */
        private boolean launchActionIntent(String action, Uri uri, int error) {
            this.lastUrl = uri.toString();
            try {
                Website773825.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (error == 0) {
                    return false;
                }
                Toast.makeText(Website773825.this.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, restores the refresh item and flushes cookies to storage.
            Website773825.this.pageLoading = false;
            if (Website773825.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website773825.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // When a blank page finishes, the back/forward history is wiped, leaving nothing for
            // onKeyDown to step back into.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank never replaces currentUrl, so refresh and error matching keep pointing
            // at the real page.
            if (!url.equals("about:blank")) {
                Website773825.this.currentUrl = url;
            }
            Website773825.this.pageLoading = true;
            Website773825.this.updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL to handleLoadError, which checks it
            // against currentUrl.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL errors get the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request form passes its URI directly; the string form below parses the string
            // first.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as lastUrl and consumed, so the WebView loads
            // nothing.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }
}
