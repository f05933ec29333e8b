/*
 * Runs Bluetooth scans on demand. The constructor builds a BluetoothScanCommand and registers this
 * provider as its listener, and both sync and collect check the remote "bt" blacklist before
 * asking the scanner to start. started holds what startScan returns and is cleared on stop, on
 * error and when the scanner reports onStart.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.BluetoothScanCommand;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.ScanCollector;
import com.lorvivel.internal.SecurePreferences;

public class BluetoothDataProvider extends RadioDataProvider {

    public BluetoothDataProvider(Context context, DataType dataType) {
        super(dataType);
        this.context = context;

        this.collector = createRadioCollector();
        // Registering as listener routes the scanner's start and error callbacks here, and from
        // here on to this provider's own listener.
        this.collector.setListener(this);
    }

    public ScanCollector createRadioCollector() {
        return new BluetoothScanCommand(context);
    }

    public void onStart() {
        super.onStart();
        // Resetting after forwarding the start callback means a scan that has reported its start
        // no longer counts as started.
        started = false;
    }

    public int sync(boolean fastScan, SyncSource syncSource) {
        SecurePreferences prefs = SecurePreferences.getInstance(this.context);
        RemoteConfig rc = new RemoteConfig(prefs.getRemoteConfiguration(), this.context);
        // Repeats the check made inside collect; sync always asks for a fast scan and returns 0
        // even when the check skips it.
        if (rc.isNotInCollectorsBlackList("bt")) {
            collect(true);
        }
        return 0;
    }

    public void collect(boolean fastScan) {

        SecurePreferences prefs = SecurePreferences.getInstance(this.context);
        RemoteConfig rc = new RemoteConfig(prefs.getRemoteConfiguration(), this.context);
        if (rc.isNotInCollectorsBlackList("bt")) {
            started = ((BluetoothScanCommand) collector).startScan(fastScan);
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
        return new BluetoothScanCommand(context);
    }
}
