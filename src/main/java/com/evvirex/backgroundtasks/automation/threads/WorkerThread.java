/*
 * A HandlerThread with a public handler bound to its looper. Callers start the thread and then
 * call prepareHandler; work posted to handler after that runs on this thread in order.
 */
package com.evvirex.backgroundtasks.automation.threads;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread with a handler that takes the work posted to it in order.
 */
public class WorkerThread extends HandlerThread {

    public Handler handler;

    public WorkerThread(String name) {
        super(name);
    }

    public void prepareHandler() {
        // Must follow start(): getLooper gives the looper of a started thread, waiting until that
        // looper is ready.
        handler = new Handler(getLooper());
    }
}
