/*
 * IntentService that records a finished download in a named cache file. It uses the map already
 * registered for that file. If there is none, it reads the file, or starts an empty map when the
 * file does not exist, and registers it. It then marks the key downloaded at the given path and
 * rewrites the file, showing the shared save notification while it works.
 */
package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks EXTRA_KEY
 * downloaded at EXTRA_PATH in the map of EXTRA_AUDIO_CACHE_FILENAME, saves it, and answers SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev546104.app1025535.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String answer = "SAVED";
        try {
            // A registered map is updated in place, so any in-memory changes to it are written
            // along with this one.
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a new map is used, and the write below
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
                AudioCacheService.putCacheMap(file, map);
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setDownloaded(key, true);
            // setStatus also notifies this map's statusListener, if one is set.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
        } catch (IOException e) {
            answer = "ERROR";
        }
        stopForeground(true);
        // All request extras are echoed back, so the receiver can match the answer to its key,
        // path and file. A read, parse or write failure answers ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
