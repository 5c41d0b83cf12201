/*
 * Takes file paths as the execute() arguments and deletes each one in doInBackground. One combined
 * success flag then goes to the optional callback in onPostExecute.
 */
package com.melnetra.radio1077estrie;

import android.os.AsyncTask;

import java.io.File;

/** Deletes cached files on a worker thread and reports the result on the main thread. */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /** Main thread; not called when the task was cancelled. */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    /** callback may be null: then nothing is reported. */
    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** A file that is already gone counts as deleted; a downloader's leftover ".part" file goes too. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null or empty paths are skipped and do not affect the result.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // &= keeps going after a failure. With three paths where the second cannot be
                // deleted, the result is false, but the third file is still deleted.
                success &= !file.exists() || file.delete();
                // The outcome of the ".part" delete is ignored.
                new File(path + ".part").delete();
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
