/*
 * Tests AudioCacheService and its helper IntentServices against a local HTTP server that
 * RadioServer starts on port 8765. Robolectric does not run the helpers the cache starts, so
 * runStartedServices pops each started intent, builds the matching helper and calls onHandleIntent
 * on the test thread. It repeats until no started intent is left and sets aside intents meant for
 * other services. A receiver records every broadcast by the last segment of its action plus any
 * status, so tests can assert exact sequences. Every controller is kept for tearDown, which also
 * clears the static map for Audio586737_cache.dat so each test opens an empty cache.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Points at port 8765, the port setUp starts RadioServer on. The downloaded bytes are compared
     * with files/morning.wav in the server's directory.
     */
    static final String TRACK = "http://127.0.0.1:8765/files/morning.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts seen, as ACTION-SUFFIX or ACTION-SUFFIX:STATUS for status changes. */
    final List<String> seen = new ArrayList<>();
    /** The intents started for services that the test does not run itself. */
    final List<Intent> othersStarted = new ArrayList<>();
    private RadioServer radio;
    private BroadcastReceiver receiver;
    /**
     * Every cache service a test creates, kept so tearDown can destroy it.
     */
    private final List<org.robolectric.android.controller.ServiceController<AudioCacheService>> caches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The port must match the one in TRACK and in the URIs the tests build.
        radio = RadioServer.start(8765, Paths.get("stubs/radio/files"));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.DELETED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED" }) {
            // Only the suffix matters to the tests: an action ending in .STATUS_CHANGE with status
            // QUEUED is recorded as STATUS_CHANGE:QUEUED, and one ending in .PROGRESS is recorded
            // as PROGRESS.
            filter.addAction("com.mivorio.dev546104.app1025535." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                seen.add(status != null ? name + ":" + status : name);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        radio.stop();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (org.robolectric.android.controller.ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        // The map is held in static state that outlives this instance. Storing null under its name
        // keeps the next test from picking up this one's entries.
        AudioCacheService.putCacheMap("Audio586737_cache.dat", null);
    }

    /** Runs the helper services that were started, as the system would, until none is left. */
    void runStartedServices() {
        // Idles first so that posted work and broadcasts that start helpers have run before the
        // queue is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes the intent it returns. Helpers started by other helpers
        // join the same queue, so the loop only ends once the whole chain has run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Class<? extends IntentService> type = null;
            for (Class<? extends IntentService> helper : List.of(FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class)) {
                if (helper.getName().equals(name)) {
                    type = helper;
                }
            }
            // Anything else, such as a PendingIntent aimed at AudioService, is recorded for the
            // test to check instead of being run.
            if (type == null) {
                othersStarted.add(intent);
                continue;
            }
            // onHandleIntent is protected in IntentService, which belongs to another package, so
            // each call goes through the subclass declared in this package. The work therefore
            // runs on the test thread.
            IntentService service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof FileDownloader) {
                ((FileDownloader) service).onHandleIntent(intent);
            } else if (service instanceof AudioCacheSaver) {
                ((AudioCacheSaver) service).onHandleIntent(intent);
            } else if (service instanceof AudioCacheLoader) {
                ((AudioCacheLoader) service).onHandleIntent(intent);
            } else {
                ((AudioCacheUpdater) service).onHandleIntent(intent);
            }
            // Delivers the broadcasts this helper sent and any follow-up starts before the next
            // intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    AudioCacheService openCache() {
        org.robolectric.android.controller.ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        AudioCacheService cache = controller.get();
        // The shared cache is opened before the screen's own cache, and the loads these two calls
        // start are run before the service is returned.
        cache.openSharedCache("audio_cache.dat");
        cache.openCache("Audio586737_cache.dat");
        runStartedServices();
        return cache;
    }

    @Test
    public void aDownloadLandsInTheCacheAndTheMapIsSavedAndLoadsBack() throws Exception {
        AudioCacheService cache = openCache();
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK), 0, 1);
        runStartedServices();
        // The list is cut at the first QUEUED because openCache may already have recorded
        // broadcasts such as LOADED.
        assertEquals(List.of("STATUS_CHANGE:QUEUED", "PROGRESS", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED", "SAVED"),
                seen.subList(seen.indexOf("STATUS_CHANGE:QUEUED"), seen.size()));
        CacheItem item = cache.getItem(TRACK);
        assertTrue(item.cached);
        File file = new File(item.fileName);
        assertTrue(file.getParentFile().equals(new File(app.getFilesDir(), "audio_cache")));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/radio/files/morning.wav")), Files.readAllBytes(file.toPath()));
        // For a track that is already cached, download answers true, and the next assert requires
        // the foreground to have been stopped.
        assertTrue(cache.download(TRACK));
        assertTrue("a track already in leaves no download notification", shadowOf(cache).isForegroundStopped());

        // Dropping the in-memory map forces the second open to read the saved file, which is why
        // LOADED must appear.
        AudioCacheService.putCacheMap("Audio586737_cache.dat", null);
        AudioCacheService again = openCache();
        assertTrue(seen.contains("LOADED"));
        assertTrue(again.isDownloaded(TRACK));
        assertEquals(item.fileName, again.getPath(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.getItem(TRACK).state);
    }

    @Test
    public void aDownloadAskedForBeforeTheScreensCacheIsOpenLandsInIt() {
        org.robolectric.android.controller.ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        // The download is asked for before any screen cache is open. The assert after openCache
        // expects it to have landed in that cache.
        controller.get().download(TRACK);
        controller.get().openCache("Audio586737_cache.dat");
        runStartedServices();
        assertTrue(controller.get().isDownloaded(TRACK));
    }

    @Test
    public void aPageOrAMissingFileEndsInError() {
        AudioCacheService cache = openCache();
        // One URI returns a page rather than audio and the other names a file the server does not
        // have. Both must end in ERROR, and seen is cleared so each URI is judged on its own
        // broadcasts.
        for (String uri : new String[] { "http://127.0.0.1:8765/7.html", "http://127.0.0.1:8765/files/none.wav" }) {
            seen.clear();
            cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
            runStartedServices();
            assertEquals(uri, CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertTrue(uri, seen.contains("ERROR"));
            assertFalse(uri, cache.isDownloaded(uri));
            // getPath still returns a path for a failed item, but no file may exist there.
            assertFalse(uri, new File(cache.getPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndSetsReady() throws Exception {
        AudioCacheService cache = openCache();
        cache.download(TRACK);
        runStartedServices();
        File file = new File(cache.getPath(TRACK));
        assertTrue(file.exists());
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK), 0, 2);
        // The delete is not carried out by a started helper, so the test polls for up to 500 × 10
        // ms = 5 s, idling each time so the DELETED broadcast can arrive.
        for (int i = 0; i < 500 && !seen.contains("DELETED"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(TRACK));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
    }

    @Test
    public void downloadAndPlayFiresItsPlayIntentWhenTheFileIsIn() {
        AudioCacheService cache = openCache();
        Intent play = new Intent("com.mivorio.dev546104.app1025535.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", 1);
        // The play PendingIntent targets AudioService, so runStartedServices files it under
        // othersStarted, and the TRACK_INDEX extra of 1 must come through unchanged.
        cache.download(TRACK, false, true, PendingIntent.getService(app, RequestCodes.next(), play, 0));
        runStartedServices();
        assertEquals(1, othersStarted.size());
        assertEquals(play.getAction(), othersStarted.get(0).getAction());
        assertEquals(1, othersStarted.get(0).getIntExtra("com.mivorio.dev546104.app1025535.extra.TRACK_INDEX", -1));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is then read back into uri.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/big.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares a 6 MiB body (6 << 20 bytes), sends only the first 3 MiB, then blocks on
            // the latch until the cancel or for 10 s, so the download is still running when it is
            // cancelled.
            exchange.sendResponseHeaders(200, 6 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (Exception e) {
                // The client went away.
            }
        });
        slow.start();
        String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/big.wav";
        File to = new File(app.getFilesDir(), "big.wav");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent download = new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, to.getPath());
        // onHandleIntent blocks until the body ends, so it runs on its own thread while the test
        // thread polls for PROGRESS for up to 1000 × 10 ms.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        for (int i = 0; i < 1000 && !seen.contains("PROGRESS"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(seen.contains("PROGRESS"));
        downloader.onStartCommand(new Intent("com.mivorio.dev546104.app1025535.FileDownloader.action.CANCEL")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        // Releasing the server only after the cancel lets its writer finish or fail, so the worker
        // can end within the 10 s join.
        cancelled.countDown();
        worker.join(10000);
        slow.stop(0);
        ShadowLooper.idleMainLooper();
        assertFalse(worker.isAlive());
        assertTrue(seen.contains("CANCELLED"));
        assertFalse(to.exists());
        // Neither the target file nor its .part file may be left after a cancel.
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    @Test
    public void aCancelThatFindsNoDownloadIsNoneItselfAndOneForAllNeedsNoExtras() throws Exception {
        AudioCacheService cache = openCache();
        // Puts TRACK in QUEUED with no download running, so a cancel for it finds nothing to stop.
        cache.setStatus(TRACK, CacheItem.CacheState.QUEUED);
        ShadowLooper.idleMainLooper();
        seen.clear();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent cancel = new Intent("com.mivorio.dev546104.app1025535.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        downloader.onStartCommand(new Intent(cancel).putExtra(AudioCacheService.EXTRA_FROM_URI, TRACK), 0, 1);
        // The second cancel has no extras at all. The assert below expects these two cancels
        // together to broadcast CANCELLED exactly once.
        downloader.onStartCommand(cancel, 0, 2);
        // The downloader's queue hands both on, as it would downloads.
        java.lang.reflect.Field queue = IntentService.class.getDeclaredField("mServiceLooper");
        // IntentService hands start intents to its own looper, which idling the main looper does
        // not run, so that looper is reached by reflection and idled directly.
        queue.setAccessible(true);
        shadowOf((android.os.Looper) queue.get(downloader)).idle();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("CANCELLED"), seen);
        // The cancel must not change the status of the queued item.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TRACK).state);
    }

    @Test
    public void theMapKeepsItsOwnFileOnMergeAndReportsStatusAndPaths() throws Exception {
        // The static directory decides where makePath puts files. Here it is the app's files
        // directory, which the parent-directory assert checks.
        AudioCacheMap.directory = app.getFilesDir().getPath();
        List<String> deleted = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        AudioCacheMap mine = new AudioCacheMap((from, path, ok) -> deleted.add(from + " " + path + " " + ok));
        mine.statusListener = (key, status) -> statuses.add(key + " " + status);
        AudioCacheMap theirs = new AudioCacheMap(null);
        String a = "http://127.0.0.1/a/x.wav";
        String b = "http://127.0.0.1/b/x.wav";
        // The two URIs share the file name x.wav but differ in directory, and they must still map
        // to different paths.
        assertFalse(mine.makePath(a).equals(mine.makePath(b)));
        assertEquals(app.getFilesDir(), new File(mine.makePath(a)).getParentFile());
        File myFile = new File(mine.makePath(a));
        File theirFile = new File(app.getFilesDir(), "other.wav");
        assertTrue(myFile.createNewFile() && theirFile.createNewFile());
        mine.setPath(a, myFile.getPath());
        mine.setDownloaded(a, true);
        theirs.setPath(a, theirFile.getPath());
        theirs.setDownloaded(a, true);
        theirs.setPath(b, "b.wav");
        theirs.setStatus(b, CacheItem.CacheState.QUEUED);
        // Both maps hold a downloaded file for a. The merge keeps mine's path, deletes their file,
        // and reports the deletion to the listener as "from path true". Entry b, which only theirs
        // has, comes across with its QUEUED status.
        mine.merge(theirs);
        assertEquals(myFile.getPath(), mine.getPath(a));
        assertTrue(myFile.exists());
        assertFalse(theirFile.exists());
        assertEquals(List.of(a + " " + theirFile.getPath() + " true"), deleted);
        assertEquals(CacheItem.CacheState.QUEUED, mine.getStatus(b));
        // setError both records the code 404 and tells statusListener that b is now ERROR.
        mine.setError(b, 404);
        assertEquals(List.of(b + " ERROR"), statuses);
        assertEquals(404, mine.getItem(b).error);
        // A key that was never added reports NONE rather than failing.
        assertEquals(CacheItem.CacheState.NONE, mine.getStatus("http://127.0.0.1/none"));
    }
}
