/*
 * Defines the lifecycle shared by the providers: a data type, an optional AbstractScanCommand
 * collector, a listener that receives forwarded start and error callbacks, and a started flag.
 * start consults isCollectionEnabled, which reads the remote configuration for the global switch
 * and for the blacklist entry named by getTypeName. Enabled providers start their collector, and
 * disabled ones go through initialize. Subclasses supply createCollector, stop and sync, and must
 * set context before any of these run, because every configuration lookup reads it.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.internal.AbstractScanCommand;
import com.lorvivel.internal.NetworkCallback;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.SecurePreferences;

public abstract class DataProvider implements NetworkCallback {
    public Context context;

    public AbstractScanCommand collector;
    public NetworkCallback listener;

    public DataType dataType;
    public boolean started;

    public enum DataType {
        BLUETOOTH,
        WIFI,
        BT_WIFI,
        STEPS,
        LOCATION,
        AR,
        FENCE,
        TRANSIT,
        AWARENESS,
        NETWORK_DISCOVERY;
    }

    /**
     * Called by initialize and by some subclass constructors; it may return null, which initialize
     * tolerates.
     */
    public abstract AbstractScanCommand createCollector();
    public abstract void stop();

    public abstract int sync(boolean fastScan, SyncSource syncSource);

    public DataProvider(DataType dataType) {
        this.dataType = dataType;
        this.started = false;
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    public void start() {
        if (this.isCollectionEnabled()) {
            if (collector != null) {
                collector.start();
            }
            // started becomes true even when collector is null, as for providers that build none.
            this.started = true;
        } else {
            initialize();
        }
    }

    public final String getTypeName() {
        // BT_WIFI, AR, FENCE and AWARENESS fall to the default branch, so all four are checked
        // against the same blacklist name.
        switch (this.dataType) {
            case BLUETOOTH:
                return "bt";
            case WIFI:
                return "wifi";
            case LOCATION:
                return "location";
            case STEPS:
                return "steps";
            case TRANSIT:
                return "transit";
            case NETWORK_DISCOVERY:
                return "networkDiscover";
            default:
                return "";
        }
    }

    /**
     * When collection is disabled, creates a collector instance once and calls stop on it.
     */
    public void initialize() {

        if (!this.isCollectionEnabled()) {

            SecurePreferences prefs = SecurePreferences.getInstance(this.context);
            // The key is the enum constant name with 495 appended, for example WIFI495, so each
            // data type is flagged separately.
            String key =   this.dataType.name() + 495;
            if (!prefs.prefs.getBoolean(key, false)) {

                AbstractScanCommand command = createCollector();
                if (command != null) {
                    command.stop();
                }
                // The flag is written even when createCollector returned null, so the stop pass is
                // not repeated while the flag stays set.
                prefs.prefs.edit().putBoolean(key, true).apply();

            }

        }

    }

    public boolean isCollectionEnabled() {
        SecurePreferences prefs = SecurePreferences.getInstance(this.context);
        RemoteConfig rc = new RemoteConfig(prefs.getRemoteConfiguration(), this.context);
        // Both the global collection switch and the per-type blacklist must allow it. A new
        // RemoteConfig is built from the stored configuration on each call, and the result is
        // logged at debug level.
        boolean isEnabled = rc.isDataCollectionEnabled()
                && rc.isNotInCollectorsBlackList(getTypeName());

        Logger.log(this.context.getApplicationContext(),
                Logger.Level.DEBUG,
                Logger.Category.DEFAULT,
                Logger.Type.DEFAULT,
                this.getClass().getSimpleName(),
                "isCollectionEnabled()",
                getTypeName() + " collector is " + isEnabled);
        return isEnabled;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
    }
}
