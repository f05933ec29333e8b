/*
 * Base for receivers that filter broadcasts by action and collect intent extras into a JSON
 * object. onReceive matches the intent action, ignoring case, against getActions. A match goes to
 * handleBroadcast, which records the action and passes each extra to handleExtra. Subclasses may
 * override handleExtra; the default keeps values with a non-empty string form through putExtra.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    /**
     * Created lazily by putExtra and never cleared in this class, so values from earlier
     * broadcasts on the same instance remain.
     */
    public JSONObject extras;
    /**
     * Set by handleBroadcast before any extra is handled, so subclasses can read it inside
     * handleExtra.
     */
    public String action;

    //
    // BroadcastReceiver Overrides
    //

    @Override
    public void onReceive(Context context, Intent intent) {

        // check if the received intent is valid
        if (intent != null) {
            // get allowed actions by the underlying receiver
            boolean handleIntent = false;
            String[] actions = getActions();
            for (String act : actions) {
                // equalsIgnoreCase returns false for a null argument, so an intent without an
                // action matches nothing and is ignored.
                if (act.equalsIgnoreCase(intent.getAction())) {
                    handleIntent = true;
                    break;
                }
            }

            if (!handleIntent) {
                return;
            }
            handleBroadcast(context, intent);
        }
    }

    public void handleBroadcast(Context context, Intent intent) {
        long msSinceEpoch = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000;
        action = intent.getAction();

        Bundle extras = intent.getExtras();
        if (extras != null && extras.size() > 0) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                try {
                    handleExtra(context, key, value);
                } catch (JSONException ex) {
                    Logger.log(context, Logger.Level.ERROR, Logger.Category.RECEIVER, Logger.Type.EXCEPTION, "BaseBroadcastReceiver", "handleBroadcast()", ex.getMessage());
                }
            }
        }
    }

    public void putExtra(String key, Object value) throws JSONException {
        if (extras == null) {
            extras = new JSONObject();
        }
        extras.put(key, value);
    }

    //
    // Abstracts
    //

    public abstract String[] getActions();

    //
    // Helpers
    //

    public void handleExtra(Context context, String key, Object value) throws JSONException {
        // Drops null values and values whose toString is empty, e.g. an empty String extra is not
        // stored.
        if (value != null && !"".equals(value.toString())) {
            putExtra(key, value);
        }
    }
}
