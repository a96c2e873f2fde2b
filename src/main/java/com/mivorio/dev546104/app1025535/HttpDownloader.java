/*
 * Fetches one URL into a file over HttpURLConnection, writing to a sibling .part file and renaming
 * it only when the whole body has arrived and the listener has not cancelled. The listener learns
 * the total length, is polled for its reporting step and gets progress reports whose return value
 * cancels the transfer.
 */
package com.mivorio.dev546104.app1025535;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
public final class HttpDownloader {
    public interface TransferListener {
        void setTotalBytes(long totalBytes);

        /** How many bytes pass between two progress reports. */
        int getUpdateThreshold();

        /** Reports the bytes so far; true cancels the transfer. */
        boolean onProgress(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * Fetches uri into the file. An answer other than 200, or one whose content type is in
     * unacceptableMimeTypes, fails with an IOException and leaves no file; so does a cancelled
     * transfer, without an exception.
     */
    public static void download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
            TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Gives up after 15 s without a connection or 30 s without data.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // Writing to .part keeps a half-written body from ever appearing under the target name.
        File part = new File(to.getPath() + ".part");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // A header of "audio/mpeg; charset=x" is compared as "audio/mpeg"; a missing header
            // compares as an empty type.
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                throw new IOException("Unacceptable content type " + mime + " for " + uri);
            }
            // The total is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With a threshold of 65536 and 8192-byte reads, a report goes out once 65536
                    // bytes have arrived since the last one, and each report sets a new base.
                    if (bytes - reported >= listener.getUpdateThreshold()) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            // Cancelling returns without an exception; the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
            }
            // The final count is always reported, so a listener can still cancel before the file
            // is renamed into place.
            if (listener.onProgress(bytes)) {
                return;
            }
            if (!part.renameTo(to)) {
                throw new IOException("Cannot write " + to);
            }
        } finally {
            // After a successful rename the .part file no longer exists and this delete does
            // nothing; on every other path it removes the partial body.
            part.delete();
            connection.disconnect();
        }
    }
}
