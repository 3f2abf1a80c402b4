/*
 * Base for one-shot background reads of a file. start stores the file and runs doInBackground off
 * the main thread. onPostExecute then hands a non-null result to onValue and a null result to
 * onReady.
 */
package com.bosch.rrc.app.util.content.async;

import android.os.AsyncTask;

import com.bosch.rrc.app.util.content.FailableCallback;

import java.io.File;

public abstract class AsyncFileTask<T> extends AsyncTask<Void, Void, T> {

    private final FailableCallback<T> callback;
    private File file;

    public AsyncFileTask(FailableCallback<T> callback) {
        this.callback = callback;
    }

    /**
     * Call once per task, because an AsyncTask can be executed only once; subclasses read the file
     * stored here through getFile.
     */
    public void start(File file) {
        this.file = file;
        execute();
    }

    protected final File getFile() {
        return file;
    }

    @Override
    protected void onPostExecute(T result) {
        super.onPostExecute(result);
        if (result == null) {
            callback.onReady();
        } else {
            callback.onValue(result);
        }
    }
}
