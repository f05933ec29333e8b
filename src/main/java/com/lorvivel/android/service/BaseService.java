/*
 * Base started service that passes each start request to one background HandlerThread.
 * onStartCommand wraps the intent in a Message, and ServiceHandler calls handleIntent on that
 * thread, one message at a time, for subclasses to override. When useJobParameters is set, the
 * intent's job_parameters extra is stored so that onDestroy can report the job finished through
 * the session store before the looper quits. onCreate must run before onStartCommand, because it
 * creates the handler.
 */
package com.lorvivel.android.service;

import android.app.Service;
import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.AppContextHolder;

public class BaseService extends Service {
    public Looper looper;
    public ServiceHandler handler;
    public Logger logger;
    public JobParameters jobParameters = null;
    public boolean useJobParameters = true;

    @Override
    public void onCreate() {
        super.onCreate();
        logger = Logger.getInstance(getApplicationContext());
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onCreate()", null);
        HandlerThread thread = new HandlerThread("BaseService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onDestroy()", null);
        if (jobParameters != null) {
            AppContextHolder.getInstance().sessionStore.finishJob(jobParameters, false);
            jobParameters = null;
        }
        // quitSafely lets messages that are already due be handled before the thread stops, and
        // drops only delayed ones.
        looper.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        logger.log(Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onStartCommand()",
                "intent = " + intent + " Redelivery Flag: " + ((flags & Service.START_FLAG_REDELIVERY) == Service.START_FLAG_REDELIVERY));

        // A null intent arrives when the system restarts this sticky service; in that case the
        // stored parameters are not overwritten.
        if(useJobParameters && intent != null) {
            jobParameters = intent.getParcelableExtra("job_parameters");
        }

        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after it is killed and to deliver a
        // null intent, so handleIntent overrides must accept null.
        return START_STICKY;
    }

    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj);
        }
    }

    public void handleIntent(Intent intent){

    }
}
