/*
 * Approximates geofencing without Google services by checking a single high-accuracy location fix
 * against a stored list of circle centres. setGeofences stores the fences and their parameters,
 * then creates a LocationClient with this object as callback and connects it. onConnected requests
 * updates; onLocationChanged removes them at the first fix, marks each fence whose centre lies
 * within the radius as In, and asks SyncManager for a sync if any fence matched. disconnect clears
 * the stored fences and parameters but does not touch the location client.
 */
package com.lorvivel.gms.location.nongoogle;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.gms.location.BasePriority;
import com.lorvivel.gms.location.LocationCallback;
import com.lorvivel.gms.location.LocationClient;
import com.lorvivel.wtf.GeoUtils;
import com.lorvivel.wtf.Logger;
import com.lorvivel.wtf.SyncManager;

import java.util.ArrayList;

public class GeofenceProxy implements LocationCallback {
	public enum CurrentState {
		In, Out
	}

	private static GeofenceProxy instance;

	private Context context;
	private LocationClient locationClient;

	private ArrayList<GeofencePoint> fences;
	/**
	 * Compared directly against GeoUtils.distance, so it is in that method's units; it starts at
	 * 50 and is set to -1 whenever fences are cleared.
	 */
	protected float radius;
	protected int transitionType;
	protected int responsiveness;
	protected long expirationTime;

	/**
	 * Tracks one fence centre; state starts as Out and is switched to In by a matching fix.
	 */
	private class GeofencePoint {
		private Location location;
		private CurrentState state;
		private boolean notified;
		private long lastUpdate;

		public GeofencePoint(Location location) {
			this.location = location;
			// A fix time of zero or less is replaced with the current time, and this changes the
			// caller's Location object itself.
			if (this.location.getTime() <= 0) {
				this.location.setTime(System.currentTimeMillis());
			}
			this.state = CurrentState.Out;
			this.notified = false;
			this.lastUpdate = 0;
		}
	}

	public GeofenceProxy(Context context) {
		this.context = context;
		this.radius = 50f;
		this.fences = new ArrayList<GeofenceProxy.GeofencePoint>();
	}

	/**
	 * Lazily creates the single instance, which keeps the context passed on the first call;
	 * contexts passed later are not stored.
	 */
	public static GeofenceProxy getInstance(Context context) {
		if (instance == null) {
			instance = new GeofenceProxy(context);
		}

		return instance;
	}

	/**
	 * Null or empty input is logged and leaves the previous fences and parameters untouched.
	 * Otherwise the old fences are cleared first, so the list holds only the new set.
	 */
	public void setGeofences(ArrayList<Location> locations, int transitionType, int responsiveness, float radius, long expirationTime) {
		if (locations == null || locations.isEmpty()) {
			Logger.getInstance(this.context).log("Baidu", "Geofence : setGeofences ERROR - received geofences is empty!!");
			return;
		}

		clearFences();

		this.transitionType = transitionType;
		this.responsiveness = responsiveness;
		this.radius = radius;
		this.expirationTime = expirationTime;

		for (Location l : locations) {
			this.fences.add(new GeofencePoint(l));
			Logger.getInstance(context).log("Baidu", "Geofence : setGeofences Adding geofence location : lat = " + l.getLatitude() + " lon = " + l.getLongitude());
		}

		// A new client is created on every call, with this proxy as its callback and the simple
		// class name as the last argument. An interval of 0 asks for fixes as often as possible,
		// but only the first fix is used.
		this.locationClient = LocationClient.create(this.context, this, GeofenceProxy.this.getClass().getSimpleName());
		this.locationClient.setPriority(BasePriority.PriorityLevel.PRIORITY_HIGH_ACCURACY);
		this.locationClient.setInterval(0L);
		this.locationClient.connect();
	}

	public void disconnect() {
		Logger.getInstance(this.context).log("Baidu", "Geofence : disconnecting geofences");

		clearFences();
	}

	private void clearFences() {
		this.fences.clear();
		this.transitionType = -1;
		this.responsiveness = -1;
		this.radius = -1;
		this.expirationTime = -1;
	}

	@Override
	public void onConnectionSuspended(Bundle arg0) {

	}

	@Override
	public void onConnected(Bundle arg0) {
		// Updates are requested only after the connection is reported, so the sequence is connect,
		// then onConnected, then requestLocationUpdates.
		this.locationClient.requestLocationUpdates();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Removing updates before evaluating makes each setGeofences call a one-shot check against
		// a single fix.
		this.locationClient.removeLocationUpdates();

		boolean update = false;

		// A fence that is already In stays In; this loop never sets a fence back to Out.
		for (GeofencePoint fence : this.fences) {
			if (isWithinRadius(fence.location, location)) {
				fence.state = CurrentState.In;
				fence.lastUpdate = location.getTime();
				update = true;
			}
		}

		triggerSync(update);
	}

	private void triggerSync(boolean update) {
		// A sync is requested only when at least one fence matched this fix.
		if (update) {
			Logger.getInstance(context).log("Baidu", "Geofence : updateSync update = true");
			SyncManager.requestSync(this.context, false, false, Consts.SyncSource.BaiduGeofenceEvent);
		}
	}

	private boolean isWithinRadius(Location l1, Location l2) {
		// The comparison is inclusive: with a radius of 50, a distance of 50 counts as inside and
		// 50.1 does not.
		return GeoUtils.distance(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude()) <= this.radius;
	}

}
