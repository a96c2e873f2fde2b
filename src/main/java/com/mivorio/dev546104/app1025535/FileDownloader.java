/*
 * Runs downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast that carries the request's extras. onHandleIntent reads a request, downloadFile
 * fetches it through HttpDownloader while holding a Wi-Fi lock, and ProgressReporter relays byte
 * counts. Cancel requests are handled in onStartCommand on the main thread. There they set the
 * volatile cancelled flags that the worker and the reporter read, matched against the shared
 * fromUri and timestamp of the running download.
 */
package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Source and timestamp of the download in progress, written by the worker thread and read by
     * onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel or by onDestroy; onHandleIntent checks it after the transfer to choose a
     * cancelled broadcast over a downloaded one.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current transfer, replaced for each download; a cancel sets its flag too, so
     * the running transfer sees it through onProgress.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev546104.app1025535.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI");
                final long ts = intent.getLongExtra("com.mivorio.dev546104.app1025535.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                final boolean ok = ts == 0 || this.timestamp == 0 || ts >= this.timestamp;
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal the current one. Example: with a current timestamp of 200, a cancel
                // stamped 150 is ignored, while one stamped 0, 200 or 250 applies.
                if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && ok)) {
                    this.cancelled = true;
                    if (this.reporter != null) this.reporter.cancelled = true;
                    sendCancelled(this.fromUri, intent);
                    this.stopSelf();
                }
            }
        }

        // The cancel intent is still queued here, so onHandleIntent receives it later and skips
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued behind the downloads, it is none itself.
        if ("com.mivorio.dev546104.app1025535.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the transfer so a cancel arriving meanwhile can be compared
        // against them; overwrite defaults to true.
        fromUri = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev546104.app1025535.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app1025535.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app1025535.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app1025535.extra.OVERWRITE", true);
        if (fromUri == null ||
                toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the success broadcast, so a cancelled transfer is reported only as
        // cancelled.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile has already broadcast an error.
        if (toFile != null) sendDownloaded(fromUri, toFile.getAbsolutePath(), intent);
    }

    /**
     * Resolves the target file, downloads into it and returns it, or returns null after
     * broadcasting an error on IOException. A filename that cannot be guessed throws outside the
     * try, so that exception is not turned into an error broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);

        // A directory target gets a name guessed from the URL, e.g. a URL ending in
        // /files/report.pdf becomes report.pdf inside that directory.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file is returned as is and later reported as downloaded,
        // with no transfer and no downloading broadcast.
        if (!overwrite && toFile.exists()) return toFile;

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager manager = WifiManager.class.cast(getApplicationContext().getSystemService(WIFI_SERVICE));
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; a failed
                // acquire is only logged and the download goes on.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);

            // Gets a copy of the request intent so progress broadcasts carry the same extras.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            // A cancel that came before this reporter stands for it too.
            reporter.cancelled = cancelled;
            HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success and on every exception alike, releasing the lock only if it is held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Each send method copies the request's extras into the broadcast before setting its own keys,
     * so receivers can tell which request it concerns and the URI and path reflect the resolved
     * values.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app1025535.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra("com.mivorio.dev546104.app1025535.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed to HttpDownloader to receive the total size and running byte counts; its cancelled
     * flag is what the transfer sees of a cancel.
     */
    private final class ProgressReporter implements HttpDownloader.TransferListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String sourceUri;
        private Intent originalIntent;

        ProgressReporter(String sourceUri, Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getUpdateThreshold() {
            // Larger of 5% of the total and 2 MiB: a 100 MiB file gives 5,242,880 bytes, while a
            // 10 MiB file or a total of 0 gives 2,097,152.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // No progress broadcast is sent once cancelled; the returned flag tells the downloader
            // whether a cancel has been requested.
            if (!cancelled) sendProgress(sourceUri, bytes, totalBytes, originalIntent);
            return cancelled;
        }
    }
}
