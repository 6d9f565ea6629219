package com.Seltelor.seltelor.utilities;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * @file SeltelorWorksThread.java
 * shared background handler thread for sub tasks.
 * @class SeltelorWorksThread
 */
public class SeltelorWorksThread {
    private static final HandlerThread sWorksThread = new HandlerThread("seltelor-works");
    static {
        // The thread must start before sWorker is built below, so its looper exists. Posted tasks
        // run one at a time, off the main thread.
        sWorksThread.start();
    }

    private static final Handler sWorker = new Handler(sWorksThread.getLooper());

    public static Handler getHandler() {
        return sWorker;
    }
}
