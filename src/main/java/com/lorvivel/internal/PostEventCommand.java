/*
 * Sends a named event to the server's "api/events" endpoint as a command. The command is built
 * either from intent extras, as post does, or from a saved JSON form that writeExtras produces
 * with matching keys. executeOnline does nothing unless the user is logged in. Otherwise it
 * assembles the JSON body, starts the next pending command, and queues a POST whose listeners
 * report to an optional SyncCallback and an optional SimulateEventCallBack. execute and post both
 * run it at once with no SyncCallback, and the command declares that it needs network, is not
 * exclusive and cannot be retried.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.PendingCommandsTableHandler;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.service.SimulateEventCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventCommand extends ServiceCommand {
	public String eventName;
	public long detectionTimestamp;
	public long timestamp;
	public boolean simulation;
	public String ratatouilleType;
	public String ratatouilleVersion;
	public JSONObject extraJson;
	public SimulateEventCallBack simulateCallBack;

	public PostEventCommand(Context context, Intent intent) {
		super(context, intent);
		this.eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_NAME");
		// Missing timestamps default to -1 here, whereas the JSON constructor's optLong gives 0
		// when a key is absent.
		this.detectionTimestamp = intent.getLongExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP" , -1L);
		this.timestamp = intent.getLongExtra("com.neuea.android.EVENT_TIMESTAMP" , -1L);
		this.simulation = intent.getBooleanExtra("EXTRA_SIMULATION_EVENT", false);
		this.ratatouilleType = intent.getStringExtra("EXTRA_RATATOUILLE_TYPE");
		this.ratatouilleVersion = intent.getStringExtra("EXTRA_RATATOUILLE_VERSION");
		String extraStr = intent.getStringExtra("com.lorvivel.android.EXTRA_JSON_OBJECT");
		// Unparseable extra JSON is only printed; extraJson stays null, so the request body
		// carries no metadata.
		if(extraStr != null) {
			try {
				this.extraJson = new JSONObject(extraStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onPrepare() {
	}

	@Override
	public void execute() {
		executeOnline((SyncCallback) null);
	}

	@Override
	public void executeOnline(final SyncCallback listener) {
		// When logged out nothing is sent, and neither the listener nor simulateCallBack is
		// called.
		if (SecurePreferences.getInstance(this.appContext).isLoggedIn()) {
			final String url = ServerUrlProvider.getApiBaseUrl(this.appContext) +  "api/events";
			JSONObject jsonObject = new JSONObject();

			try {
				// org.json drops a key whose value is null, so a missing extraJson, event name or
				// ratatouille field is left out of the body rather than sent as null. The body
				// uses "metadata" and "test" where the saved form uses "extraJson" and
				// "eventSimulation".
				jsonObject.put("metadata", this.extraJson);
				jsonObject.put("timestamp", this.timestamp);
				jsonObject.put("detectionTimestamp", this.detectionTimestamp);
				jsonObject.put("name", this.eventName);
				jsonObject.put("test", this.simulation);
				JSONObject ratatouille = new JSONObject();

				ratatouille.put("type", this.ratatouilleType);
				ratatouille.put("version", this.ratatouilleVersion);

				jsonObject.put("ratatouille", ratatouille);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (listener != null) {
						listener.onSyncComplete(SyncType.POST_EVENT, true);
					}
					if (simulateCallBack != null) {
						simulateCallBack.onSuccess(eventName);
					}

					PostEventCommand.this.logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.CALLBACK, "PostEventCommand", "executeOnline()", "Success");
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (listener != null) {
						listener.onSyncResult(SyncType.POST_EVENT, false, "Failed", -1, true);
					}
					if (simulateCallBack != null) {
						simulateCallBack.onFailure(eventName, "Failed");
					}

					PostEventCommand.this.logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "PostEventCommand", "executeOnline()", "Failed");
					// After both callbacks have run, the failure is also reported to the base
					// class through onRequestFailed.
					PostEventCommand.this.onRequestFailed(url, 1);
				}
			};

			RequestBuilder builder = new RequestBuilder();
			builder.url = url;
			builder.method = Request.Method.POST;
			builder.bodyParams = jsonObject;
			builder.syncSource = this.syncSource;
			builder.successListener = successListener;
			builder.errorListener = errorListener;
			// Asks the pending-command table to send its next stored command, passing the same
			// listener, before this request is queued.
			PendingCommandsTableHandler.getInstance().sendNextPendingCommand(this.appContext, listener);
			Context applicationContext = this.appContext.getApplicationContext();
			if (TextUtils.isEmpty(builder.url)) {
				throw new IllegalArgumentException("Missing url");
			}
			if (builder.method == -1) {
				throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
			}
			NetworkRequestWrapper.enqueue(applicationContext, builder);
		}

	}

	@Override
	public boolean requiresNetwork() {
		return true;
	}

	@Override
	public boolean isExclusive() {
		return false;
	}

	@Override
	public boolean canRetry() {
		return false;
	}

	public PostEventCommand(Context context, JSONObject json) {
		super(context, json);
		// These keys match writeExtras, not the request body's keys.
		this.timestamp = json.optLong("timestamp");
		this.detectionTimestamp = json.optLong("eventDetectionTimestamp");
		this.eventName = json.optString("name");
		this.extraJson = json.optJSONObject("extraJson");
		this.simulation = json.optBoolean("eventSimulation", false);
		JSONObject ratatouille = json.optJSONObject("ratatouille");
		// Without a stored ratatouille object both fields stay null; with one, a missing type or
		// version becomes "" through optString.
		if(ratatouille != null) {
			this.ratatouilleType = ratatouille.optString("type");
			this.ratatouilleVersion = ratatouille.optString("version");
		}

	}

	public static void post(Context context, long timestamp, long eventSystemTimestamp, String name, JSONObject extra, boolean simulation, String type, String version) {
		post(context, timestamp, eventSystemTimestamp, name, extra, simulation, type, version, null);
	}

	/**
	 * As post above; callBack hears whether the server took the event.
	 */
	public static void post(Context context, long timestamp, long eventSystemTimestamp, String name, JSONObject extra, boolean simulation, String type, String version, SimulateEventCallBack callBack) {
		// This intent is never started here; it goes straight to the constructor, so post parses
		// its values the same way as an intent-built command.
		Intent intent = new Intent(context, CommandService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 55);
		intent.putExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP" , eventSystemTimestamp);
		intent.putExtra("com.neuea.android.EVENT_TIMESTAMP" , timestamp);
		intent.putExtra("com.lorvivel.android.EXTRA_NAME", name);
		intent.putExtra("EXTRA_SIMULATION_EVENT",simulation);
		intent.putExtra("EXTRA_RATATOUILLE_TYPE",type);
		intent.putExtra("EXTRA_RATATOUILLE_VERSION",version);
		// A null extra adds no extra, so the constructor leaves extraJson null.
		if(extra != null) {
			intent.putExtra("com.lorvivel.android.EXTRA_JSON_OBJECT", extra.toString());
		}

		PostEventCommand command = new PostEventCommand(context, intent);
		command.simulateCallBack = callBack;
		// simulateCallBack is set before executeOnline so that the network listeners can report to
		// it.
		command.executeOnline((SyncCallback)null);
	}

	@Override
	public void writeExtras(JSONObject json) throws JSONException {
		json.put("timestamp", this.timestamp);
		json.put("eventDetectionTimestamp" , this.detectionTimestamp);
		json.put("name", this.eventName);
		json.put("extraJson", this.extraJson);
		// Round-trip example: an event with a null extraJson is saved with no "extraJson" key, and
		// optJSONObject returns null again on reload. A null ratatouille type, by contrast, comes
		// back as "".
		json.put("eventSimulation", this.simulation);
		JSONObject ratatouille = new JSONObject();
		ratatouille.put("type", this.ratatouilleType);
		ratatouille.put("version", this.ratatouilleVersion);
		json.put("ratatouille", ratatouille);
	}
}
