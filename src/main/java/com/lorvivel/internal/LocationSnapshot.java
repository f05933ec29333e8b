/*
 * Plain copy of an android.location.Location. fromLocation copies a platform Location into a
 * snapshot and toLocation builds one back, with -1 and "N/A" standing for values the source did
 * not report.
 */
package com.lorvivel.internal;

import android.location.Location;

public class LocationSnapshot {
    public float accuracy;
    public float bearing;
    public double altitude;
    public long elapsedRealtimeNanos;
    public double latitude;
    public double longitude;
    public String provider;
    public float speed;
    public long time;

    /**
     * Defaults mark unknown values: -1 for accuracy, bearing, altitude, latitude, longitude and
     * speed, and 0 for both times.
     */
    public LocationSnapshot() {
        accuracy = -1.0f;
        bearing = -1.0f;
        altitude = -1.0;
        elapsedRealtimeNanos = 0;
        latitude = -1.0;
        longitude = -1.0;
        provider = "N/A";
        speed = -1.0f;
        time = 0;
    }

    public static LocationSnapshot fromLocation(Location location) {
        LocationSnapshot locationSnapshot = new LocationSnapshot();
        // A null location yields a snapshot that holds only the defaults.
        if (location == null)
            return locationSnapshot;
        // Optional fields are copied only when the Location reports having them; otherwise the -1
        // default stays.
        if (location.hasAccuracy()) {
            locationSnapshot.accuracy = location.getAccuracy();
        }
        if (location.hasAltitude()) {
            locationSnapshot.altitude = location.getAltitude();
        }
        if (location.hasBearing()) {
            locationSnapshot.bearing = location.getBearing();
        }
        if (location.hasSpeed()) {
            locationSnapshot.speed = location.getSpeed();
        }
        locationSnapshot.elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
        locationSnapshot.latitude = location.getLatitude();
        locationSnapshot.longitude = location.getLongitude();
        locationSnapshot.provider = location.getProvider();
        locationSnapshot.time = location.getTime();
        return locationSnapshot;
    }

    public Location toLocation() {
        // Every field is set back, including the -1 defaults. A snapshot without accuracy
        // therefore becomes a Location that reports accuracy as present with value -1.
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        location.setElapsedRealtimeNanos(elapsedRealtimeNanos);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setTime(time);
        return location;
    }
}
