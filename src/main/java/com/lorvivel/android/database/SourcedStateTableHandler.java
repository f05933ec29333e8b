/*
 * Base for state tables whose rows hold a state name, a timestamp in seconds and a source name.
 * insertState and recordState each rebuild RemoteConfig from the stored remote configuration and
 * write only when the table is not in the collectors black list; otherwise they log and skip the
 * write. buildValues produces the row that insertState writes, and toJson reads the same three
 * columns back.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.RemoteConfig;

import org.json.JSONObject;

public abstract class SourcedStateTableHandler extends BaseTableHandler {

    public final String tag = getClass().getSimpleName();

    @Override
    public void eraseOlderThan(Context context, int days) {

        // Rows here are stamped in seconds, so the cutoff is compared in seconds, with no scaling
        // by 1000.
        if (Priority.HIGH != Priority.HIGH_NEVER_ERASE) {
            String selection = "timestamp <= strftime('%s', 'now', '-" + days + " day') ";
            DatabaseHelper.delete(context, getTableName(), selection, null);
        }
    }

    public void insertState(Context context, boolean on, Consts.Source source) {
        String table = getTableName();
        RemoteConfig remoteConfig =
                new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
        boolean isNotInCollectorsBlackList =  remoteConfig.isNotInCollectorsBlackList(table);
        if (isNotInCollectorsBlackList) {
            ContentValues contentValues = buildValues(context, on ? BaseChannelsDSContract.State.on : BaseChannelsDSContract.State.off, source);
            DatabaseHelper.insert(context, getTableName(), contentValues);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, tag, "insert()", "Doesn't write data to " + getTableName() + " table exist in collector black list");
        }
    }

    /**
     * Inserts the given values unchanged, without buildValues, so the caller decides the columns
     * and the unit of the timestamp.
     */
    public void recordState(Context context, ContentValues contentValues) {
        String table = getTableName();
        RemoteConfig remoteConfig =
                new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
        boolean isNotInCollectorsBlackList =  remoteConfig.isNotInCollectorsBlackList(table);
        if (isNotInCollectorsBlackList) {
            DatabaseHelper.insert(context, getTableName(), contentValues);
        } else {
            Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.DEFAULT, tag, "insert()", "Doesn't write data to " + getTableName() + " table exist in collector black list");
        }
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public JSONObject toJson(Cursor cursor, SyncSource source) {
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("state", cursor.getString(cursor.getColumnIndex("state")));
            obj.put("timestamp", cursor.getInt(cursor.getColumnIndex("timestamp")));
            obj.put("source", cursor.getString(cursor.getColumnIndex("source")));
        } catch (Exception ex) {
            // A missing column or any read error turns the whole row into null.
            return null;
        }

        return obj;
    }

    public static ContentValues buildValues(Context applicationContext, BaseChannelsDSContract.State state, Consts.Source source) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", state.name());
        // Integer division drops the milliseconds, so 5,000,999 ms is stored as 5,000 seconds.
        contentValues.put("timestamp", LorvivelTimeStampUtil.getInstance().getTime(applicationContext) / 1000L); // record in seconds not in ms.
        contentValues.put("source", source.name());

        return contentValues;
    }
}
