/*
 * Holds lookup tasks for one content file until that file is known, then starts them with it.
 * requestOrQueue starts a task at once when a file is set. Otherwise it calls the callback's
 * onUnavailable and keeps the task, and setContentDir starts every kept task once a non-null file
 * arrives.
 */
package com.bosch.rrc.app.util.content;

import com.bosch.rrc.app.util.content.async.AsyncFileTask;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {
    private File contentDir;

    private final BlockingQueue<AsyncFileTask> pendingRequests = new LinkedBlockingQueue<>();

    private void flushPending(){
        if(contentDir != null) {
            for (AsyncFileTask task : pendingRequests) {
                task.start(contentDir);
            }
            // Cleared after starting, so each kept task starts once.
            pendingRequests.clear();
        }
    }

    public void requestOrQueue(FailableCallback<?> callback, AsyncFileTask task) {
        File contentDir = RequestQueue.this.contentDir;

        if (contentDir == null) {
            callback.onUnavailable();
            pendingRequests.add(task);
        } else {
            task.start(contentDir);
        }
    }

    public void setContentDir(File contentDir) {
        this.contentDir = contentDir;
        flushPending();
    }
}
