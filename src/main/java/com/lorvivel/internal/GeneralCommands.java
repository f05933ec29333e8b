/*
 * A service command whose onPrepare does storage housekeeping and whose execute requests a
 * GENERAL_COMMANDS sync. Housekeeping deletes log and nmap files, logs a JSON report of file sizes
 * and table row counts, and prunes the database: rows older than seven days go through each table
 * handler, and whole tables of the LOW, MEDIUM and HIGH priorities are emptied in turn while the
 * database file exceeds 100 MB. The command is not exclusive and requires the network.
 */
package com.lorvivel.internal;

import static com.lorvivel.android.utils.Logger.Category.COMMAND;
import static com.lorvivel.android.utils.Logger.Category.DATABASE;
import static com.lorvivel.android.utils.Logger.Level.DEBUG;
import static com.lorvivel.android.utils.Logger.Level.ERROR;
import static com.lorvivel.android.utils.Logger.Type.DEFAULT;
import static com.lorvivel.android.utils.Logger.Type.STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorvivel.android.database.AwarenessTableHandler;
import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.database.BluetoothConnectedTableHandler;
import com.lorvivel.android.database.BluetoothDetectedDevicesTableHandler;
import com.lorvivel.android.database.CapabilitiesTableHandler;
import com.lorvivel.android.database.DeviceIdleTableHandler;
import com.lorvivel.android.database.DeviceStateTableHandler;
import com.lorvivel.android.database.EventSubscribersTableHandler;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.database.LogsTableHandler;
import com.lorvivel.android.database.MonitoringTableHandler;
import com.lorvivel.android.database.PendingCommandsTableHandler;
import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.database.RunningModeTableHandler;
import com.lorvivel.android.database.StepsLoggingTableHandler;
import com.lorvivel.android.database.SubscriptionsTableHandler;
import com.lorvivel.android.database.TransitTableHandler;
import com.lorvivel.android.database.UserAttributesTableHandler;
import com.lorvivel.android.database.VisibleAccessPointsTableHandler;
import com.lorvivel.android.database.VisibleDevicesTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralCommands extends ServiceCommand {
	/**
	 * Resolved with getDatabasePath both for the size report and for the 100 MB check.
	 */
	private static final String DB_FILE_NAME = "lorvivel_db.db";

	public GeneralCommands(Context context, Intent intent) {
		super(context, intent);
	}

	public GeneralCommands(Context context, JSONObject extras) {
		super(context, extras);
	}

	@Override
	public boolean isExclusive() {
		return false;
	}

	@Override
	public boolean requiresNetwork() {
		return true;
	}

	@Override
	public void onPrepare() {
		// The order matters: files are removed before sizes are measured, so the report shows
		// storage after file cleanup but before any database pruning.
		clearFiles();
		logStorageData();
		clearDbIfNecessary();
	}

	private void clearFiles() {
		final String logsDir = Logger.getInstance(appContext).logsDirectory;

		final File logs = new File(logsDir);
		if (logs.isDirectory()) {
			// In the logs directory only files whose name contains "lorvivel" are removed. The
			// directory itself goes only if that leaves it empty, since File.delete fails on a
			// non-empty directory.
			clearFiles(logs, true);
			logs.delete();
		}

		final String nmapDir = appContext.getFilesDir().getAbsolutePath() + "/nmap/";
		final File nmap = new File(nmapDir);
		if (nmap.isDirectory()) {
			// With the flag off, every file and subdirectory is removed, so this delete removes
			// the emptied nmap directory.
			clearFiles(nmap, false);
			nmap.delete();
		}
	}

	private void logStorageData() {
		// Entries come in this order: the database file in MB, one entry per table with its row
		// count, each file under the app data directory in MB, then totalFolderSize.
		JSONArray storage = new JSONArray();
		File dbFile = appContext.getDatabasePath(DB_FILE_NAME);
		storage.put(buildStorageEntry(dbFile.getPath(), dbFile.length(), true));

		// collect the size of every table listed in sqlite_master
		Map<String, Long> tableSizes = new HashMap<>();
		String masterTable = "sqlite_master";
		Cursor cursor;
		if (TextUtils.isEmpty(masterTable)) {
			Logger.log(appContext, ERROR, DATABASE, DEFAULT, "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
			cursor = null;
		} else {
			Uri uri = DatabaseHelper.buildTableUri(appContext, masterTable, null, null, null);
			try {
				// Only rows of type table are selected from sqlite_master. If the query throws
				// IllegalArgumentException, the cursor is null and no table entries are added.
				cursor = appContext.getContentResolver().query(uri, new String[]{"name"}, "type = ?", new String[]{"table"}, null);
			} catch (IllegalArgumentException e) {
				Logger.logException(appContext, ERROR, DATABASE, "DBProviderHelper", "query", e);
				cursor = null;
			}
		}
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String tableName = cursor.getString(cursor.getColumnIndex("name"));
						// The value stored is a row count, not a byte size; buildStorageEntry is
						// called with false, so it is written unchanged.
						tableSizes.put(tableName, DatabaseHelper.countRows(appContext, tableName));
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed even when countRows throws partway through the loop.
				cursor.close();
			}
		}

		// HashMap order is unspecified, so table entries appear in no fixed order.
		for (Map.Entry<String, Long> entry : tableSizes.entrySet()) {
			storage.put(buildStorageEntry(entry.getKey(), entry.getValue(), false));
		}

		try {
			if (appContext != null) {
				PackageManager pm = appContext.getPackageManager();
				String packageName = appContext.getPackageName();
				if (pm != null && !TextUtils.isEmpty(packageName)) {
					// Throws NameNotFoundException, which the catch below logs along with
					// IllegalStateException.
					PackageInfo pi = pm.getPackageInfo(packageName, 0);
					String dataPath = pi.applicationInfo.dataDir;
					File packageFolder = new File(dataPath);
					List<File> files = listFilesRecursive(packageFolder);
					long totalSize = 0;
					for (int i = 0; i < files.size(); i++) {
						File file = files.get(i);
						storage.put(buildStorageEntry(file.getPath(), file.length(), true));
						// Summed in bytes and converted to MB only in the final entry; for
						// example, 1,048,576 plus 524,288 bytes is written as 1.5.
						totalSize += file.length();
					}
					storage.put(buildStorageEntry("totalFolderSize", totalSize, true));

					Logger.log(appContext.getApplicationContext(), DEBUG, COMMAND, STORAGE, "GeneralCommands", "logStorageData()", storage.toString());
				}
			}
		} catch (IllegalStateException | PackageManager.NameNotFoundException e) {
			Logger.logException(appContext, ERROR, COMMAND, "GeneralCommands", "logStorageData()", e);
		}
	}

	private void clearDbIfNecessary() {
		// Three pruning passes run after the size log. Each pass reads the file length again
		// before deciding whether whole tables go. Last, log rows older than seven days are
		// deleted.
		final File dbFile = appContext.getDatabasePath(DB_FILE_NAME);
		if (dbFile.exists()) {
			// The float cast prevents integer division; 157,286,400 bytes logs as 150.0.
			float dbSizeMb = (float) dbFile.length() / (1024 * 1024);
			Logger.getInstance(appContext.getApplicationContext()).log(DEBUG, DATABASE, STORAGE, "GeneralCommands", "clearDbIfNecessary()", "Database size(MB): " + dbSizeMb);
		}
		eraseDbTables(dbFile, BaseTableHandler.Priority.LOW);
		eraseDbTables(appContext.getDatabasePath(DB_FILE_NAME), BaseTableHandler.Priority.MEDIUM);
		eraseDbTables(appContext.getDatabasePath(DB_FILE_NAME), BaseTableHandler.Priority.HIGH);
		// The cutoff is the current time minus 604,800,000 ms; rows stamped at or before it are
		// removed.
		DatabaseHelper.delete(appContext, "logs", "timestamp <= ?",
				new String[]{String.valueOf(LorvivelTimeStampUtil.getInstance().getTime(appContext) - TimeUnit.DAYS.toMillis(7))});
	}


	/**
	 * Deletes the files under the given directory; when the flag is set, only files whose name contains "lorvivel".
	 */
	public final void clearFiles(File root, boolean onlyLorvivelFiles) {
		// listFiles returns null for a non-directory or on an I/O error, which skips both branches
		// below.
		File[] files = root.listFiles();

		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isDirectory()) {
					clearFiles(file, onlyLorvivelFiles);
					// A subdirectory is removed only if the recursion emptied it; with the flag
					// on, non-matching files keep it in place.
					file.delete();
				} else {
					// && binds tighter than ||. A file is deleted when the flag is off, or when it
					// is on and the lower-cased name contains "lorvivel".
					if (onlyLorvivelFiles && file.getName().toLowerCase().contains("lorvivel") || !onlyLorvivelFiles) {
						file.delete();
						Logger.log(appContext.getApplicationContext(), DEBUG, COMMAND, STORAGE, "GeneralCommands", "clearFiles()", file.getName() + " was deleted");
					}
				}
			}
		} else if (root.listFiles() != null && root.listFiles().length == 0) {
			// A root that is already empty is removed here; the directory passed in by the caller
			// is also deleted at its own level.
			root.delete();
			Logger.log(appContext.getApplicationContext(), DEBUG, COMMAND, STORAGE, "GeneralCommands", "clearFiles()", root.getName() + " was deleted");
		}
	}

	/**
	 * Every call first ages out data older than 7 days through the 22 handlers and the two
	 * discovery tables. Only when the file exceeds 100 MB does it empty whole tables, and then
	 * only those mapped to the given priority. clearDbIfNecessary never passes HIGH_NEVER_ERASE,
	 * so subscriptions is never emptied through it.
	 */
	public final void eraseDbTables(File dbFile, BaseTableHandler.Priority dbThresholdCleaner) {
		List<BaseTableHandler> handlers = new ArrayList<>();
		handlers.add(RecognitionTableHandler.getInstance());
		handlers.add(EventSubscribersTableHandler.getInstance());
		handlers.add(CapabilitiesTableHandler.getInstance());
		handlers.add(DeviceIdleTableHandler.getInstance());
		handlers.add(VisibleDevicesTableHandler.getInstance());
		handlers.add(DeviceStateTableHandler.getInstance());
		handlers.add(LocationsLoggingTableHandler.getInstance());
		handlers.add(LogsTableHandler.getInstance());
		handlers.add(PendingCommandsTableHandler.getInstance());
		handlers.add(RunningModeTableHandler.getInstance());
		handlers.add(StepsLoggingTableHandler.getInstance());
		handlers.add(SubscriptionsTableHandler.getInstance());
		handlers.add(VisibleAccessPointsTableHandler.getInstance());
		handlers.add(MonitoringTableHandler.Holder.INSTANCE);
		handlers.add(AwarenessTableHandler.getInstance());
		handlers.add(TransitTableHandler.getInstance());
		handlers.add(ScreenStateTable.getInstance());
		handlers.add(ChargingStateRecord.getInstance());
		handlers.add(AirplaneModeStateRecord.getInstance());
		handlers.add(BluetoothConnectedTableHandler.getInstance());
		handlers.add(BluetoothDetectedDevicesTableHandler.getInstance());
		handlers.add(new UserAttributesTableHandler());
		for (BaseTableHandler handler : handlers) {
			handler.eraseOlderThan(appContext, 7);
		}
		// strftime('%s', 'now', '-7 day') gives Unix seconds for seven days ago; multiplying by
		// 1000 matches millisecond timestamps.
		DatabaseHelper.delete(appContext, "lorvivel_discovered_networks", "timestamp <= strftime('%s', 'now', '-7 day') * 1000 ", null);
		DatabaseHelper.delete(appContext, "lorvivel_discovered_devices", "timestamp <= strftime('%s', 'now', '-7 day') * 1000 ", null);

		// tables of the given priority are emptied only once the database exceeds 100 MB
		if (dbFile != null && dbFile.exists() && dbFile.length() > 100L * 1024 * 1024) {
			Set<BaseTableHandler.Priority> priorities = new HashSet<>();
			// The set always holds exactly one priority, so each check below selects the tables of
			// that priority only.
			priorities.add(dbThresholdCleaner);
			List<String> tables = new ArrayList<>(24);
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("recognition");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("event_subsribers");
			}
			if (priorities.contains(BaseTableHandler.Priority.MEDIUM)) {
				tables.add("bluetooth_detected_devices");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("capabilities");
			}
			if (priorities.contains(BaseTableHandler.Priority.MEDIUM)) {
				tables.add("device_idle");
			}
			if (priorities.contains(BaseTableHandler.Priority.LOW)) {
				tables.add("visible_devices_in_network");
			}
			if (priorities.contains(BaseTableHandler.Priority.LOW)) {
				tables.add("device_state");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("location_loging");
			}
			if (priorities.contains(BaseTableHandler.Priority.LOW)) {
				tables.add("logs");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("table_network_pending_commands");
			}
			if (priorities.contains(BaseTableHandler.Priority.LOW)) {
				tables.add("running_mode");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("table_steps_logging");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH_NEVER_ERASE)) {
				tables.add("subscriptions");
			}
			if (priorities.contains(BaseTableHandler.Priority.MEDIUM)) {
				tables.add("visible_access_points");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("geofencing");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("lorvivel_engagements");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("monitoring");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("awareness");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("transit");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("screen_state");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("charging_state");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("airplane_mode_state");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("bluetooth_connected");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("lorvivel_user_attributes");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("lorvivel_discovered_networks");
			}
			if (priorities.contains(BaseTableHandler.Priority.HIGH)) {
				tables.add("lorvivel_discovered_devices");
			}
			for (String table : tables) {
				// No where clause or arguments are passed, so each listed table is cleared whole.
				DatabaseHelper.delete(appContext, table, null, null);
			}
			Logger.getInstance(appContext.getApplicationContext()).log(DEBUG, DATABASE, STORAGE, "GeneralCommands", "eraseDbTables()", "DB priority: " + dbThresholdCleaner.name());
		}
	}

	/**
	 * The flag picks the key, "file" or "db_table", and whether size is converted. Bytes become MB
	 * rounded to three decimals: 1,500,000 bytes gives 1.43051…, ×1000 rounds to 1431, so 1.431.
	 * Without the flag the size is stored unchanged. A JSONException leaves the entry as far as it
	 * got.
	 */
	public final JSONObject buildStorageEntry(String key, long size, boolean verifyTotalSize) {
		JSONObject entry = new JSONObject();
		try {
			entry = new JSONObject();
			entry.put(verifyTotalSize ? "file" : "db_table", key);
			double sizeMb = size;

			if (verifyTotalSize) {
				sizeMb = (double) size / (1024 * 1024);
				sizeMb = Math.round(sizeMb * 1000);
				sizeMb = sizeMb / 1000;
			}

			entry.put("size", sizeMb);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entry;
	}

	/**
	 * Depth-first walk that returns only non-directory entries. An unreadable folder yields an
	 * empty list, and an exception on one entry is printed and that entry skipped.
	 */
	public final List<File> listFilesRecursive(File folder) {
		List<File> files = new ArrayList<>();
		File[] fileArray = folder.listFiles();
		if (fileArray != null) {
			for (File file : fileArray) {
				try {
					if (file.isDirectory()) {
						files.addAll(listFilesRecursive(file));
					} else {
						files.add(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return files;
	}

	@Override
	public void execute() {
		// From API 26 the sync runs through runSyncs with forceSync false; below it, startSync
		// uses this command's forceSync.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			SyncManager.getInstance().runSyncs(appContext.getApplicationContext(), syncSource, false, new SyncType[]{SyncType.GENERAL_COMMANDS});
		} else {
			SyncManager.getInstance().startSync(appContext.getApplicationContext(), forceSync, syncSource, new SyncType[]{SyncType.GENERAL_COMMANDS});
		}
	}

	@Override
	public boolean canRetry() {
		// CommandScheduler runs onPrepare, the housekeeping, only when this is true.
		return true;
	}

	@Override
	public void writeExtras(JSONObject commandObject) throws JSONException {
	}
}
