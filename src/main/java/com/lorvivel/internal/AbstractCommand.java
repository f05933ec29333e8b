/*
 * Abstract ServiceCommand base that adds no members and passes its Intent or JSONObject
 * constructor arguments straight to ServiceCommand.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public abstract class AbstractCommand extends ServiceCommand {

	public AbstractCommand(Context context, Intent intent) {
		super(context, intent);
    }

    public AbstractCommand(Context context, JSONObject json) {
        super(context, json);
    }

}
