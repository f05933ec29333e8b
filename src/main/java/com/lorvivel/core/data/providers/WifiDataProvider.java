/*
 * Runs Wi-Fi access point scans on demand. The constructor builds a VisibleApScanner and registers
 * this provider as its listener, and both sync and collect check the remote "wifi" blacklist
 * before asking the scanner to start. started holds what startScan returns and is cleared on stop,
 * on error and when the scanner reports onStart.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.ScanCollector;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.VisibleApScanner;

public class WifiDataProvider extends RadioDataProvider {

    public WifiDataProvider(Context context, DataType dataType) {
        super(dataType);
        this.context = context;

        this.collector = createWifiCollector();
        // The scanner's start and error callbacks then arrive here and are passed on to this
        // provider's listener.
        this.collector.setListener(this);
    }

    public ScanCollector createWifiCollector() {
        return new VisibleApScanner(context);
    }

    public void onStart(){
        super.onStart();
        // Resetting after forwarding means a scan that has reported its start no longer counts as
        // started.
        started = false;
    }

    public int sync(boolean fastScan, SyncSource syncSource){
        SecurePreferences prefs = SecurePreferences.getInstance(this.context);
        RemoteConfig rc = new RemoteConfig(prefs.getRemoteConfiguration(), this.context);
        // Repeats the check made inside collect; sync always requests a fast scan and returns 0
        // whether or not one was requested.
        if (rc.isNotInCollectorsBlackList("wifi")) {
            collect(true);
        }
        return 0;
    }

    public void collect(boolean fastScan) {

        SecurePreferences prefs = SecurePreferences.getInstance(context);
        RemoteConfig rc = new RemoteConfig(prefs.getRemoteConfiguration(), context);
        if (rc.isNotInCollectorsBlackList("wifi")) {
            started = ((VisibleApScanner) collector).startScan(fastScan);
        }
    }

    public void stop() {
        collector.stop();
        started = false;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        super.onError(errorCode, errorMessage);
        started = false;
    }

    @Override
    public AbstractScanCommand createCollector() {
        // Used by the base initialize when collection is disabled; it builds a separate scanner
        // rather than reusing collector.
        return new VisibleApScanner(context);
    }

}
