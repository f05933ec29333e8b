package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.internal.CommandFactory;
import com.lorvivel.internal.DatabaseHelper;
import com.lorvivel.internal.ServiceCommand;
import com.lorvivel.internal.SyncCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists service commands as JSON text in column_json_bundle so they can be rebuilt and sent
 * again later.
 */
public class PendingCommandsTableHandler extends BaseTableHandler {

    public static PendingCommandsTableHandler instance;
    /**
     * Shared by all instances. sendNextPendingCommand holds it while it reads and deletes the
     * head of the queue.
     */
    public static final Object lock = new Object();

    public PendingCommandsTableHandler() {
    }

    public static PendingCommandsTableHandler getInstance() {
        if (instance == null) {
            instance = new PendingCommandsTableHandler();
        }
        return instance;
    }

    @Override
    public String getTableName() {
        return "table_network_pending_commands";
    }

    @Override
    public void eraseOlderThan(Context context, int days) {
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    /**
     * returns list of pending commands that are stored to disk
     *
     * @param context
     * @return a list object not null
     */
    public ArrayList<ServiceCommand> queryPendingCommands(Context context) {
        ArrayList<ServiceCommand> commands = new ArrayList<>();
        Cursor cursor = null;
        String[] columns = new String[]{"column_json_bundle"};
        if (TextUtils.isEmpty(getTableName())) {
            Logger.log(context, Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "DBProviderHelper", "query()", "Params or table name cannot be empty, query is ignored");
        } else {
            Uri uri = DatabaseHelper.buildTableUri(context, getTableName(), null, null, null);

            try {
                // Sorted by id ascending, so index 0 of the result is the row with the lowest id.
                cursor = context.getContentResolver().query(uri, columns, null, null, "id ASC");
            } catch (IllegalArgumentException e) {
                Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATABASE, "DBProviderHelper", "query", e);
            }
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // A row with unparsable JSON, or one that CommandFactory turns into null, is
                    // skipped and the remaining rows are still read.
                    try {
                        ServiceCommand command = parseCommand(context, cursor);
                        if (command != null) {
                            commands.add(command);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                // Catch any other exception raised while reading the cursor
                e.printStackTrace();

            } finally {
                // The cursor is closed even when reading fails partway through.
                cursor.close();
            }

        }
        return commands;
    }


    /**
     * delete the pending command item
     *
     * @param context
     * @param pendingCommand specify which pending command should be removed
     * @return the number of rows affected
     */
    public int deletePendingCommand(Context context, ServiceCommand pendingCommand) {
        try {
            // Deletes only the lowest-id row whose stored command has the same type and creation
            // time. Returns 0 on error or when no row matches.
            String rowId = findPendingCommandRowId(context, pendingCommand);
            if (rowId == null) {
                return 0;
            }
            return DatabaseHelper.delete(context, getTableName(), "id = ?", new String[]{rowId});
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logException(context, Logger.Level.ERROR, Logger.Category.DEFAULT, "PendingCommandsTableHandler", "delete()", e);
        }

        return 0;
    }


    private String findPendingCommandRowId(Context context, ServiceCommand pendingCommand) {
        Uri uri = DatabaseHelper.buildTableUri(context, getTableName(), null, null, null);
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"id", "column_json_bundle"}, null, null, "id ASC");
        if (cursor == null) {
            return null;
        }
        try {
            while (cursor.moveToNext()) {
                try {
                    ServiceCommand command = parseCommand(context, cursor);
                    if (command != null && command.command == pendingCommand.command
                            && command.creationTime == pendingCommand.creationTime) {
                        return cursor.getString(cursor.getColumnIndex("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }


    /**
     * parse commands ({@link #queryPendingCommands(Context)}) to retrieve a specific command
     *
     * @param context
     * @param cursor  contains bundle of the pending command
     * @return the matching service command
     * @throws JSONException
     */
    public final ServiceCommand parseCommand(Context context, Cursor cursor) throws JSONException {
        return CommandFactory.create(context, new JSONObject(cursor.getString(cursor.getColumnIndex("column_json_bundle"))));
    }


    /*
     * Send first pending command in queue
     */
    public void sendNextPendingCommand(Context mContext, SyncCallback syncListener) {
        synchronized (lock) {
            ArrayList<ServiceCommand> pendingCommands = queryPendingCommands(mContext);
            if (!pendingCommands.isEmpty()) {
                StringBuffer logMsg = new StringBuffer("Retry sending next pending command : ")
                        .append(pendingCommands.get(0).command).append(" : ").append(pendingCommands.get(0).creationTime);
                Logger.log(mContext, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.PENDING_COMMAND, "PendingCommandsTableHandler", "sendNextPendingCommand()", logMsg.toString());

                int numOfColumnsAffected = deletePendingCommand(mContext, pendingCommands.get(0));
                // The command runs, reporting to the listener, only when exactly one row was
                // removed. Otherwise it does not run and the listener gets a failed result.
                if (numOfColumnsAffected == 1) {
                    pendingCommands.get(0).executeOnline(syncListener);
                } else if (syncListener != null) {
                    syncListener.onSyncResult(SyncType.POST_EVENT, false, "Failed", -1, true);
                }
            } else if (syncListener != null) {
                syncListener.onSyncComplete(SyncType.POST_EVENT, true);
            }
        }
    }

    public void insertPendingCommand(ServiceCommand command) {
        // command type 26 may be queued more than once
        if (command.command != 26) {
            ArrayList<ServiceCommand> pendingCommands = queryPendingCommands(command.appContext);
            for (int i = 0; i < pendingCommands.size(); i++) {
                if (command.command == pendingCommands.get(i).command) {
                    // We already have the same command
                    return;
                }
            }
        }

        // Only the JSON text is stored. parseCommand rebuilds the command through CommandFactory.
        JSONObject jsonBundle = command.toJson();
        ContentValues values = new ContentValues();
        values.put("column_json_bundle", jsonBundle.toString());

        DatabaseHelper.insert(command.appContext, getTableName(), values);
    }

}
