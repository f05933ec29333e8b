/*
 * Handles connectivity broadcasts, but only for a logged-in user. It optionally collects telephony
 * state and schedules a CommandService command while the network is available. It also records
 * Wi-Fi router connections. The static lastWifiInfo carries the last connected Wi-Fi between
 * broadcasts. A Wi-Fi connection stores it and inserts a row flagged true; a later broadcast with
 * no active network, or a connected mobile network, inserts that saved router again flagged false
 * and clears it.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.VisibleAccessPointsTableHandler;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.CommandScheduler;
import com.lorvivel.internal.SecurePreferences;

/**
 * Event based
 * This class handle broadcasts of wifi connections events.
 * Collecting router information and storing it in Database.
 * Also schedules a command when the network is available.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so the remembered Wi-Fi is shared by all instances of this receiver.
     */
    public static WifiInfo lastWifiInfo;
    /**
     * Guards the read and update of lastWifiInfo within one receiver instance.
     */
    public Object lock = new Object();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // If the user is not logged in, there is no need to continue with the program flow.
        if (!SecurePreferences.getInstance(context).isLoggedIn()) {
            return;
        }

        final Context app = context.getApplicationContext();

        // The forced collection runs before any network check, so it happens even with no network
        // available.
        if(SecurePreferences.getInstance(app).shouldSendBackgroundLogForce()){
            DeviceStateCollector.collectTelephonyState(app,
                    Consts.Source.onChange,
                    true);
        }

        if (DeviceUtils.isNetworkAvailable(app)) {
            Logger.log(app, Logger.Level.INFO, Logger.Category.UTILS, Logger.Type.NETWORK, "LorvivelUtils", "onNetworkBecomeAvailable()", null);
            Intent openSessionIntent = new Intent(app, CommandService.class);
            openSessionIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 28);
            // Scheduled on every broadcast while a network is available, not only when the network
            // state changes.
            CommandScheduler.scheduleCommand(app.getApplicationContext(), openSessionIntent);
        }

        Context appContext = app.getApplicationContext();
        synchronized (lock) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Logger.log(appContext, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.NETWORK, "ConnectivityBroadcastReceiver", "onReceive()", "no connectivity manager");
                // When either system service is missing, the Wi-Fi bookkeeping is skipped and
                // lastWifiInfo keeps its value.
                return;
            }
            // get details
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                Logger.log(appContext, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.NETWORK, "ConnectivityBroadcastReceiver", "onReceive()", "no wifi manager");
                return;
            }
            WifiInfo wi = wm.getConnectionInfo();
            // All three flags are false when there is no active network.
            boolean mobileNetworkAvailable = ni != null && (ni.getType() == ConnectivityManager.TYPE_MOBILE);
            boolean networkAvailable = ni != null && (ni.getState() == NetworkInfo.State.CONNECTED);
            boolean wifiNetworkAvailable = ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI);

            // handle wifi info
            if (lastWifiInfo != null && (ni == null || (networkAvailable && mobileNetworkAvailable))) { // check previous wifi
                // Strips one leading and one trailing double quote, e.g. an SSID of Home wrapped
                // in quotes becomes Home.
                String routerName = lastWifiInfo.getSSID().replaceAll("^\"|\"$","");
                String mac = lastWifiInfo.getBSSID();
                int rssi = lastWifiInfo.getRssi();
                // The false flag marks the router being left; the timestamp is the current time,
                // not the time of the original connection.
                VisibleAccessPointsTableHandler.getInstance().insertWifiNetwork(appContext, routerName, mac, rssi, LorvivelTimeStampUtil.getInstance().getTime(appContext), false, DeviceUtils.getGatewayIp(appContext), Consts.Source.onChange, "updateRouters", false);
                lastWifiInfo = null;
            } else if (wifiNetworkAvailable && networkAvailable) {
                // Remembered before the insert so a later disconnect broadcast can record this
                // router; another Wi-Fi broadcast replaces it.
                lastWifiInfo = wi;
                String routerName = wi.getSSID().replaceAll("^\"|\"$","");
                String mac = wi.getBSSID();
                int rssi = wi.getRssi();
                VisibleAccessPointsTableHandler.getInstance().insertWifiNetwork(appContext, routerName, mac, rssi, LorvivelTimeStampUtil.getInstance().getTime(appContext), true, DeviceUtils.getGatewayIp(appContext), Consts.Source.onChange, "updateRouters", false);
            }
        }
    }
}
