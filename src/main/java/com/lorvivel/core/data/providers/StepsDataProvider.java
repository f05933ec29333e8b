/*
 * Collects step data through one of two collectors, chosen at construction by whether location is
 * enabled. collect starts that collector only for fast requests made while the app is not in the
 * foreground and "steps" is not blacklisted. The inherited start passes a non-fast request, so it
 * does nothing on its own. setStepsSource labels the step collector and, if the managed provider's
 * sync fails, builds a fresh provider to collect.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.DataProviderManager;
import com.lorvivel.internal.LocationEnabledChecker;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.StepCounter;
import com.lorvivel.internal.StepsCollector;
import com.lorvivel.internal.BaseStepsCollector;

public class StepsDataProvider extends ManualDataProvider {
    public AbstractScanCommand stepCollector;

    public StepsDataProvider(Context context) {
        super(DataType.STEPS);
        this.context = context;
        if(LocationEnabledChecker.isLocationEnabled(context)) {
            StepCounter.unregisterStepListener(this.context);
            this.stepCollector = new StepsCollector(this.context);
        } else {
            this.stepCollector = new StepCounter(this.context);
        }
    }

    @Override
    public void collect(boolean fastScan) {
        if (fastScan) {
            if(!SecurePreferences.getInstance(context).isAppInForeground()){
                SecurePreferences prefs = SecurePreferences.getInstance(this.context);
                RemoteConfig rc = new RemoteConfig(prefs.getRemoteConfiguration(), this.context);
                if (rc.isNotInCollectorsBlackList("steps")) {
                    this.stepCollector.start();
                }
            }
        }
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public AbstractScanCommand createCollector() {
        // Used only by the base initialize when collection is disabled; collect and stop use
        // stepCollector, not this result.
        return new BaseStepsCollector(context);
    }

    public void stop() {
        stepCollector.stop();
        started = false;
    }

    public static void setStepsSource(Context context, String source) {
        DataProviderManager dataProviderManager = DataProviderManager.getInstance();
        // May be null, in which case labelling waits for the fallback below.
        DataProvider stepsProvider = dataProviderManager.getProvider(DataType.STEPS);
        if (stepsProvider != null) {
            AbstractScanCommand sc = ((StepsDataProvider) stepsProvider).stepCollector;
            if (sc != null) {
                ((BaseStepsCollector) sc).label = source;
            }
        }
        // Any non-zero result leads to a new provider on the application context, which is
        // labelled and collects once, fast, if the manager allows it.
        boolean providerNotStarted = DataProviderManager.getInstance().syncProvider(true, DataType.STEPS, null) != 0;
        if (providerNotStarted) {
            stepsProvider = new StepsDataProvider(context.getApplicationContext());
            AbstractScanCommand sc = ((StepsDataProvider) stepsProvider).stepCollector;
            if (sc != null) {
                ((BaseStepsCollector) sc).label = source;
            }
            if (stepsProvider.context != null && DataProviderManager.isAllowed(stepsProvider.context)) {
                ((StepsDataProvider) stepsProvider).collect(true);
            }
        }
    }

    public int sync(boolean fastScan, SyncSource syncSource) {
        // Always returns 0, even when collect skipped the start.
        collect(fastScan);
        return 0;
    }

}
