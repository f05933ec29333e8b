package com.lorvivel.internal;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.pendingJob;
import static com.lorvivel.internal.SdkJobTestSupport.rows;
import static com.lorvivel.internal.SdkJobTestSupport.runJob;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static com.lorvivel.internal.SdkJobTestSupport.uploads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.DeviceStateCollector;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.core.attributes.StringAttribute;
import com.lorvivel.core.data.collectors.receivers.ConnectivityBroadcastReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommandSchedulerTest {

    private static Intent command(Context context, int code) {
        return new Intent(context, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", code);
    }

    /** A network-available broadcast schedules command 28; its CommandJob uploads the channels. */
    @Test
    public void networkBroadcastRunsTheChannelsSyncThroughCommandJob() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        ScreenStateTable.getInstance().insertState(app, false, Consts.Source.onChange);

        new ConnectivityBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runJob(app, 802160650 + 28);

        await(() -> !uploads(backend, "api/channels").isEmpty() && SyncManager.getInstance().pendingSyncs.isEmpty());
        JSONObject screen = uploads(backend, "api/channels").get(0).getJSONObject("channel").getJSONArray("device_screen").getJSONObject(0);
        assertEquals("off", screen.getString("state"));
        assertTrue(rows(app, "screen_state").isEmpty());
    }

    /** CommandJob rebuilds each command from the JSON that CommandScheduler stored for it. */
    @Test
    public void everyKnownCodeComesBackFromItsJsonAsTheSameCommand() throws Exception {
        Application app = freshSdk();
        for (int code : new int[]{1, 8, 18, 24, 26, 28, 55, 56, 57, 62, 63, 64}) {
            Intent intent = command(app, code).putExtra("com.lorvivel.android.EXTRA_PHONE_NUMBER", "+15550100");
            ServiceCommand fromIntent = CommandFactory.create(app, intent);
            ServiceCommand fromJson = CommandFactory.create(app, fromIntent.toJson());
            assertNotNull("code " + code, fromJson);
            assertEquals(fromIntent.getClass(), fromJson.getClass());
            assertEquals(code, fromJson.command);
        }
        assertNull(CommandFactory.create(app, command(app, 99)));
    }

    /**
     * Offline, CommandService keeps the network commands in the pending table, each code once;
     * command 56 replays them once the network is back.
     */
    @Test
    public void offlineCommandsWaitInThePendingTableUntilCommand56ReplaysThem() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        DeviceStateCollector.storeState(app, DeviceStateTableHandler.buildContentValues(app, "wifiState", "on", Consts.Source.onChange.name()));
        ScreenStateTable.getInstance().insertState(app, true, Consts.Source.onChange);
        CommandService service = Robolectric.buildService(CommandService.class).create().get();
        for (int code : new int[]{1, 28, 1}) {
            service.onHandleIntent(command(app, code));
        }
        assertEquals(2, rows(app, "table_network_pending_commands").size());
        assertTrue(backend.users().get(0).uploads.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        service.onHandleIntent(command(app, 56));

        await(() -> !uploads(backend, "api/channels").isEmpty() && !uploads(backend, "api/logging/device_states").isEmpty());
        assertTrue(rows(app, "table_network_pending_commands").isEmpty());
        assertTrue(uploads(backend, "api/logging/device_states").get(0).getJSONArray("items").toString().contains("\"wifiState\""));
    }

    /**
     * Command 8 through CommandJob: the housekeeping erases what is older than 7 days (each table
     * in its own time unit), the GENERAL_COMMANDS sync fetches the remote configuration, and the
     * pending commands are handed to command 56.
     */
    @Test
    public void generalCommandsKeepAWeekOfDataFetchTheRemoteConfigurationAndRunPendingCommands() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        JSONObject config = new JSONObject("{\"sync_preferences\":{\"sync_source_black_list\":[\"Tappi\"],\"is_sync_enabled\":true},"
                + "\"data_preferences\":{\"collectors_black_list\":[],\"is_data_collection_enabled\":true}}");
        backend.setRemoteConfiguration(config);
        long nowMs = System.currentTimeMillis();
        long eightDaysMs = 8L * 24 * 3600 * 1000;
        String[][] tables = {{"awareness", "timestamp", "1000"}, {"device_state", "timestamp", "1000"},
                {"recognition", "timestamp", "1"}, {"monitoring", "triggered_at", "1"}, {"lorvivel_discovered_devices", "timestamp", "1"}};
        for (String[] table : tables) {
            for (long ms : new long[]{nowMs, nowMs - eightDaysMs}) {
                insert(app, table[0], table[1], ms / Long.parseLong(table[2]));
            }
        }
        insert(app, "lorvivel_user_attributes", "param_name", "plan");

        CommandScheduler.scheduleCommand(app, command(app, 8));
        runJob(app, 802160650 + 8);

        await(() -> SecurePreferences.getInstance(app).getRemoteConfiguration() != null && pendingJob(app, 802160650 + 56) != null);
        assertEquals(config.toString(), SecurePreferences.getInstance(app).getRemoteConfiguration());
        for (String[] table : tables) {
            java.util.Set<Long> times = new java.util.HashSet<>();
            for (ContentValues row : rows(app, table[0])) {
                times.add(row.getAsLong(table[1]));
            }
            long unit = Long.parseLong(table[2]);
            assertTrue(table[0], times.contains(nowMs / unit) && !times.contains((nowMs - eightDaysMs) / unit));
        }
        assertEquals(1, rows(app, "lorvivel_user_attributes").size());
    }

    /**
     * The other codes through CommandJob: 18 scans Wi-Fi, 24 uploads the debug logs, 55 posts an
     * event, 57 sets the external id, 62 uploads the visible devices and 63 the user attributes.
     */
    @Test
    public void eachOtherCommandDoesItsWorkThroughCommandJob() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);
        SecurePreferences.getInstance(app).prefs.edit().putBoolean("KEY_SHOULD_SEND_BACKGROUND_LOG_FORCE", true).commit();
        for (int i = 0; i < 160; i++) {
            Logger.log(app, Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "test", "log", "line " + i);
        }
        await(() -> rows(app, "logs").size() > 150);
        insert(app, "visible_devices_in_network", "location_json_data", "{\"ssid\":\"Home\"}");
        StringAttribute plan = new StringAttribute();
        plan.setProperty("plan", "gold");
        LorvivelUserAttributesWrapper.setLorvivelUserAttribute(app, plan);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Cafe", "01:02:03:04:05:06", "[WPA2]", -70, 2437)));

        Map<Integer, Intent> commands = new LinkedHashMap<>();
        commands.put(18, command(app, 18));
        commands.put(24, command(app, 24));
        commands.put(55, command(app, 55).putExtra("com.lorvivel.android.EXTRA_NAME", "userArrivedHome"));
        commands.put(57, command(app, 57).putExtra("EXTRA_EXTERNAL_ID", "member-42"));
        commands.put(62, command(app, 62));
        commands.put(63, command(app, 63));
        for (Map.Entry<Integer, Intent> entry : commands.entrySet()) {
            CommandScheduler.scheduleCommand(app, entry.getValue());
            runJob(app, 802160650 + entry.getKey());
        }
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        LorvivelBackendStandIn.User user = backend.users().get(0);
        await(() -> user.externalId != null && !user.events.isEmpty() && user.attributes.length() > 0
                && !uploads(backend, "api/logging/debug_logs").isEmpty() && !uploads(backend, "api/logging/wifi").isEmpty()
                && !rows(app, "visible_access_points").isEmpty());
        assertEquals("member-42", user.externalId);
        assertEquals("userArrivedHome", user.events.get(0).getString("name"));
        assertEquals("gold", user.attributes.getString("plan"));
        assertTrue(rows(app, "visible_access_points").get(0).getAsString("column_json_bundle").contains("01:02:03:04:05:06"));
    }

    private static void insert(Context context, String table, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        DatabaseHelper.insert(context, table, values);
    }
}
