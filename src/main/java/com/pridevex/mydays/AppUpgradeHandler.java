package com.pridevex.mydays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Acts only on ACTION_MY_PACKAGE_REPLACED, which follows an update of this app. Other actions are
 * ignored.
 */
public class AppUpgradeHandler extends BroadcastReceiver {

    private static final String TAG = "AppUpgradeHandler";
    private static final String VERSION_PREFS_NAME = "version";
    private static final String PREF_NAME_PREV_VERSION_CODE = "last_upgrade_version_code";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive() called with: [" + intent.getAction() + "]");

        /////////////////////////////
        // after upgrade
        /////////////////////////////
        if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // update the "General" user properties in analytics
            DBHelper dataBase = new DBHelper(context, "Default_User");
            Analytics.updateGeneralUserProperties(context, dataBase);

            // check if upgrading from the old app UI
            checkIfUpgradeFromOldAppUI(context);


            // authenticate lorvivel:
            LorvivelConnection.getInstance().initLorvivelConnection(context, null);
            // With an existing Lorvivel session, FCM is registered. Otherwise background
            // authentication is started instead.
            if (LorvivelConnection.getInstance().isLoggedIn()) {
                LorvivelConnection.getInstance().registerFcm();
            } else {
                LorvivelConnection.getInstance().authenticateBackground(context, null);
            }

        } // after upgrade specific code

    }



    /**
     * -1 means no version was ever stored. An existing database with no stored version counts as
     * an upgrade from the old UI. The version is saved last, because saving it first would make
     * the stored and current codes equal.
     */
    public static void checkIfUpgradeFromOldAppUI(Context pContext) {
        SharedPreferences settings = pContext.getSharedPreferences(VERSION_PREFS_NAME, Context.MODE_PRIVATE);
        int lastUpgradeVersionCode = settings.getInt(PREF_NAME_PREV_VERSION_CODE, -1);
        int currentVersionCode = getVersion(pContext);

        if (DBHelper.isDatabaseExists(pContext)  // data exists
                && (lastUpgradeVersionCode == -1))  { // no version code stored yet

            // upgrade from the old app UI: set theme index 4
            ThemeServices.setThemeIndex(pContext, 4);
        } else {
            // The version is saved afterwards, so this runs once per move to 143.
            if ((currentVersionCode == 143) && (lastUpgradeVersionCode != 143) && (lastUpgradeVersionCode != -1)) {
                // upgraded to version code 143 from another stored version: set theme index 4
                ThemeServices.setThemeIndex(pContext, 4);
            }
        }


        // remember new version
        setAppVersion(pContext);
    }


    /**
     * Stores the current app version code in preferences.
     */
    public static void setAppVersion(Context pContext) {
        SharedPreferences settings = pContext.getSharedPreferences(VERSION_PREFS_NAME, Context.MODE_PRIVATE);
        int currVersion = getVersion(pContext);
        // commit() writes synchronously, before the receiver returns.
        settings.edit().putInt(PREF_NAME_PREV_VERSION_CODE, currVersion).commit();
    }

    /**
     * Get the version of the application
     * @return the version code, or 0 if the package is not found
     */
    private static int getVersion(Context pContext) {
        PackageInfo packageInfo;
        // 0 is returned, and then stored, when the package lookup fails.
        int version = 0;
        try {
            packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

}
