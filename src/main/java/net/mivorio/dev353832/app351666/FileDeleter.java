/*
 * Runs the deletions on AsyncTask's background thread and passes the combined result to a callback
 * on the main thread.
 */
package net.mivorio.dev353832.app351666;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were removed.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is false.
        boolean deleted = paths.length > 0;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after one delete fails.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onComplete(deleted);
        }
    }
}
