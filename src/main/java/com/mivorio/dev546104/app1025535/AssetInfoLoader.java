/*
 * Reads the tags of a bundled asset from its file descriptor and hands them to a listener.
 * doInBackground uses only the first descriptor, leaves the tag parsing to FileInfoTask.read, and
 * returns null when the retriever throws. onPostExecute passes that result, null included, to the
 * listener.
 */
package com.mivorio.dev546104.app1025535;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track that the app bundles.
 */
public class AssetInfoLoader extends InfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the track's bytes out of the packed asset file; the
            // descriptor alone would start reading at that file's beginning.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return FileInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The descriptor is closed here on every path, so a caller gives up the descriptor
            // when it passes it to execute.
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
