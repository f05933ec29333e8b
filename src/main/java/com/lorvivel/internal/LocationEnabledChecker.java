package com.lorvivel.internal;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/**
 * Tells whether the device's location services are on.
 */
public class LocationEnabledChecker {

    /**
     * From API 28 the system's location switch; before that, whether the GPS or the network
     * provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
