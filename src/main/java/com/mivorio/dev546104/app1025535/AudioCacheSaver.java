/*
 * IntentService that saves one registered cache map. onHandleIntent goes foreground, looks the map
 * up in AudioCacheService by file name, and writes its JSON over that file. It then leaves
 * foreground and broadcasts PREFIX plus SAVED or ERROR with the file name. startForeground and
 * write are static so AudioCacheUpdater can reuse them.
 */
package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file of the app's private storage,
 * and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Answer actions are this prefix followed by SAVED or ERROR.
     */
    static final String PREFIX = "com.mivorio.dev546104.app1025535.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started as a foreground service: it shows the cache's notification while it works.
     */
    static void startForeground(android.app.Service service) {
        // This service and AudioCacheUpdater post under the same notification id, so their
        // notifications share one slot.
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .build());
    }

    static void write(Context context, String file, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing content. toJson builds the whole text under the map's
        // lock, so the file holds one snapshot of the map. A JSON failure is rethrown as
        // IOException.
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String answer = "SAVED";
        try {
            // A file name with no registered map is answered as ERROR, and nothing is written.
            if (map == null) {
                throw new IOException("No cache map for " + file);
            }
            write(this, file, map);
        } catch (IOException e) {
            answer = "ERROR";
        }
        // On both outcomes, foreground ends and its notification is removed before the answer is
        // sent.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, file));
    }
}
