package com.lorvivel.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lorvivel.android.receiver.LorvivelReceiver;

public class GcmRegistration {
    public String registrationId;

    /**
     * The app versionCode is saved next to the ID so loadRegistrationId can discard it after an
     * app update. commit() writes synchronously.
     */
    public final void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("PROPERTY_REG_ID", regId);
        ed.putInt("PROPERTY_APP_VERSION", appVersion);
        ed.commit();
    }

    /**
     * The app's own package should always be found. If it is not, the checked exception becomes an
     * unchecked RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns "" when nothing is stored or the stored version differs from the installed one.
     * Callers treat "" as needing a new registration.
     */
    public final String loadRegistrationId(Context context) {
        String regId = "";
        final SharedPreferences prefs = context.getSharedPreferences("GCM_PREFS", Context.MODE_PRIVATE);
        regId = prefs.getString("PROPERTY_REG_ID", "");
        if (regId.isEmpty()) {
            return "";
        }
        // A missing version defaults to Integer.MIN_VALUE, so it does not match a normal
        // versionCode.
        int registeredVersion = prefs.getInt("PROPERTY_APP_VERSION",
                Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return regId;
    }

    /**
     * The explicit component limits delivery to LorvivelReceiver in this package. registrationId is
     * sent as-is and may be null.
     */
    public void broadcastRegistrationId(Context context) {
        Intent intent = new Intent("com.lorvivel.android.ACTION_GCM_REGISTRATION_ID_UPDATED");
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", registrationId);
        intent.setComponent(new ComponentName(context, LorvivelReceiver.class));
        intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        context.sendBroadcast(intent);
    }
}
