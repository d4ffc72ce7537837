/*
 * Runs File.delete for the first given path on a background thread and hands the boolean result to
 * the callback on the main thread.
 */
package com.calrovel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
@SuppressWarnings("deprecation")
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteFileCallback {
        void onComplete(boolean didDelete);
    }

    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. A file that is already missing reports false, unlike
        // AudioCacheMap.trim.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean didDelete) {
        callback.onComplete(didDelete);
    }
}
