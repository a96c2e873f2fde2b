/*
 * Exercises the app's background lookups and SetRingtoneService against real local servers. It
 * covers stream status from the radio server and from small HttpServer hosts, tags read through
 * the shadowed MediaMetadataRetriever, and setting each kind of sound as ringtone, notification or
 * alarm. Every async task reports to a Result, whose await idles the main looper until a callback
 * arrives. The radio is started before and stopped after each test, so every test sees a fresh
 * server on port 8765.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer radio;

    @Before
    public void setUp() throws Exception {
        // Serves the fixture folder in place rather than a copy.
        radio = RadioServer.start(8765, Paths.get("stubs/radio/files"));
    }

    @After
    public void tearDown() {
        radio.stop();
    }

    /** What a lookup handed back: the info, or "error URL REASON". */
    private static final class Result implements StreamInfoTask.TrackLoadListener, TrackInfoListener {
        /**
         * value stays null until a callback arrives. done tells a null result apart from no result
         * yet, since a file lookup may report null.
         */
        Object value;
        boolean done;

        @Override
        public void onLoaded(ShoutcastInfo info) {
            value = info;
            done = true;
        }

        @Override
        public void onLoadError(String url, int reason) {
            value = "error " + url + " " + reason;
            done = true;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            value = info;
            done = true;
        }

        /**
         * The tasks deliver their callbacks through the main looper, so each 10 ms pause idles it.
         * After about ten seconds without a callback the assertion fails.
         */
        Object await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(done);
            return value;
        }
    }

    private static ShoutcastInfo streamInfo(String url) throws InterruptedException {
        Result result = new Result();
        new StreamInfoTask(result).execute(url);
        Object value = result.await();
        // The value itself is the failure message, so an error string shows what the lookup
        // reported instead.
        assertTrue(String.valueOf(value), value instanceof ShoutcastInfo);
        return (ShoutcastInfo) value;
    }

    @Test
    public void streamInfoCountsTheListenersAndNamesTheTitleOnAir() throws Exception {
        ShoutcastInfo before = streamInfo(STREAM);
        // No one is connected yet, so the server counts no listeners.
        assertEquals(0, before.currentListeners);
        // Reading from the stream holds a connection open, which the server counts as one listener
        // until it is closed in finally.
        InputStream listener = new URL(STREAM).openStream();
        try {
            assertTrue(listener.read(new byte[100]) > 0);
            ShoutcastInfo during = streamInfo(STREAM);
            assertEquals(1, during.currentListeners);
            assertEquals(1, during.peakListeners);
            assertEquals(1, during.uniqueListeners);
            assertEquals(100, during.maxListeners);
            assertEquals(64, during.bitrate);
            assertEquals(1, during.status);
            // The title on air must be whatever the radio reports at this moment.
            assertEquals(radio.title(), during.getSongTitle());
        } finally {
            listener.close();
        }
    }

    private static HttpServer host(String statusPage) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress. The status page
        // is served at /7.html only when one is given, so host(null) answers that path with
        // HttpServer's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (statusPage != null) {
            server.createContext("/7.html", exchange -> {
                byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    private static String lookupError(String url) throws InterruptedException {
        Result result = new Result();
        new StreamInfoTask(result).execute(url);
        return String.valueOf(result.await());
    }

    @Test
    public void aHostWithoutAStatusPageOrWithABadOneOrNoneAtAllFails() throws Exception {
        HttpServer none = host(null);
        HttpServer bad = host("<html><body>Not a status line</body></html>");
        HttpServer commas = host("<html><body>3,1,9,50,4,128,Song, with, commas</body></html>");
        try {
            String url = "http://127.0.0.1:" + none.getAddress().getPort() + "/live";
            // These cases trace the error reasons: a host without the page gives -1, a page
            // without a status line gives -3, and a port with nothing listening gives -2.
            assertEquals("error " + url + " -1", lookupError(url));
            url = "http://127.0.0.1:" + bad.getAddress().getPort() + "/live";
            assertEquals("error " + url + " -3", lookupError(url));
            // In 3,1,9,50,4,128,Song, with, commas, the first field is the current listener count
            // and the sixth is the bitrate. Everything after the sixth comma, commas included, is
            // the title.
            ShoutcastInfo info = streamInfo("http://127.0.0.1:" + commas.getAddress().getPort() + "/live");
            assertEquals("Song, with, commas", info.getSongTitle());
            assertEquals(3, info.currentListeners);
            assertEquals(128, info.bitrate);
            // The port is read before stop, so the URL names a port where nothing listens any
            // more.
            int closed = none.getAddress().getPort();
            none.stop(0);
            url = "http://127.0.0.1:" + closed + "/live";
            assertEquals("error " + url + " -2", lookupError(url));
        } finally {
            bad.stop(0);
            commas.stop(0);
        }
    }

    @Test
    public void tagsAreReadFromABundledTrackAndFromAFile() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd("Audio586737/playlist_1025535_546104_586737/chime.wav");
        // The host's part: the tags the platform would read from each source.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Result result = new Result();
        new AssetInfoLoader(result).execute(asset);
        TrackInfo tags = (TrackInfo) result.await();
        assertEquals("Chime", tags.title);
        assertEquals("Mivorio", tags.artist);
        assertEquals("Sounds", tags.album);
        assertEquals("2026", tags.year);

        String url = "http://127.0.0.1:8765/files/evening.wav";
        // Only the artist is registered for this URL, and only the artist is checked.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Players");
        result = new Result();
        new FileInfoTask(result).execute(url);
        assertEquals("Players", ((TrackInfo) result.await()).artist);

        // The retriever throws for this path, and the task then reports null rather than an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.wav"), new IllegalArgumentException());
        result = new Result();
        new FileInfoTask(result).execute("/no/such.wav");
        assertNull(result.await());
    }

    /**
     * answers is shared by every setSound call in a test, so each call reads its newest entry.
     */
    private final List<Intent> answers = new ArrayList<>();
    private SetRingtoneService ringtoneService;

    /** Sets the sound through the service; the new media entry's file is written to stored. */
    private Intent setSound(AudioItem item, String folder, int type, OutputStream stored) {
        // The receiver records every answer the service broadcasts locally, success and error
        // alike.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        String prefix = "com.mivorio.dev546104.app1025535.SetRingtoneService.";
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM", item)
                .putExtra(prefix + "AUDIO_FOLDER", folder).putExtra(prefix + "RINGTONE_TYPE", type);
        // create runs the service's onCreate. The content resolver is taken from this instance, so
        // inserts made while handling the intent are recorded on it.
        ringtoneService = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // The host's part: the media provider's file behind the next new entry.
        for (int id = 1; id <= 5; id++) {
            // Every id from 1 to 5 gets the caller's stream, so whichever entry the insert
            // creates, the bytes the service writes land in stored.
            org.robolectric.Shadows.shadowOf(ringtoneService.getContentResolver()).registerOutputStream(
                    android.content.ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), stored);
        }
        // Called directly on this thread, so the service's work is done when it returns.
        ringtoneService.onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so idling is what
        // runs the receiver.
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The receiver is unregistered before the next call registers its own, so the newest entry
        // is this call's answer.
        return answers.get(answers.size() - 1);
    }

    @Test
    public void eachKindOfSoundIsCopiedAddedAndMadeTheDefault() throws Exception {
        AudioItem asset = new AudioItem("chime.wav", "Chime", "", AudioItem.TrackType.ASSET);
        AudioItem remote = new AudioItem("http://127.0.0.1:8765/files/talk.wav", "Talk", "", AudioItem.TrackType.FILE);
        File local = new File(app.getFilesDir(), "local.wav");
        Files.copy(Paths.get("stubs/radio/files/evening.wav"), local.toPath());
        AudioItem file = new AudioItem(local.getPath(), "Local", "", AudioItem.TrackType.FILE);
        // Each case pairs an item with the sound type to set and the file whose bytes the stored
        // copy must equal: the bundled asset, the served file and the local copy.
        Object[][] cases = {
                { asset, RingtoneManager.TYPE_RINGTONE, "src/main/assets/Audio586737/playlist_1025535_546104_586737/chime.wav" },
                { remote, RingtoneManager.TYPE_NOTIFICATION, "stubs/radio/files/talk.wav" },
                { file, RingtoneManager.TYPE_ALARM, "stubs/radio/files/evening.wav" },
        };
        for (Object[] c : cases) {
            int type = (Integer) c[1];
            java.io.ByteArrayOutputStream stored = new java.io.ByteArrayOutputStream();
            Intent answer = setSound((AudioItem) c[0], "Audio586737/playlist_1025535_546104_586737", type, stored);
            assertEquals("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_SET", answer.getAction());
            Uri uri = Uri.parse(answer.getStringExtra("com.mivorio.dev546104.app1025535.SetRingtoneService.RINGTONE_URI"));
            // The URI in the answer must now be the system default for that type.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
            List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts = org.robolectric.Shadows.shadowOf(ringtoneService.getContentResolver()).getInsertStatements();
            android.content.ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            // The newest insert sets only the flag for the requested type. For example, the remote
            // case has IS_NOTIFICATION true and the other two false.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(android.provider.MediaStore.Audio.AudioColumns.IS_ALARM));
            // The bytes written to the provider's stream must equal the source file.
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get((String) c[2])), stored.toByteArray()));
        }
    }

    @Test
    public void aLiveStreamOrAMissingFileIsRefused() {
        AudioItem stream = new AudioItem(STREAM, "Live", "", AudioItem.TrackType.STREAM);
        AudioItem missing = new AudioItem("/no/such.wav", "None", "", AudioItem.TrackType.FILE);
        // Both a STREAM item and a FILE item whose path does not exist must be answered with
        // ERROR.
        for (AudioItem item : new AudioItem[] { stream, missing }) {
            Intent answer = setSound(item, "", RingtoneManager.TYPE_RINGTONE, new java.io.ByteArrayOutputStream());
            assertEquals("com.mivorio.dev546104.app1025535.SetRingtoneService.ERROR", answer.getAction());
        }
        // After both refusals, no ringtone default has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
