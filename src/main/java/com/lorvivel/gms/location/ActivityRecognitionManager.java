/*
 * Base type for activity-recognition back ends. It keeps the context, callback and app key that
 * each subclass receives, and it declares the lifecycle, feature, status and result-parsing
 * operations that subclasses implement. Its static factories choose which concrete subclass to
 * build: unless the caller forces an engine, the choice rests on whether StateManager reports
 * Google Play services as available.
 */
package com.lorvivel.gms.location;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.gms.location.nongoogle.NonGoogleRecognitionManager;
import com.lorvivel.state.StateManager;
import com.lorvivel.wtf.ArResult;
import com.lorvivel.wtf.GooglePlayRecognitionManager;

public abstract class ActivityRecognitionManager {
	public enum ArEngineType {
		GooglePlay,
		Intel
	}

	protected Context context;
	protected LocationCallback listener;
	protected String appKey;

	public ActivityRecognitionManager(Context context, LocationCallback listener, String appKey) {
		this.context = context;
		this.listener = listener;
		this.appKey = appKey;
	}

	/**
	 * Delegates with no forced engine, so the manager is picked by Play services availability
	 * alone.
	 */
	public static ActivityRecognitionManager create(Context context, LocationCallback listener, String appKey) {
		return create(context, listener, appKey, null);
	}

	/**
	 * With forceEngine null this picks exactly as createDefault does. A forced GooglePlay value
	 * builds the Google Play manager, and any other forced value builds
	 * NonGoogleRecognitionManager regardless of what is installed.
	 */
	public static ActivityRecognitionManager create(Context context, LocationCallback listener, String appKey, ArEngineType forceEngine) {
		ActivityRecognitionManager manager = null;

		if (forceEngine == null) {
			// No engine forced: pick by availability
			if (StateManager.isGooglePlayServicesAvailable(context)) {
				manager = new GooglePlayRecognitionManager(context, listener, appKey);
			} else {
				manager = new NonGoogleRecognitionManager(context, listener, appKey);
			}
		} else {
			if (ArEngineType.GooglePlay == forceEngine) {
				manager = new GooglePlayRecognitionManager(context, listener, appKey);
			} else {
				manager = new NonGoogleRecognitionManager(context, listener, appKey);
			}
		}

		return manager;
	}

	/**
	 * Checks availability on every call, so the result can differ between calls if Play services
	 * appears or disappears.
	 */
	public static ActivityRecognitionManager createDefault(Context context, LocationCallback listener, String appKey) {

		if (StateManager.isGooglePlayServicesAvailable(context)) {
			return new GooglePlayRecognitionManager(context, listener, appKey);
		} else {
			return new NonGoogleRecognitionManager(context, listener, appKey);
		}
	}

	public abstract void start();

	public abstract boolean hasFeature(int featureId);

	public abstract void stop();

	public abstract void pause();

	public abstract void resume();

	public abstract int getStatus();

	/**
	 * Turns a delivered Intent into an ArResult; each subclass decides how the Intent is read.
	 */
	public abstract ArResult parseResult(Intent result);
}
