/*
 * Phone-state listener that stores signal readings as device-state rows on each signal strength
 * callback, then stops the sync job service's phone state listener. It stores the raw signal
 * strength text and, on API 23 and up, its level. Each is stored only when remote configuration
 * does not blacklist that collector, and is tagged with the continuous source.
 */
package com.lorvivel.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.service.SyncJobService;
import com.lorvivel.internal.Marker;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.RemoteConfig;

import java.util.ArrayList;

public class SignalStrengthListener extends PhoneStateListener {

    public Context context;
    /**
     * Typed as Marker but cast to SyncJobService when unregistering. Any other type makes the cast
     * throw, which is caught below, and unregistering is then skipped.
     */
    public Marker syncService;

    public SignalStrengthListener(Context context, Marker syncService) {
        this.context = context;
        this.syncService = syncService;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        try {
            // Each flag builds its own RemoteConfig from the stored configuration. A collector is
            // recorded only when its name is absent from the blacklist.
            boolean isSignalStrengthEnabled = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context).isNotInCollectorsBlackList("signalStrength");
            boolean isSignalStrengthLevelEnabled = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context).isNotInCollectorsBlackList("signalStrengthLevel");
            ArrayList<ContentValues> contentValues = new ArrayList<>();
            if (isSignalStrengthEnabled)
    			contentValues.add(DeviceStateTableHandler.buildContentValues(context, "signalStrength", signalStrength.toString(), Consts.Source.continuous.name()));
    		// getLevel needs API 23 (M). Below that, only the raw text is stored, even when the
    		// level collector is enabled.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isSignalStrengthLevelEnabled)
    			contentValues.add(DeviceStateTableHandler.buildContentValues(context, "signalStrengthLevel", String.valueOf(signalStrength.getLevel()), Consts.Source.continuous.name()));
			// The list is empty when both collectors are disabled.
			DeviceStateTableHandler.getInstance().insertAll(context, contentValues);
            // Stop listening again
            ((SyncJobService)syncService).telephonyManager.listen(((SyncJobService)syncService).phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Throwable t) {
            // Catches any Throwable, including Errors, and logs it at DEBUG with only its message,
            // which may be null.
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, "MyPhoneStateListener", "onSignalStrengthsChanged()", t.getMessage());
        }
    }
}
