/*
 * Fetches the /7.html status page of a stream's host and hands the parsed ShoutcastInfo to a
 * TrackLoadListener. doInBackground stores the stream url, and on each failure an error code, in
 * fields and returns null. onPostExecute then uses those fields to call onLoadError, or calls
 * onLoaded with the result.
 */
package com.mivorio.dev546104.app1025535;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status of the Shoutcast server that a stream comes from: its /7.html page.
 */
public class StreamInfoTask extends InfoLoader<String, ShoutcastInfo> {
    /** The server answered without a status page. */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached. */
    public static final int ERROR_CONNECTION = -2;
    /** The status page did not parse. */
    public static final int ERROR_BAD_STATUS_PAGE = -3;

    public interface TrackLoadListener {
        void onLoaded(ShoutcastInfo info);

        /**
         * The lookup of the stream at url failed for the reason (one of the ERROR codes).
         */
        void onLoadError(String url, int reason);
    }

    private final TrackLoadListener listener;
    /**
     * Set first in doInBackground and passed back unchanged through onLoadError.
     */
    private String url;
    /**
     * Read only when the result is null; each failing path sets it before returning.
     */
    private int reason;

    public StreamInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    /** The status page of the stream's host: scheme://host:port/7.html. */
    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/7.html";
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(url)).openConnection();
            // Connecting and each read get ten seconds. A host that accepts but never answers ends
            // in a timeout, which is an IOException and is reported as ERROR_CONNECTION.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer 7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request and may throw; the outer catch handles that,
                // and the finally still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    reason = ERROR_NO_STATUS_PAGE;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
                String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
                // The line may come wrapped in HTML. When both body tags are found in that order,
                // only the text between them is kept; otherwise the whole text goes on. Searching
                // a lower-cased copy lets <BODY> match too.
                int start = text.toLowerCase().indexOf("<body>");
                int end = text.toLowerCase().indexOf("</body>");
                if (start != -1 && end > start) {
                    text = text.substring(start + "<body>".length(), end);
                }
                // Removes any tags that are still left, so only the bare comma-separated line is
                // parsed.
                ShoutcastInfo info = ShoutcastInfo.parse(text.replaceAll("<[^>]*>", ""));
                if (info == null) {
                    reason = ERROR_BAD_STATUS_PAGE;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            reason = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onLoaded(info);
        } else {
            listener.onLoadError(url, reason);
        }
    }
}
