/*
 * Pairs a Bluetooth scanner with a Wi-Fi scanner and waits for both. Each scanner's
 * NetworkCallback, on start or on error, calls onCollectorFinished with id 0 for Bluetooth or 1
 * for Wi-Fi. A scanner excluded by the remote collectors blacklist is marked finished directly by
 * startCollectors. The done flags are shared state guarded by lock and are not reset anywhere in
 * this class.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

/**
 * Runs a Bluetooth scan and a Wi-Fi scan and calls completionListener once both have reported. It then
 * stores the current time under KEY_LAST_SCAN_DATA.
 */
public class LogsCollector extends ScanCollector
{
    public final String TAG = "l5";

    public BluetoothScanCommand bluetoothCollector;
    public VisibleApScanner wifiCollector;

    /**
     * Set only inside onCollectorFinished while holding lock; both must be true before completion
     * is reported.
     */
    public boolean bluetoothDone;
    public boolean wifiDone;
    public Object lock = new Object();

    public NetworkCallback wifiCallback;

    public CompletionCallback completionListener;

    public LogsCollector(Context context, CompletionCallback listener)
    {
        super(context);

        // Completion counts on onStart rather than a separate finish event, so a scanner reporting
        // that it started is enough to mark it done.
        NetworkCallback bluetoothCallback = new NetworkCallback()
        {
            @Override
            public void onStart() {
                onCollectorFinished(LogsCollector.this, 0);
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                onCollectorFinished(LogsCollector.this, 0);
            }
        };
        wifiCallback = new NetworkCallback() {
            @Override
            public void onStart() {
                onCollectorFinished(LogsCollector.this, 1);
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                onCollectorFinished(LogsCollector.this, 1);
            }
        };

        this.bluetoothCollector = new BluetoothScanCommand(context);
        this.wifiCollector = new VisibleApScanner(context);

        this.bluetoothCollector.setListener(bluetoothCallback);
        this.wifiCollector.setListener(wifiCallback);

        completionListener = listener;
    }

    /**
     * id 0 marks Bluetooth and any other id marks Wi-Fi. Clearing the scanner's listener field
     * detaches this collector's callback from that scanner.
     */
    public static void onCollectorFinished(LogsCollector collector, int id) {
        synchronized (collector.lock) {
            if (id == 0) {
                collector.bluetoothDone = true;
                collector.bluetoothCollector.listener = null;
            } else {
                collector.wifiDone = true;
                collector.wifiCollector.listener = null;
            }

            // The completion callback runs before the timestamp is written, and both run while
            // holding lock. With a null completionListener, no timestamp is stored.
            if (collector.wifiDone && collector.bluetoothDone && (collector.completionListener != null)) {
                collector.completionListener.onComplete();
                final SecurePreferences mProtectedPreferences =
                        SecurePreferences.getInstance(collector.context);

                long currentTimeStamp = LorvivelTimeStampUtil.getInstance().getTime(collector.context);
                mProtectedPreferences.prefs.edit()
                        .putLong("KEY_LAST_SCAN_DATA", currentTimeStamp)
                        .apply();
            }
        }
    }

    public boolean isCollecting() {
        return bluetoothCollector.running || wifiCollector.running;
    }

    @Override
    public boolean start() {
        return(startCollectors());
    }

    @Override
    public void stop()
    {
        bluetoothCollector.stop();
        wifiCollector.stop();
    }

    public boolean startCollectors()
    {
        // result is true when at least one startScan call returned true. Blacklisted or already
        // running scanners add nothing, so false means nothing new was started.
        boolean result = false;

        final SecurePreferences mProtectedPreferences =
                SecurePreferences.getInstance(context);

        String remoteConfiguration = mProtectedPreferences.getRemoteConfiguration();
        RemoteConfig remoteConfig = new RemoteConfig(remoteConfiguration, context);

        // A scanner that is already running is neither restarted nor marked finished here; its own
        // callback is left to do that.
        if(!bluetoothCollector.running) {
            final boolean isNotInBlackListBt = remoteConfig.isNotInCollectorsBlackList("bt");
            if(isNotInBlackListBt) {
                result |= bluetoothCollector.startScan(false);
            }
            else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                        Logger.Category.DATA, Logger.Type.DEFAULT,
                        TAG, "start()", "Doesn't collect bluetooth logs according to collector black list");
                onCollectorFinished(this, 0);
            }
        }
        if(!wifiCollector.running) {
            final boolean isNotInBlackListWifi = remoteConfig.isNotInCollectorsBlackList("wifi");
            if(isNotInBlackListWifi) {
                result |= wifiCollector.startScan(false);
            }
            else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG,
                        Logger.Category.DATA, Logger.Type.DEFAULT,
                        TAG, "start()", "Doesn't collect wifi logs according to collector black list");
                onCollectorFinished(this, 1);
            }
        }
        return result;
    }
}
