/*
 * Runs a caller's Runnable on a new HandlerThread named by the caller, one thread per call,
 * reached through a lazily created shared instance. Errors while starting the thread are printed
 * and, when a context is given, also logged.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lorvivel.android.utils.Logger;

public class BackgroundExecutor {

    public static BackgroundExecutor instance;

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public void runInBackground(Context context, String name, Runnable runnable) {
        try {
            HandlerThread handlerThread = new HandlerThread(name);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            Handler handler = new Handler(looper);

            handler.post(runnable);

            // quitSafely still lets the runnable posted just above run, then stops the looper so
            // the thread ends instead of idling.
            handler.getLooper().quitSafely();

        } catch (Exception e) {
            e.printStackTrace();

            if (context != null) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.SERVICE, "t0", "onStartCommand()", e);
            }
        }
    }
}
