/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track, its asset
 * folder and the sound type from PREFIX-keyed extras, copies the track's bytes into shared storage
 * through addSound(), and points the system default for that type at the new MediaStore entry.
 * Every outcome, success or failure, ends in one local broadcast that carries the sound type, so
 * listeners can match an answer to their request.
 */
package com.mivorio.dev546104.app1025535;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * folder for that kind of sound as a MediaStore entry of that kind, and makes it the default.
 * Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev546104.app1025535.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // RingtoneManager type constants; a missing extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            // A live stream has no fixed bytes to copy, so it is refused through the same error
            // answer as a failed copy.
            if (item == null || item.trackType.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, getString(R.string.ringtone)));
            }
            Uri uri = addSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            answer = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | SecurityException e) {
            answer = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Both answers carry the category and the requested type, so one receiver filter catches
        // them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    /**
     * Copies the track (a bundled asset, a URL or a file) into the shared folder for its kind of
     * sound and adds it to the MediaStore as that kind.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Notifications and alarms get their own folders; every other type lands in the ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Uses the text after the last '/' as the file name; a url with no '/' is used whole.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the file extension; an unknown extension leaves it null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A bundled asset is opened under the playlist folder when one is given, a remote track
        // over the network, and anything else as a local file path.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                : item.isRemote() ? new URL(item.url).openStream() : new FileInputStream(item.url)) {
            Uri uri;
            OutputStream out;
            // From Android Q on, the entry is created first with a relative path, and the bytes
            // are written through the content resolver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before Q, the file is written straight into the public folder, and its absolute
                // path goes in DATA when it is registered.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Either step can fail by returning null; the copy is then reported as unable to add
            // the sound.
            if (uri == null || out == null) {
                throw new IOException(getString(R.string.unable_to_add_sound, item.title));
            }
            // Copies in 8 KB chunks, and the try block closes the output whichever way the copy
            // ends.
            try (OutputStream target = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    target.write(buffer, 0, n);
                }
            }
            return uri;
        }
    }
}
