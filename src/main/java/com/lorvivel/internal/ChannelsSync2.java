package com.lorvivel.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.lorvivel.android.database.AwarenessTableHandler;
import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.BluetoothConnectedTableHandler;
import com.lorvivel.android.database.BluetoothDetectedDevicesTableHandler;
import com.lorvivel.android.database.DeviceIdleTableHandler;
import com.lorvivel.android.database.GeofencingTableHandler;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.database.StepsLoggingTableHandler;
import com.lorvivel.android.database.TransitTableHandler;
import com.lorvivel.android.database.VisibleAccessPointsTableHandler;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsSync2 extends BaseSyncTask {

    public JSONObject channelsJson;
    public final TimeRangeBatch[] channelHandlers = new TimeRangeBatch[14];

    public SystemMonitor monitor;

    public ChannelsSync2(Context context, boolean isForceSync, SyncSource source, SyncCallback listener2) {
        super(context, isForceSync, source, listener2);
        logTag = "ChannelsSync";
        if (source != null) {
            monitor = new SystemMonitor(source.name());
        } else {
            monitor = new SystemMonitor();
        }
        monitor.start(context, MonitorAction.DATA_SYNC, SystemMonitor.ActionType.CHANNELS);
    }

    @Override
    public void onSyncComplete(SyncType type, boolean isForceSync) {
        listener.onSyncComplete(type, isForceSync);

        // System Monitor - complete
        isRunning = false;
        monitor.succeed(context, SystemMonitor.Info.COMPLETE);
    }

    @Override
    public void onChunkSyncCompleted() {
        // System Monitor - chunk
        monitor.addExtInfo(context, SystemMonitor.ActionType.CHANNELS, SystemMonitor.Info.CHUNK);

        super.onChunkSyncCompleted();
    }

    @Override
    public boolean canSync() {
        boolean isAllowed = super.canSync();

        // System Monitor - sync not allowed
        if (!isAllowed) {
            if (SecurePreferences.getInstance(context).isLoggedIn()) {
                if (!new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context).isSyncEnabled())
                    monitor.fail(context, SystemMonitor.Info.DC_SYNC_REMOTELY_DISABLED);
                else
                    monitor.fail(context, SystemMonitor.Info.DC_INTERVAL);
            } else {
                monitor.fail(context, SystemMonitor.Info.NOT_LOGGED_IN);
            }
        }

        return isAllowed;
    }

    @Override
    public void doSync() {
        if (!isAllowedByConfig()) {
            logger.log(Logger.Level.WARNING, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag, "sync", "api/channels is restricted on remote configuration");
            onSyncComplete(getSyncType(), isForced);
            return;
        }

        jsonParams = new JSONObject();
        channelsJson = new JSONObject();

        channelHandlers[0] = collectChannelData(0, "minutes", SystemMonitor.ActionType.CH_AR);
        channelHandlers[1] = collectChannelData(1, "idles", SystemMonitor.ActionType.CH_IDLES);
        channelHandlers[2] = collectChannelData(2, "geofencing", SystemMonitor.ActionType.CH_FENCES);
        channelHandlers[3] = collectChannelData(3, "routers", SystemMonitor.ActionType.CH_AP);
        channelHandlers[4] = collectChannelData(4, "geolocations", SystemMonitor.ActionType.CH_LOCATION);
        channelHandlers[5] = collectChannelData(5, "taapi_steps", SystemMonitor.ActionType.CH_SENSORS);
        channelHandlers[6] = collectChannelData(6, "transit", SystemMonitor.ActionType.CH_TRANSIT);
        channelHandlers[7] = collectChannelData(7, "awareness", SystemMonitor.ActionType.CH_AWARENESS);
        channelHandlers[9] = collectChannelData(9, "device_charging", SystemMonitor.ActionType.CH_CHARGER_STATE);
        channelHandlers[8] = collectChannelData(8, "device_screen", SystemMonitor.ActionType.CH_SCREEN_STATE);
        channelHandlers[10] = collectChannelData(10, "device_airplane_mode", SystemMonitor.ActionType.CH_AIRPLANE_STATE);
        channelHandlers[11] = collectChannelData(11, "bts_connected", SystemMonitor.ActionType.CH_BTS_CONNECTED);
        channelHandlers[12] = collectChannelData(12, "bts_scan", SystemMonitor.ActionType.CH_BTS_SCAN);
        channelHandlers[13] = collectChannelData(13, "wifi_devices", SystemMonitor.ActionType.WIFI);


        boolean isSyncNeeded = channelsJson.length() > 0;
        if (isSyncNeeded) {
            try {
                jsonParams.put("channel", channelsJson);
                logger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag, "sync", toString() + "Sync data: " + jsonParams.toString());

                String url = deviceId + getTaskName();

                RequestConfig syncContext = new RequestConfig(context, url, Request.Method.POST, null, this);
                NetworkRequestWrapper.sendSyncRequest(syncContext, jsonParams, "1", source);
            } catch (JSONException | IllegalStateException e) {
                Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, logTag, "sync", e);
            }
        } else {
            logger.log(Logger.Level.WARNING, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, logTag, "sync", "Type: " + getSyncType().name() + " isForceSync: " + isForced + " No Data to Sync");
            onSyncComplete(getSyncType(), isForced);
        }
    }

    @Override
    public void onResultSuccess(BaseResponseData result, Object syncType) {
        for (int i = 0; i < channelHandlers.length; ++i) {
            TimeRangeBatch handler = channelHandlers[i];
            if (handler != null && handler.items != null) {
                if (i != 13) {
                    BaseTableHandler tableHandler = getTableHandler(i);

                    tableHandler.deleteByIdRange(context, handler.startTime, handler.endTime);
                } else {
                    long startId = handler.startTime;
                    long endId = handler.endTime;
                    String[] args = {String.valueOf(startId), String.valueOf(endId)};
                    DatabaseHelper.delete(context, "lorvivel_discovered_networks",
                            "timestamp BETWEEN ? AND  ? ", args);
                    DatabaseHelper.delete(context, "lorvivel_discovered_devices",
                            "timestamp BETWEEN ? AND  ? ", args);
                }
            }
        }

        super.onResultSuccess(result, syncType);
    }

    @Override
    public long getSyncInterval() {
        if (this.source == SyncSource.NightSyncJob) {
            return getNightSyncInterval();
        }
        return getDaySyncInterval();
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.CHANNELS;
    }

    @Override
    public String getTaskName() {
        return "api/channels";
    }

    public final TimeRangeBatch collectChannelData(int index, String channelKey, SystemMonitor.ActionType addExtInfoAction) {
        RemoteConfig cfg = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
        TimeRangeBatch data = null;

        if (cfg.isNotInSyncBlackList(channelKey)) {
            if (index == 13) {
                // Discovered networks, each together with the devices found on it
                ArrayList<DiscoveredNetwork> networks = new ArrayList<>(15);
                String limit = String.valueOf(15);
                Cursor cursor;
                if (TextUtils.isEmpty("lorvivel_discovered_networks")) {
                    Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT,
                            "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
                    cursor = null;
                } else {
                    Uri uri = DatabaseHelper.buildTableUri(context, "lorvivel_discovered_networks", null, null, limit);
                    try {
                        cursor = context.getContentResolver().query(uri, null, null, null, "id");
                    } catch (IllegalArgumentException e) {
                        Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                        cursor = null;
                    }
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        DiscoveredNetwork network = new DiscoveredNetwork();
                        network.nuid = cursor.getString(cursor.getColumnIndex("nuid"));
                        network.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                        network.gatewayIp = network.ipAddress = cursor.getString(cursor.getColumnIndex("gateway_ip"));
                        network.gatewayMac = cursor.getString(cursor.getColumnIndex("gateway_mac"));
                        network.dnsIp = cursor.getString(cursor.getColumnIndex("dns_ip"));
                        networks.add(network);
                    }
                    cursor.close();
                }

                ArrayList<DiscoveredNetworkEntry> entries = new ArrayList<>(15);
                for (DiscoveredNetwork network : networks) {
                    String[] selectionArgs = {network.nuid, String.valueOf(network.timestamp)};
                    Cursor deviceCursor;
                    if (TextUtils.isEmpty("lorvivel_discovered_devices")) {
                        Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT,
                                "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
                        deviceCursor = null;
                    } else {
                        Uri uri = DatabaseHelper.buildTableUri(context, "lorvivel_discovered_devices", null, null, null);
                        try {
                            deviceCursor = context.getContentResolver().query(uri, null, "nuid=? AND timestamp=?", selectionArgs, "id");
                        } catch (IllegalArgumentException e) {
                            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
                            deviceCursor = null;
                        }
                    }
                    if (deviceCursor == null) {
                        continue;
                    }
                    ArrayList<DiscoveredDevice> devices = new ArrayList<>(deviceCursor.getCount());
                    while (deviceCursor.moveToNext()) {
                        DiscoveredDevice device = new DiscoveredDevice();
                        device.nuid = deviceCursor.getString(deviceCursor.getColumnIndex("nuid"));
                        device.timestamp = deviceCursor.getLong(deviceCursor.getColumnIndex("timestamp"));
                        device.gatewayMac = deviceCursor.getString(deviceCursor.getColumnIndex("gateway_mac"));
                        device.gatewayIp = deviceCursor.getString(deviceCursor.getColumnIndex("gateway_ip"));
                        device.dnsIp = deviceCursor.getString(deviceCursor.getColumnIndex("dns_ip"));
                        devices.add(device);
                    }
                    deviceCursor.close();
                    entries.add(new DiscoveredNetworkEntry(network, devices));
                }

                if (!entries.isEmpty()) {
                    long startTime = entries.get(0).network.timestamp;
                    long endTime = entries.get(entries.size() - 1).network.timestamp;
                    JSONArray items = new JSONArray();
                    for (DiscoveredNetworkEntry entry : entries) {
                        try {
                            items.put(JsonConverter.toJson(entry));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    data = new TimeRangeBatch(startTime, endTime, items);
                }
            } else {
                data = getTableHandler(index).queryRecords(context, null, null);
            }
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT,
                    logTag, "collectMonitoredData()", "Doesn't sync " + channelKey + " according to sync black list");
        }

        // System Monitor
        SystemMonitor.Info info = SystemMonitor.Info.NO_DATA;
        if (data != null) {
            if (data.items != null && data.items.length() != 0) {
                try {
                    channelsJson.put(channelKey, data.items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            info = SystemMonitor.Info.EXIST_DATA;
        }
        monitor.addExtInfo(context, addExtInfoAction, info);

        return data;
    }

    public final BaseTableHandler getTableHandler(int index) {
        switch (index) {
            case 0:
                return RecognitionTableHandler.getInstance();
            case 1:
                return DeviceIdleTableHandler.getInstance();
            case 2:
                return GeofencingTableHandler.SingletonHolder.INSTANCE;
            case 3:
                return VisibleAccessPointsTableHandler.getInstance();
            case 4:
                return LocationsLoggingTableHandler.getInstance();
            case 5:
                return StepsLoggingTableHandler.getInstance();
            case 6:
                return TransitTableHandler.getInstance();
            case 7:
                return AwarenessTableHandler.getInstance();
            case 8:
                return ScreenStateTable.getInstance();
            case 9:
                return ChargingStateRecord.getInstance();
            case 10:
                return AirplaneModeStateRecord.getInstance();
            case 11:
                return BluetoothConnectedTableHandler.getInstance();
            case 12:
                return BluetoothDetectedDevicesTableHandler.getInstance();

        }
        return null;
    }

    @Override
    public void onSyncResult(SyncType syncType, boolean success, String msg1, int errCode, boolean offline) {
        super.onSyncResult(syncType, success, msg1, errCode, offline);

        boolean networkAvailable = DeviceUtils.isNetworkAvailable(context);
        String networkInfo = "IS_WIFI_ON: " + DeviceUtils.isWifiOn(context) + " IS_DATA_ON:" + DeviceUtils.isMobileDataEnabled(context);

        // System Monitor - fail completed
        if (networkAvailable) {
            monitor.fail(context, msg1 + " " + networkInfo, errCode, SystemMonitor.Info.NETWORK_ERROR);
        } else {
            monitor.fail(context, networkInfo, errCode, SystemMonitor.Info.NO_INTERNET);
        }
    }
}
