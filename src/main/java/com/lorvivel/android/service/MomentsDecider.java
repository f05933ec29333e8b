/*
 * Decides from the user's stored items whether the device has arrived at a labelled place and, if
 * so, posts an arrival event and registers a geofence around that place. The constructor parses
 * the node list from the SecurePreferences user details and keeps the place id and type to match
 * against. generateMomentIfNeeded then walks the list, and for each qualifying node it calls
 * generateMoment and then addGeofence.
 */
package com.lorvivel.android.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.util.LorvivelTimeStampUtil;
import com.lorvivel.sdk.util.PlaceStateManager;
import com.lorvivel.internal.GeofenceFailureListener;
import com.lorvivel.internal.GeofenceManager;
import com.lorvivel.internal.GeofenceSuccessListener;
import com.lorvivel.internal.ItemsResponse;
import com.lorvivel.internal.NodeInfo;
import com.lorvivel.internal.PostEventCommand;
import com.lorvivel.internal.RemoteConfig;
import com.lorvivel.internal.SecurePreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentsDecider {

    public Context context;
    /**
     * Nodes parsed from the stored user details; if the list is null or empty,
     * generateMomentIfNeeded does nothing.
     */
    public ArrayList<NodeInfo> candidates;

    /**
     * placeId is compared with NodeInfo.mac and placeType with NodeInfo.name.
     */
    public String placeId;
    public String placeType;

    public MomentsDecider(Context context, String placeId, String placeType) {
        this.context = context;
        ItemsResponse response = new ItemsResponse();
        response.parseItems(SecurePreferences.getInstance(context).getUserDetails());
        candidates = response.getItems();
        this.placeId = placeId;
        this.placeType = placeType;
    }

    public MomentsDecider() {
    }

    public void generateMomentIfNeeded() {
        try {
            // Without fine location permission, nothing is generated and only a debug line is
            // logged.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (candidates != null && candidates.size() > 0) {
                    for (int i = 0; i < candidates.size(); i++) {
                        NodeInfo nodeInfo = candidates.get(i);
                        // A node matches when its mac equals placeId or its name equals placeType.
                        // Each match then rescans the whole list for nodes with the same labelId,
                        // and that rescan includes the matched node itself.
                        if ((nodeInfo.mac != null && nodeInfo.mac.equals(placeId)) || (nodeInfo.name != null && nodeInfo.name.equals(placeType))) {
                            int labelId = nodeInfo.labelId;
                            for (int j = 0; j < candidates.size(); j++) {
                                NodeInfo currentNode = candidates.get(j);
                                // Only nodes that have both coordinates and share the matched
                                // node's labelId are compared by distance.
                                if (currentNode.getLatitude() != null && currentNode.getLongitude() != null && currentNode.labelId == labelId) {
                                    Double latitudeA = currentNode.getLatitude();
                                    Double longitudeA = currentNode.getLongitude();
                                    Double latitudeB = nodeInfo.getLatitude();
                                    Double longitudeB = nodeInfo.getLongitude();
                                    Location locationA = new Location("point A");
                                    locationA.setLatitude(latitudeA);
                                    locationA.setLongitude(longitudeA);
                                    Location locationB = new Location("point B");
                                    locationB.setLatitude(latitudeB);
                                    locationB.setLongitude(longitudeB);
                                    // distanceTo returns meters, so a same-label node 150 m from
                                    // the matched node triggers and one 250 m away does not.
                                    boolean shouldTrigger = locationA.distanceTo(locationB) < 200;
                                    if (shouldTrigger) {
                                        // Only nodes whose nodeType is location and whose labelId
                                        // is 1 or 2 produce a moment; other labels fall through
                                        // the switch, which has no default.
                                        if (currentNode.nodeType.equals("location")) {
                                            // Label 1 is paired with the name userArrivedHome and
                                            // label 2 with userArrivedToWork, and the same name
                                            // goes to both calls.
                                            switch (currentNode.labelId) {
                                                case 1:
                                                    generateMoment("userArrivedHome", currentNode.lorvivelId);
                                                    addGeofence(currentNode, "userArrivedHome");
                                                    break;
                                                case 2:
                                                    generateMoment("userArrivedToWork", currentNode.lorvivelId);
                                                    addGeofence(currentNode, "userArrivedToWork");
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "MomentsDecider", "generateMomentIfNeeded", "ACCESS_FINE_LOCATION not granted");
            }
        } catch (Throwable t) {
            // Any Throwable raised during the scan stops it and is logged with its message instead
            // of propagating.
            Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "MomentsDecider", "generateMomentIfNeeded", "error: " + t.getMessage());
        }
    }

    /**
     * Posts an event whose start and end are the same second, taken from LorvivelTimeStampUtil
     * milliseconds divided by 1000. The posted event name is always userArrivedBase, and the
     * payload carries the node under the to key; momentName appears only in the log line. The post
     * happens only when PlaceStateManager allows it and the remote config does not blacklist
     * userArrivedBase.
     */
    public final void generateMoment(String momentName, String nodeId) {
        long endTimeInSec = LorvivelTimeStampUtil.getInstance().getTime(context) / 1000;
        long startTimeInSec = endTimeInSec;
        if (PlaceStateManager.getInstance(context).shouldAllow()) {
            if (new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context).isNotInMomentsBlackList("userArrivedBase")) {
                Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "MomentsDecider", "generateMomentIfNeeded", "generating moment: " + momentName);
                PostEventCommand.post(context, startTimeInSec, endTimeInSec, "userArrivedBase", buildMomentJson(nodeId, MomentAction.to), false, "", "");
            }
        }
        // The entrance flag is set whether or not an event was posted.
        PlaceStateManager.getInstance(context).setEntrance(true);
    }

    /**
     * Builds {action: {nodeId: idValue}}, for example {"to":{"nodeId":"n1"}}; on a JSONException
     * the outer object is returned without that entry.
     */
    public JSONObject buildMomentJson(String idValue, MomentAction action) {
        JSONObject moment = new JSONObject();
        try {
            JSONObject innerMoment = new JSONObject();
            innerMoment.put("nodeId", idValue);
            moment.put(action.name(), innerMoment);
        } catch (JSONException e) {
            //ignore
        }
        return moment;
    }

    public final void addGeofence(NodeInfo nodeInfo, String momentName) {
        GeofenceManager geofenceManager = new GeofenceManager(context, nodeInfo.lorvivelId);
        // Nodes with a null coordinate, or with a latitude or longitude of exactly 0, get no
        // geofence.
        if (nodeInfo.getLongitude() != null && nodeInfo.getLatitude() != null && nodeInfo.getLongitude() != 0 && nodeInfo.getLatitude() != 0) {
            double latitude = nodeInfo.getLatitude();
            double longitude = nodeInfo.getLongitude();
            RemoteConfig remoteConfig = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(), context);
            // geofence radius in meters, overridable by the remote config
            int radius = 150;
            // The 150 m default is replaced only when a remote config exists, applies to this
            // user, and has a non-zero moments_preferences.radius. optInt gives 0 for a missing
            // radius, so a missing value also keeps 150.
            if (remoteConfig.config != null && remoteConfig.isRelevantForCurrentUser() && remoteConfig.isUserIncluded()) {
                JSONObject preferences = remoteConfig.config.optJSONObject("moments_preferences");
                if (preferences != null) {
                    int configuredRadius = preferences.optInt("radius");
                    if (configuredRadius != 0) {
                        Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                                Logger.Type.DEFAULT, remoteConfig.TAG, "getGeofenceRadius()", "Radius: " + configuredRadius);
                        radius = configuredRadius;
                    }
                } else {
                    Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT,
                            Logger.Type.DEFAULT, remoteConfig.TAG, "getGeofenceRadius()", "Moments preferences does not exist");
                }
            } else {
                Logger.log(remoteConfig.context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.DEFAULT, Logger.Type.DEFAULT,
                        remoteConfig.TAG, "getGeofenceRadius()",
                        "Either remote config is null or remote config is not relevant for this user");
            }
            // The geofence expires after 86400000 ms, which is 24 hours, and fires on enter and
            // exit. Every geofence built here uses the same request id, so adding a new one
            // replaces the earlier registration under that id.
            geofenceManager.geofences.add(new Geofence.Builder().setRequestId("idi").setCircularRegion(latitude, longitude, radius)
                    .setExpirationDuration(86400000L)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
            GeofencingClient client = geofenceManager.geofencingClient;
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // INITIAL_TRIGGER_ENTER fires an enter transition at once if the device is already
            // inside the region when the geofence is added.
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            builder.addGeofences(geofenceManager.geofences);
            // Registration is asynchronous; success or failure goes to the GeofenceManager through
            // the listeners, not to the caller.
            client.addGeofences(builder.build(), geofenceManager.getGeofencePendingIntent(context))
                    .addOnSuccessListener(new GeofenceSuccessListener(geofenceManager))
                    .addOnFailureListener(new GeofenceFailureListener(geofenceManager));
        }
    }

    /**
     * Names the JSON key used by buildMomentJson; generateMoment uses only to.
     */
    public enum MomentAction {
        from,
        to
    }
}
