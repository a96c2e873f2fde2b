/*
 * IntentService that handles each load request on its worker thread. It parses the named private
 * file into an AudioCacheMap and registers it with AudioCacheService only when parsing succeeds.
 * The outcome is sent as a local broadcast whose action is PREFIX plus the answer word. The file
 * name and the caller's merge-and-delete flag go back with it, so the receiver can tell which
 * request the answer is for.
 */
package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file named by EXTRA_FILENAME, registers its map with AudioCacheService under
 * that name, and answers LOADED, FILE_NOT_FOUND or ERROR (with the request's merge flag).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev546104.app1025535.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks, decodes it as UTF-8 and parses it. A
     * JSON error or an unknown state name (IllegalArgumentException from valueOf) becomes an
     * IOException. A FileNotFoundException from openFileInput is not caught here and reaches the
     * caller unchanged.
     */
    static AudioCacheMap read(Context context, String file) throws IOException {
        try (FileInputStream in = context.openFileInput(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // LOADED stays only if read and putCacheMap finish. FileNotFoundException is a subclass of
        // IOException, so its catch must come first or it would be answered as ERROR.
        String answer = "LOADED";
        try {
            AudioCacheService.putCacheMap(file, read(this, file));
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        // The merge flag defaults to false when the request did not carry it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + answer)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, file)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
