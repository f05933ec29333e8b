/*
 * Replays commands queued in the pending-commands table: it loads them, clears the table, then
 * runs each one with its sync source marked as a retry after network connection. PostEventCommands
 * beyond this instance's cap are written back to the table instead of run. A failure in one
 * command is logged, and the rest still run.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.database.PendingCommandsTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PerformPendingCommands extends ServiceCommand {

	public PerformPendingCommands(Context appContext, Intent intent) {
		super(appContext, intent);
	}

	public PerformPendingCommands(Context appContext, JSONObject json) {
		super(appContext, json);
	}

    @Override
    public void onPrepare() {

    }

	@Override
    public void execute() {
		PendingCommandsTableHandler pts = PendingCommandsTableHandler.getInstance();
		ArrayList<ServiceCommand> pendingCommands = pts.queryPendingCommands(appContext);

		// The table is emptied after loading and before the loop, so commands re-queued by
		// insertPendingCommand during the loop survive this delete.
		DatabaseHelper.delete(appContext,
				"table_network_pending_commands", null,null);

		for (ServiceCommand serviceCommand : pendingCommands) {
			serviceCommand.syncSource = SyncSource.RetryAfterNetworkConnection;

			try {
				if(serviceCommand instanceof PostEventCommand) {
					// postEventsExecuted starts at 0 and is never reset here, so each instance runs at
					// most 20 PostEventCommands; the rest go back through insertPendingCommand.
					if (postEventsExecuted < 20) {
						serviceCommand.execute();
						postEventsExecuted ++;
					} else {
						pts.insertPendingCommand(serviceCommand);
					}
				} else
					serviceCommand.execute();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logException(appContext.getApplicationContext(), Logger.Level.ERROR,
						Logger.Category.COMMAND, "PerformPendingCommands",
						"executeOnline()", e);
			}
        }
	}

	@Override
	public boolean canRetry() {
		// Returns false so this replay command itself is never retried.
		return false;
	}

	@Override
	public boolean requiresNetwork() {
		return true;
	}

	@Override
	public void writeExtras(JSONObject json) throws JSONException {

	}

	@Override
	public boolean isExclusive() {
		return true;
	}


	/**
	 * Counts the PostEventCommands that execute has run on this instance.
	 */
	public int postEventsExecuted;
}
