/*
 * Filters log entries and queues them for storage in the logs table. Each call builds a LogEntry
 * stamped with the SDK time and the process and thread ids. dispatch compares the entry's level
 * with a level name read from secure preferences, WARNING by default. If the level passes and a
 * background-logging flag is set, it hands the formatted line to a single-thread executor that
 * writes it through LogWriterTask.
 */
package com.lorvivel.android.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.SecurePreferences;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Logger  {
    public static Logger instance = null;
    public Context context;
    public String logsDirectory;
    public ThreadPoolExecutor executor;


    public Logger(Context context) {
        // Keeps the application context, so the long-lived logger does not hold an activity.
        this.context = context.getApplicationContext();
        logsDirectory = context.getFilesDir().getAbsolutePath() + "/logs/";
        PreferenceManager.getDefaultSharedPreferences(this.context);
        // Log entries that do not fit into the queue are silently dropped
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(500), new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            }
        });

    }

    /**
     * Lazily creates the shared logger from the first context passed. Later contexts are ignored.
     */
    public static Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context);
        }
        return instance;
    }

    /**
     * Order matters, because dispatch compares ordinals: a lower ordinal is more severe, from
     * ASSERT at 0 to VERBOSE at 5.
     */
    public enum Level {
        ASSERT, ERROR, WARNING, INFO, DEBUG, VERBOSE
    }

    public enum Category {
        DEFAULT, SERVICE, JOB_SERVICE, COMMAND, RECEIVER, AUTHENTICATION, DATABASE, DATA, SUBSCRIPTION, GEOFENCE,
        UTILS, EXECUTOR, NETWORK, ENGAGEMENT, SYNC_MANAGER, SYSTEM, EXTERNALS, ENCRYPTION, CREDENTIALS
    }

    public enum Type {
        DEFAULT, CALLBACK, LOCATION, EXCEPTION, SCAN, SYNC, PENDING_COMMAND, WAKEUP, AR, STORAGE, SENSOR,
        STATE, LORVIVEL, NETWORK, MONITORING, TAPPI
    }


    public static class LogEntry {

        /**
         * These defaults apply only to entries built directly. Both log methods overwrite all six
         * fields, possibly with null.
         */
        public Level level = Level.VERBOSE;
        public Category category = Category.DEFAULT;
        public Type type = Type.DEFAULT;
        public String tag;
        public String method;
        public String message;
        public final Object lock = new Object();
        /**
         * Per-thread re-entry guard. Reporting a bad level name calls logException, which
         * dispatches a new entry that reads the same bad name. The guard makes that nested call
         * skip the report and fall back to WARNING.
         */
        private static final ThreadLocal<Boolean> reportingLevelError = new ThreadLocal<Boolean>();

        public long timestamp;
        public int pid;
        public long threadId;


        public LogEntry(final Context context) {
            // The SDK time value, integer-divided by 1000.
            long time = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000;
            timestamp = time;
            pid = android.os.Process.myPid();
            threadId = Thread.currentThread().getId();
        }


        /**
         * Reads the threshold on every call, so a changed preference takes effect on the next
         * entry.
         */
        public void dispatch(Context context) {
            try {
                synchronized (lock) {
                    String tag = category.name();
                    Logger logger = Logger.getInstance(context);
                    SecurePreferences store = SecurePreferences.getInstance(context);
                    String levelName = store.prefs.getString("log_level", null);
                    Level preferredLogLevel;
                    if (TextUtils.isEmpty(levelName)) {
                        // A missing or empty preference means WARNING, which lets ASSERT, ERROR
                        // and WARNING through.
                        preferredLogLevel = Level.WARNING;
                    } else {
                        try {
                            preferredLogLevel = Level.valueOf(levelName);
                        } catch (IllegalArgumentException e) {
                            if (reportingLevelError.get() == null) {
                                reportingLevelError.set(Boolean.TRUE);
                                try {
                                    logException(store.context, Level.ERROR, Category.DEFAULT,
                                            "Preferences", "getLogLevel()", e);
                                } finally {
                                    reportingLevelError.remove();
                                }
                            }
                            preferredLogLevel = Level.WARNING;
                        }
                    }
                    boolean shouldLogInBackground = SecurePreferences.getInstance(context).shouldSendBackgroundLogForce();
                    // With threshold WARNING (ordinal 2), an ERROR entry (1) is queued and an INFO
                    // entry (3) is dropped. Nothing is queued when the background flag is false.
                    if (this.level.ordinal() <= preferredLogLevel.ordinal() && shouldLogInBackground) {
                        logger.executor.execute(new LogWriterTask(logger, this.toString(), this.category, this.level.name()));
                    }



                }
            } catch (Exception e) {
                // Exceptions from the preference lookup or the submission are printed and not
                // rethrown.
                e.printStackTrace();
            }

        }

        @Override
        public String toString() {
            // Produces "timestamp : pid-threadId : level : category : type : " and then tag,
            // method and message, each only when non-empty. For example: "123 : 42-7 : ERROR :
            // DEFAULT : EXCEPTION : Preferences : getLogLevel() : ...".
            StringBuilder builder = new StringBuilder(String.valueOf(timestamp));
            builder.append(" : ");
            builder.append(String.valueOf(pid)).append("-").append(String.valueOf(threadId));
            builder.append(" : ");
            builder.append(level).append(" : ");
            builder.append(category).append(" : ");
            builder.append(type).append(" : ");
            if (!TextUtils.isEmpty(tag)) {
                builder.append(tag).append(" : ");
            }
            if (!TextUtils.isEmpty(method)) {
                builder.append(method).append(" : ");
            }
            if (!TextUtils.isEmpty(message)) {
                builder.append(message);
            }
            return builder.toString();
        }
    }

    /**
     * Synchronized on the instance, while the static variants lock the class, so the two kinds of
     * call do not exclude each other.
     */
    public synchronized void log(Level level, Category category, Type type, String tag, String method, String message) {
        LogEntry entry = new LogEntry(context);
        entry.level = level;
        entry.category = category;
        entry.type = type;
        entry.tag = tag;
        entry.method = method;
        entry.message = message;
        entry.dispatch(context);

    }

    public synchronized static void log(Context context, Level level, Category category, Type type, String tag, String method, String message) {
        LogEntry entry = new LogEntry(context);
        entry.level = level;
        entry.category = category;
        entry.type = type;
        entry.tag = tag;
        entry.method = method;
        entry.message = message;
        entry.dispatch(context.getApplicationContext());
    }

    public void logException(Level level, Category category, String tag, String method, Throwable t) {
        logException(context, level, category, tag, method, t);
    }

    public synchronized static void logException(Context context, Level level, Category category, String tag, String method, Throwable t) {
        // Flattens toString and every stack frame into one string with no newlines, each frame
        // prefixed by a tab and "at". Causes are not included.
        StringBuilder exception = new StringBuilder(t.toString());
        for (StackTraceElement element : t.getStackTrace()) {
            exception.append("\tat ").append(element);
        }
        log(context, level, category, Type.EXCEPTION, tag, method, exception.toString());
    }
}
