/*
 * Base for queued service commands, built from Intent extras for a first run or from JSON for a
 * run restored from the pending-commands table. toJson writes command, creationTime, retry and
 * forceSync, then the subclass's writeExtras. The JSON constructor reads those four back.
 * onRequestFailed and enqueue both store the command through PendingCommandsTableHandler for a
 * later run. Subclasses declare whether they need a network, may retry or must run exclusively.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.database.PendingCommandsTableHandler;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceCommand {
    public Context appContext;
    public int command;
    public long creationTime;
    public boolean forceSync;
    public Logger logger;
    public SecurePreferences prefs;
    public int retryCount;
    public long timeStamp;
    /**
     * The default source for commands started directly; subclasses may replace it.
     */
    public SyncSource syncSource = SyncSource.ServiceCommandSync;

    public void setSyncListener(SyncCallback syncCallback) {
    }

    public abstract boolean canRetry();

    public abstract void execute();

    /**
     * The online run of a command that reports its outcome to listener; by default it is execute(),
     * after which the pending-command pass that handed it on (POST_EVENT) is reported complete.
     */
    public void executeOnline(SyncCallback listener) {
        execute();
        if (listener != null) {
            listener.onSyncComplete(SyncType.POST_EVENT, true);
        }
    }

    public abstract boolean isExclusive();

    public abstract void onPrepare();

    public abstract boolean requiresNetwork();

    public abstract void writeExtras(JSONObject jSONObject) throws JSONException;

    /**
     * Runs the Intent constructor first with an empty Intent, so timeStamp and the other defaults
     * are set. It then overwrites the stored fields. If "command" is missing, getInt throws before
     * the other reads, leaving command 0, retryCount 0, forceSync false and creationTime set to
     * now.
     */
    public ServiceCommand(Context context, JSONObject jSONObject) {
        this(context, new Intent());
        try {
            this.command = jSONObject.getInt("command");
            this.creationTime = jSONObject.optLong("creationTime");
            this.retryCount = jSONObject.optInt("retry");
            this.forceSync = jSONObject.optBoolean("forceSync");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Renames the current thread after the concrete class, such as "DebugLogSyncCommand".
        Thread.currentThread().setName(getClass().getSimpleName());
    }

    public ServiceCommand(Context context, Intent intent) {
        this.appContext = context.getApplicationContext();
        if (intent.getExtras() != null) {
            this.command = intent.getExtras().getInt("com.lorvivel.android.EXTRA_COMMAND");
            this.forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        }
        intent.getIntExtra("chunk_number", 1);
        this.timeStamp = LorvivelTimeStampUtil.getInstance().getTime(context);
        this.prefs = SecurePreferences.getInstance(this.appContext);
        // Makes sure the shared request queue exists before the command runs; the instance is not
        // kept.
        RequestManager.getInstance(this.appContext);
        this.logger = Logger.getInstance(this.appContext.getApplicationContext());
        this.creationTime = LorvivelTimeStampUtil.getInstance().getTime(context);
        this.retryCount = 0;
        Thread.currentThread().setName(getClass().getSimpleName());
    }

    public void enqueue(String reason) {
        PendingCommandsTableHandler.getInstance().insertPendingCommand(this);
        this.logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.PENDING_COMMAND, "ServiceCommand", "addToPendingCommands()", "Reason = " + reason);
    }

    @Override
    public boolean equals(Object obj) {
        // Two commands are equal when their timeStamp values match, whatever their subclass or
        // command number.
        return obj != null && (obj instanceof ServiceCommand) && ((ServiceCommand) obj).timeStamp == this.timeStamp;
    }

    /**
     * JSONException is printed and swallowed, so a partly filled object can be returned.
     */
    public final JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("command", this.command);
            jSONObject.put("creationTime", this.creationTime);
            jSONObject.put("retry", this.retryCount);
            jSONObject.put("forceSync", this.forceSync);
            writeExtras(jSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }

    public void onRequestFailed(String url, int method) {
        // The count is raised before the insert, so the stored JSON carries it. A first failure
        // stores retry 1.
        this.retryCount++;
        StringBuffer stringBuffer = new StringBuffer("URL = ");
        stringBuffer.append(url).append(" METHOD = ").append(method).append("Request failed");
        this.logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.PENDING_COMMAND, "ServiceCommand", "addToPendingCommands()", stringBuffer.toString());
        PendingCommandsTableHandler.getInstance().insertPendingCommand(this);
    }
}
