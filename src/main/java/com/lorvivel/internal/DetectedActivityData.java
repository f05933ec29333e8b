/*
 * Holds one detected activity, with its type, confidence, start time and source, and turns it into
 * JSON. Lists of probable activities and sub-activities are kept as JSON arrays and included by
 * toJson.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectedActivityData {
    public String name;
    public int confidence;
    public long start;
    public int activityType;
    public String source = "activity_recognition";
    public JSONArray subActivities = new JSONArray();
    public JSONArray probableActivities = new JSONArray();

    /**
     * Sets only the source. The type and confidence stay 0 and start stays 0 until assigned.
     */
    public DetectedActivityData(Context context) {
        this.source="activity_recognition";
    }

    /**
     * The start time is taken when the object is built, not when the activity was detected.
     */
    public DetectedActivityData(Context context, int activityType, int confidence, String source) {
        this.source=source;
        this.name = activityName(activityType);
        this.activityType = activityType;
        this.confidence = confidence;

        this.start = LorvivelTimeStampUtil.getInstance().getTime(context);
    }

    /**
     * Appends to the existing array instead of replacing it. If a put fails, the partly filled
     * object is still appended.
     */
    public void addProbableActivities(List<DetectedActivity> probableActivities) {
        for (DetectedActivity p :
                probableActivities) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name",this.activityName(p.getType()));
                jsonObject.put("activity_type",p.getType());
                jsonObject.put("confidence",p.getConfidence());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.probableActivities.put(jsonObject);
        }

    }

    /**
     * name is recomputed from activityType rather than read from the name field. start is sent in
     * whole seconds, so 125,999 ms becomes 125. sub_activities is always present, even when empty,
     * but probable_activities is left out when empty.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", activityName(activityType));
        jsonObject.put("activity_type", activityType);
        jsonObject.put("start", start / 1000);
        jsonObject.put("confidence", confidence);
        jsonObject.put("source", source);
        jsonObject.put("sub_activities", subActivities);
        if (probableActivities != null && probableActivities.length()>0){
            jsonObject.put("probable_activities", probableActivities);
        }

        return jsonObject;
    }

    /**
     * Replaces any earlier list. Each entry keeps only the name, type and confidence, not the
     * start time or source.
     */
    public void setSubActivities(ArrayList<DetectedActivityData> activities) {
        subActivities = new JSONArray();
        for (DetectedActivityData act : activities) {
            JSONObject subActData = new JSONObject();

            try {
                subActData.put("name", activityName(act.activityType));
                subActData.put("activity_type", act.activityType);
                subActData.put("confidence", act.confidence);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            subActivities.put(subActData);
        }


    }

    /**
     * Every type not listed, like UNKNOWN itself, maps to "unknown".
     */
    public String activityName(int activityType) {
        String activityName;
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                activityName = "in_vehicle";
                break;
            case DetectedActivity.TILTING:
                activityName = "tilting";
                break;
            case DetectedActivity.STILL:
                activityName = "still";
                break;
            case DetectedActivity.ON_FOOT:
                activityName = "on_foot";
                break;
            case DetectedActivity.WALKING:
                activityName = "walking";
                break;
            case DetectedActivity.RUNNING:
                activityName = "running";
                break;
            case DetectedActivity.ON_BICYCLE:
                activityName = "on_bicycle";
                break;

            case DetectedActivity.UNKNOWN:
                activityName = "unknown";
                break;

            default:
                activityName = "unknown";
                break;
        }
        return activityName;
    }
}
