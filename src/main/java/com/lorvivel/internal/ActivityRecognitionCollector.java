/*
 * Collects activity-recognition events from Google Play services. It builds a GoogleApiClient with
 * the ActivityRecognition API. When the inherited connection handling calls onClientConnected, it
 * requests updates every 60 seconds, which arrive as broadcasts to GoogleARReceiver. The outcome
 * of that request, and any missing-permission failure, is reported to a SystemMonitor started in
 * the constructor. stop removes the update registration while the client is still connected and
 * only then disconnects.
 */
package com.lorvivel.internal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.GoogleARReceiver;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;

/**
 * An implementation of {@link GoogleApiConnectionManager} that collects
 * activity recognition updates, makes sure that the {@link GoogleApiClient} is connected
 * and requests activity updates from it
 */
public class ActivityRecognitionCollector extends GoogleApiConnectionManager {
	
	/**
	 * Receives success or failure reports from onResult and from the SecurityException handlers,
	 * so the constructor starts it before any of those can run.
	 */
	public SystemMonitor arMonitor;
	
	public ActivityRecognitionCollector(Context context) {
		super(context);
		arMonitor = new SystemMonitor();
		arMonitor.start(context, MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.AR);
	}
	
	/**
	 * Registering and removing updates both build their PendingIntent here with the same receiver,
	 * action and request code 1001, so removeActivityUpdates matches the intent that
	 * requestActivityUpdates registered.
	 */
	public PendingIntent createPendingIntent(final String action) {
		Intent intent = new Intent(context, GoogleARReceiver.class);
		intent.setAction(action);
		PendingIntent pendingIntent;
		// From Android 12 a PendingIntent must declare its mutability, and FLAG_MUTABLE lets Play
		// services add the recognition result to the intent. Older versions use
		// FLAG_UPDATE_CURRENT, which keeps an existing matching PendingIntent but replaces its
		// extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(context,
					1001, intent, PendingIntent.FLAG_MUTABLE);
		}
		else {
			pendingIntent = PendingIntent.getBroadcast(context,
					1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	@Override
	public boolean start() {
		super.start();
		logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleARCollector", "start()",
				   "Data Collector Started");
		// Returns true whatever the superclass start did, so callers can't learn of a connection
		// failure from it.
		return true;
    }
	
	@Override
	public void stop() {
		// Runs first so updates are removed while the client is still connected; when it isn't
		// connected, this starts a connect and sets hasPendingAction rather than removing
		// anything.
		onClientReconnected();
        if (apiClient.isConnected()) {
        	apiClient.disconnect();
        }
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleARCollector", "stop()",
				   "Data Collector Stopped");
	}

	@Override
	public void initClient() {
		// Registers this object as both connection callback and failure listener, which is how
		// onConnected, onConnectionFailed and onConnectionSuspended below get called.
		GoogleApiClient.Builder gacBuilder = new GoogleApiClient.Builder(context);
		gacBuilder.addApi(ActivityRecognition.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
		apiClient = gacBuilder.build();
	}

	@Override
	public void onClientConnected() {
		logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleARCollector", "registerUpdates()", null);
		try {
			long dataFreq = 60000L;
			
			ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 
					dataFreq,
					createPendingIntent("com.lorvivel.android.receiver.ACTIVITY_RECOGNITION_EVENT")).setResultCallback(this);
		} catch (SecurityException e) {
			// Thrown when the activity-recognition permission is missing; it is recorded as
			// NO_AR_PERMISSION with code 0, and no updates are requested.
			String msg = "SecurityException - no Activity Recognition permission";
			arMonitor.fail(context, msg, 0, SystemMonitor.Info.NO_AR_PERMISSION);
			Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATA, "GoogleARCollector", "registerUpdates()", e);
		}
	}

	@Override
	public void onClientReconnected() {
		try {
			if (apiClient != null && apiClient.isConnected()) {
				ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient,
					createPendingIntent("com.lorvivel.android.receiver.ACTIVITY_RECOGNITION_EVENT"));
			} else {
				// Builds the same client as initClient when none exists yet, so connect() below
				// never runs on a null client.
				if (apiClient == null) {
					GoogleApiClient.Builder gacBuilder = new GoogleApiClient.Builder(context);
					gacBuilder.addApi(ActivityRecognition.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this);
					apiClient = gacBuilder.build();
				}
                apiClient.connect();
                
                hasPendingAction = true;
			}	
		} catch (SecurityException e) {
			String msg = "SecurityException - no Activity Recognition permission";
			arMonitor.fail(context, msg, 0, SystemMonitor.Info.NO_AR_PERMISSION);
			Logger.logException(context, Logger.Level.ERROR, Logger.Category.DATA, "GoogleARCollector", "unregisterUpdates()", e);
		}
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		
		logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleARCollector", "onConnected()", null);
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		super.onConnectionFailed(result);
		logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleARCollector", "onConnectionFailed()", result.getErrorMessage());
 	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		super.onConnectionSuspended(cause);
		logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleARCollector", "onConnectionSuspended()", "code: " + cause);
	}
	
	@Override
	public void onResult(Status result) {
		// Receives the status of requestActivityUpdates through setResultCallback(this); success
		// and failure are both recorded under Info.CONNECT, a failure with the status message and
		// code.
		Status s = (Status)result;
		if (s.isSuccess()) {
			arMonitor.succeed(context, SystemMonitor.Info.CONNECT);
		} else {
			arMonitor.fail(context, s.getStatusMessage(), s.getStatusCode(), SystemMonitor.Info.CONNECT);
		}
		logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleARCollector", "onResult()", "is success: " + s.isSuccess() + " msg: " + s.getStatusMessage());
	}
}
