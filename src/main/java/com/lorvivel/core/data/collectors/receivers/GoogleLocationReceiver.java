/*
 * Receives fused location broadcasts and takes the first Location of the LocationResult. Unless
 * remote configuration blacklists "location", it flattens that Location through LocationSnapshot
 * into a JSON string. The string and the intent action are put into WorkManager Data and handed to
 * ScheduleJobManager as a one-time GoogleLocationReceiverWork task with no delay. That worker
 * rebuilds the Location from the same keys and does the handling outside the receiver.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.work.Data;

import com.google.android.gms.location.LocationResult;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.ScheduleJobManager;
import com.lorvivel.internal.LocationSnapshot;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.RemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLocationReceiver extends BroadcastReceiver {

	private static final String TAG = GoogleLocationReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, TAG,"onReceive()", "Location Received");
		String actionRecived = intent.getAction();

		Location location = null;
		try {
			// extractResult gives null for an intent without a location result, and any exception
			// also leaves location null, so both cases end at the null check.
			LocationResult result = LocationResult.extractResult(intent);
			if (result != null) {
				List<Location> locationList = result.getLocations();

				if (!locationList.isEmpty()) {
					// Only the first location of a batch is used; the later ones are dropped.
					location = locationList.get(0);
				}
			}
		}catch (Exception e) {
			Logger.logException(Logger.getInstance(context).context, Logger.Level.ERROR, Logger.Category.RECEIVER, TAG, "extractLocationFromIntent", e);
			location = null;
		}

		if(location == null) {
			Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, TAG,"onReceive()", "Location is null");
			return;
		}


		RemoteConfig rc = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(),context);
		if(rc.isNotInCollectorsBlackList("location")) {

			HashMap<String, Object> pojo = new HashMap<>();

			LocationSnapshot locationSnapshot = LocationSnapshot.fromLocation(location);

			// The fields go through a JSON string because WorkManager Data holds only primitives,
			// strings and their arrays, not a Location.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.putOpt("KEY_LOCATION_ACCURACY", locationSnapshot.accuracy);
				jsonObject.putOpt("KEY_LOCATION_BEARING", locationSnapshot.bearing);
				jsonObject.putOpt("KEY_LOCATION_ALTITUDE", locationSnapshot.altitude);
				jsonObject.putOpt("KEY_LOCATION_ELAPS_REALTIME_NANOS", locationSnapshot.elapsedRealtimeNanos);
				jsonObject.putOpt("KEY_LOCATION_LAT", locationSnapshot.latitude);
				jsonObject.putOpt("KEY_LOCATION_LON", locationSnapshot.longitude);
				jsonObject.putOpt("KEY_LOCATION_PROVIDER", locationSnapshot.provider);
				jsonObject.putOpt("KEY_LOCATION_SPEED", locationSnapshot.speed);
				jsonObject.putOpt("KEY_LOCATION_TIME", locationSnapshot.time);
			} catch (JSONException e1) {
				// putOpt skips null values and throws on non-finite numbers. On a throw, the keys
				// already put remain, and the worker reads the missing ones as NaN or an empty
				// string.
				e1.printStackTrace();
			}
			pojo.put("key", jsonObject.toString());

			Data inputData = new Data.Builder()
					.putAll(pojo)
					.putString("EXTRA_ACTION", actionRecived)
					.build();

			ScheduleJobManager jobScheduler2 = ScheduleJobManager.getInstance(context);
			// A zero delay makes the task eligible to run at once; the tag is passed as it stands.
			jobScheduler2.scheduleOneTimeTask("googleLocationReceiverWorkTag", 0L,TimeUnit.MINUTES,GoogleLocationReceiverWork.class, inputData);
		} else {
			Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, TAG,"onReceive()", "Location is in collectors black list");
		}


	}

}
