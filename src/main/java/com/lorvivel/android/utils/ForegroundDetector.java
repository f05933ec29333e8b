/*
 * Tracks whether the app has a resumed activity, using lifecycle callbacks on one registered
 * instance. A resume marks foreground at once. Coming from background, it notifies listeners and,
 * for logged-in users, runs session tagging and syncs on a background executor. A pause schedules
 * a check 500 ms later on the main thread, which marks background and notifies listeners only if
 * no activity resumed in the meantime. The delay keeps a switch between two activities, where one
 * pauses before the next resumes, from counting as leaving the app.
 */
package com.lorvivel.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.internal.EngagementHelper;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.BackgroundExecutor;
import com.lorvivel.internal.SyncManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    public boolean inForeground = false;
    /**
     * True from a pause until the next resume. The delayed check needs both this and inForeground
     * to be true.
     */
    public boolean paused = true;
    public static ForegroundDetector instance;
    /**
     * Bound to the main looper, so delayed checks run on the same thread as the lifecycle
     * callbacks.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the most recent delayed check. Each pause and each resume removes it before
     * anything new is scheduled.
     */
    public Runnable pendingRunnable;
    /**
     * Iteration sees a snapshot, so changing the list while listeners are being notified does not
     * throw.
     */
    public List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Lazily creates and registers the singleton. The application context must be an Application,
     * or an IllegalStateException is thrown.
     */
    public static synchronized ForegroundDetector getInstance(Context context) throws IllegalStateException {
        if (instance != null) {
            return instance;
        }
        Context appContext = context.getApplicationContext();
        if (!(appContext instanceof Application)) {
            throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
        }
        Application application = (Application) appContext;
        if (instance == null) {
            instance = new ForegroundDetector();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        // Captured before the flag is set, so a resume while already in the foreground, such as
        // moving between activities, does nothing further.
        boolean wasBackground = !inForeground;
        inForeground = true;
        if (pendingRunnable != null) {
            // Cancels any pending background check, so a pause followed by a resume within 500 ms
            // is never reported.
            handler.removeCallbacks(pendingRunnable);
        }

        if (wasBackground) {
            final Context appContext = activity.getApplicationContext();
            // from background to foreground
            if (SecurePreferences.getInstance(appContext).isLoggedIn()) {
                BackgroundExecutor.getInstance().runInBackground(appContext, "onActivityResumed", new Runnable() {
                    @Override
                    public void run() {
                        // inForeground is read when the background task runs, not when it was
                        // queued.
                        EngagementHelper.tagSessionEngagement(appContext, inForeground);
                        SyncManager.getInstance().startSync(appContext, true,
                                SyncSource.AppGoesToTheForeground, new SyncType[]{SyncType.CHANNELS,
                                SyncType.ENGAGEMENTS,
                                SyncType.LORVIVEL_USER_ATTRS,
                                SyncType.POST_EVENT});
                        SyncManager.getInstance().startSync(appContext, false,
                                SyncSource.AppGoesToTheForeground, new SyncType[]{SyncType.GENERAL_COMMANDS});
                        DeviceUtils.collectDataWithSync(appContext, SyncSource.AppGoesToTheForeground);
                    }
                });
            }
            // Listeners are notified on the main thread whether or not the user is logged in. A
            // listener that throws is logged, and the others still run.
            for (ForegroundListener listener : listeners) {
                try {
                    listener.onForeground();
                } catch (Exception e) {
                    Logger.logException(activity.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT,
                            "ForegroundWatchdog", "onActivityResumed()", e);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        paused = true;
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        // the app counts as backgrounded only if no activity resumes within the delay
        handler.postDelayed(pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // Both flags must hold, so a second pause with no resume in between does not
                // report background twice.
                if (inForeground && paused) {
                    inForeground = false;
                    EngagementHelper.tagSessionEngagement(activity.getApplicationContext(), inForeground);
                    for (ForegroundListener listener : listeners) {
                        try {
                            listener.onBackground();
                        } catch (Exception e) {
                            Logger.logException(activity.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT,
                                    "ForegroundWatchdog", "onActivityPaused()", e);
                        }
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
