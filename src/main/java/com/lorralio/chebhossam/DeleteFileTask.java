package com.lorralio.chebhossam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener on the main thread whether it did.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean done);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean done = false;
        if ((paths.length > 0) && (paths[0] != null))
            done = new File(paths[0]).delete();
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (listener != null)
            listener.onDeleted(done);
    }
}
