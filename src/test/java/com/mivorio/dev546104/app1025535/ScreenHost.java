/*
 * Stands in for the device around the screen tests. It copies the radio fixtures into a temporary
 * folder and serves them, gives each media source a known duration, routes the app's bindService
 * calls to two in-process services and, in run, carries out the services the app starts. A test
 * builds one host and opens screens through open or start, which call run. It uses await for
 * background work and must call close at the end to stop the server and undo the static state set
 * here.
 */
package com.mivorio.dev546104.app1025535;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

/**
 * The host's part for the screens: the radio server, the media each source holds, the services
 * that the app binds, and running the services it starts, as the system would.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    RadioServer radio;
    /**
     * Both services are created once per host. Their binders are registered in the constructor,
     * and run calls their onStartCommand.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
    /** The screens opened, closed at the end as the system would close them. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** Intents started for services that the host does not run. */
    final List<Intent> unhandled = new ArrayList<>();

    /** The folder the radio serves, a copy of stubs/radio/files that a test may change. */
    final java.nio.file.Path files = Files.createTempDirectory("radio");

    ScreenHost() throws IOException {
        // Files.list holds the directory open, hence the try-with-resources. The cast turns the
        // stream's iterator into a one-shot Iterable for the for-each.
        try (java.util.stream.Stream<java.nio.file.Path> list = Files.list(Paths.get("stubs/radio/files"))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) list::iterator) {
                Files.copy(file, files.resolve(file.getFileName()));
            }
        }
        // The radio listens on 8765, the port every media URL below names.
        radio = RadioServer.start(8765, files);
        // A file descriptor stands for the file it has open, so that a bundled track's media is
        // found whichever descriptor the app opens for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Reads FileDescriptor's private int field by reflection and resolves it through
                // /proc/self/fd, which exists on Linux. The resulting key is the open file's path
                // plus the offset, rather than the descriptor object.
                java.lang.reflect.Field number = java.io.FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
            } catch (ReflectiveOperationException | IOException e) {
                throw new AssertionError(e);
            }
        });
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // onBind(null) yields each service's binder, which is then handed to every bindService for
        // that service.
        bind(AudioService.class, audio.get().onBind(null));
        bind(AudioCacheService.class, cache.get().onBind(null));
        for (String file : new String[] { "morning.wav", "evening.wav", "talk.wav" }) {
            media("http://127.0.0.1:8765/files/" + file);
        }
        media("http://127.0.0.1:8765/stream");
    }

    private void bind(Class<? extends Service> type, IBinder binder) {
        ComponentName name = new ComponentName(app, type);
        // The shadow finds the binder by the intent passed to bindService. Both the plain explicit
        // intent and the one carrying the START action are therefore registered to the same name
        // and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev546104.app1025535.audio.action.START", null, app, type), name, binder);
    }

    /**
     * Starts a new server on the same port and folder, for a test that has stopped the old one.
     */
    void restartRadio() throws IOException {
        radio = RadioServer.start(8765, files);
    }

    static void media(String source) {
        // Robolectric's MediaPlayer shadow prepares only sources it has been told about. Each one
        // here gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The media of a bundled track, as AudioService opens it. */
    void assetMedia(String path) throws IOException {
        // The asset's descriptor, start offset and length form the key. With the constructor's
        // transform applied, it depends on the open file and offset, not on which descriptor
        // object is used.
        AssetFileDescriptor fd = app.getAssets().openFd(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup drives the screen through create, start and resume to visible. The controller is
        // kept so close can end it, and run then handles any service the screen started.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    /** Runs what the app started, until nothing is left. */
    void run() {
        // Idling first lets posted work start its services before the started-service queue is
        // read.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Intents for AudioCacheService with no action, and any intent with the START action,
            // come from bind requests rather than starts, so they are skipped.
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || "com.mivorio.dev546104.app1025535.audio.action.START".equals(intent.getAction())) {
                // Robolectric lists the intents of bindService with the started ones.
                continue;
            }
            if ("com.mivorio.dev546104.app1025535.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                // Downloads run to their end here, so a cancel finds none running (CacheTest
                // cancels a running one).
                unhandled.add(intent);
                continue;
            }
            // The two bound services get a direct onStartCommand call, always with flags 0 and
            // start id 1.
            if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(intent, 0, 1);
            } else {
                try {
                    Class<?> type = Class.forName(name);
                    if (IntentService.class.isAssignableFrom(type)) {
                        // Any other IntentService is built fresh for each intent. Its
                        // onHandleIntent, protected in IntentService, is called through reflection
                        // on the base declaration, which still dispatches to the subclass. It runs
                        // on this thread, so the work is finished before the next intent is read.
                        IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                        // Ids 1 to 5 give each entry the service may insert into the media
                        // provider a throwaway stream to write to.
                        for (int id = 1; id <= 5; id++) {
                            // The media provider's files, for the sounds that SetRingtoneService adds.
                            shadowOf(service.getContentResolver()).registerOutputStream(android.content.ContentUris.withAppendedId(
                                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), new java.io.ByteArrayOutputStream());
                        }
                        java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        handle.setAccessible(true);
                        handle.invoke(service, intent);
                    } else {
                        // Services that are neither bound here nor IntentServices are recorded for
                        // the test to inspect.
                        unhandled.add(intent);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets work it posted start further services, which this same
            // loop then picks up.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for background work (AsyncTasks, lookups) and runs what it posts. */
    void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about ten seconds), running started services and
        // the main looper between checks. done is checked once more before failing.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    void close() {
        // Only screens still alive are paused, stopped and destroyed, so a test may finish a
        // screen itself.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        radio.stop();
        // DataSource's descriptor transform is static, so it is reset here. putCacheMap is static
        // too, and null is put for the shared cache name and for each screen's name.
        DataSource.reset();
        audio.destroy();
        cache.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for (String screen : new String[] { "Audio586737", "Audio586739", "Audio586746", "Audio586749", "Audio586752" }) {
            AudioCacheService.putCacheMap(screen + "_cache.dat", null);
        }
    }
}
