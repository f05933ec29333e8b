/*
 * Logs an uncaught exception as a warning through the application context, then forwards it to the
 * previous handler so the default crash handling still runs; when there is no previous handler, it
 * only logs.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;

public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    public final Thread.UncaughtExceptionHandler defaultHandler;
    public final Context context;

    public UncaughtExceptionLogger(AppContextHolder taskScheduler, Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.logException(context.getApplicationContext(), Logger.Level.WARNING, Logger.Category.DEFAULT, "s3",
                            "init()", e);

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
