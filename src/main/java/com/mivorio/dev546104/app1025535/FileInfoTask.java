/*
 * Reads title, artist, album and year for one URL or path with MediaMetadataRetriever on a
 * background thread and hands the result, or null on failure, to the listener on the main thread.
 */
package com.mivorio.dev546104.app1025535;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL or a file path.
 */
public class FileInfoTask extends InfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * The tags the retriever reads once its source is set, or null when it has none.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read; http and https sources go through the URL overload
            // with an empty header map, anything else is taken as a local path.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release failures are swallowed so they cannot replace the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener must accept null, which stands for a track that could not be read.
        listener.onTrackInfo(info);
    }
}
