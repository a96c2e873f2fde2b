/*
 * Deletes the given paths on a background thread and hands the callback on the main thread one
 * result, true only when every deletion succeeded.
 */
package com.mivorio.dev546104.app1025535;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean all = true;
        for (String path : paths) {
            // A failure does not stop the loop; later paths are still deleted, and a path that
            // does not exist counts as a failure.
            all &= new File(path).delete();
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after the background work.
        callback.onDeleteFinished(result);
    }
}
