/*
 * Base for receivers that only filter by action. onReceive checks the intent action, ignoring
 * case, against getActions, stores the action and then calls handleIntent. Null intents and
 * non-matching actions are dropped.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseReceiver extends BroadcastReceiver {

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
                if (act.equalsIgnoreCase(intent.getAction())) {
                    handleIntent = true;
                    break;
                }
            }

            if (!handleIntent) {
                return;
            }

            // Stored before handleIntent, so subclasses can read the matched action from the
            // field.
            action = intent.getAction();

            handleIntent(context, intent);
        }
    }

    //
    // Abstracts
    //

    public abstract String[] getActions();

    public abstract void handleIntent(Context context, Intent intent);

}
