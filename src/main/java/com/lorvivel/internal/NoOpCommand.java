/*
 * A service command that does nothing when run: it writes no extras, prepares nothing and executes
 * nothing. It still reports itself as exclusive, not requiring network and not retryable, and
 * those flags are all it contributes.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class NoOpCommand extends ServiceCommand {

    public NoOpCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public NoOpCommand(Context context, JSONObject jsonObject) {
        super(context, jsonObject);
    }

    @Override
    public void writeExtras(JSONObject dataJson) throws JSONException {

    }

    @Override
    public boolean isExclusive() {
        // Returns true even though execute does no work, so the command is still marked as
        // exclusive.
        return true;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public void execute() {
        // do nothing...
    }

    @Override
    public synchronized void onPrepare() {
        // do nothing...
    }

}
