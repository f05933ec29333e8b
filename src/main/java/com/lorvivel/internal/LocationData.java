/*
 * Holds one location fix and turns it into a JSON object, leaving out latitude, longitude or
 * accuracy when they are NaN.
 */
package com.lorvivel.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationData {
    public long timestamp = 0;
    public double lon = 0.0D;
    public double lat = 0.0D;
    public double accuracy = 0.0D;

    public LocationData() {
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            if (!Double.isNaN(this.lat)) {
                obj.put("lat", this.lat);
            }

            if (!Double.isNaN(this.lon)) {
                obj.put("lon", this.lon);
            }

            if (!Double.isNaN(this.accuracy)) {
                obj.put("accuracy", this.accuracy);
            }

            // Divided by 1000 on output, e.g. 12345 becomes 12; an unset fix sends 0.
            obj.put("timestamp", this.timestamp / 1000L);
        } catch (JSONException e) {
            // The exception is only printed, so the returned object may lack the keys after the
            // failing put.
            e.printStackTrace();
        }

        return obj;
    }
}
