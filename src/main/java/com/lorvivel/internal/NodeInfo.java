/*
 * Data holder for a node, with a JSON round trip: toJson writes snake_case keys and fromJson reads
 * them back. toJson first rewrites name from home and work labels for location nodes, then adds
 * most fields unconditionally and optional ones only when set. equals and hashCode key on
 * lorvivelId without regard to case and fall back to identity when there is no id. createdAt is
 * held in milliseconds and serialised in seconds.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeInfo {

    public int page;
    public String relatedUserId;
    public String address;

    public NodeInfo() {
    }

    public String primaryPhone;
    public String alias;
    public String name;
    /**
     * Coordinates. fromJson replaces this object and uses 0 for a missing lat or lon.
     */
    public LocationData géographie = new LocationData();
    public String ip;
    public String mac;
    public String vendor;
    public String serialNumber;
    public boolean needAuth;
    public String nodeType;
    public int communicationType;
    public int labelId;
    /**
     * Held in milliseconds; written to JSON as whole seconds.
     */
    public long createdAt;
    public String type;
    public boolean isMe;
    public String googlePlaceId;
    public ArrayList<EntityData> labels;
    public String formattedAddress;
    public String netbiosName;
    public String manufacturerName;
    /**
     * Starts empty, and visibility starts as "private". fromJson sets visibility to null when its
     * key is missing.
     */
    public ArrayList<String> relatedNodes = new ArrayList<>();
    public String visibility = "private";
    public String lorvivelId;
    public ContactInfo contactDetails;
    public String deviceContactId;
    public String image;

    public int deviceId;

    public boolean pending = false;

    // The device node sent at registration also describes the device's radios.
    public String locationName;
    public String wifiMacAddress;
    public int bluetoothVersion;
    public int gpsVersion;

    /**
     * Null only when géographie itself has been set to null.
     */
    public Double getLatitude() {
        if (géographie != null) {
            return géographie.lat;
        }
        return null;
    }

    public Double getLongitude() {
        if (géographie != null) {
            return géographie.lon;
        }
        return null;
    }

    /**
     * Applies only to nodes whose nodeType is "location", compared case-insensitively.
     * It joins only "home" and "work" labels. For example, labels Home, Gym, Work
     * give the name "Home, Work". If no label matches, name is left unchanged.
     */
    public final void updateNameFromLabels() {
        if (!"location".equalsIgnoreCase(nodeType)) {
            return;
        }
        // Each label must have a non-null displayName, because it is compared directly.
        String name = "";
        if (labels != null && !labels.isEmpty()) {
            for (int i = 0; i < labels.size(); i++) {
                if (labels.get(i).displayName.equalsIgnoreCase("home") || labels.get(i).displayName.equalsIgnoreCase("work")) {
                    name += (!TextUtils.isEmpty(name) ? ", " : "") + labels.get(i).displayName;
                }
            }
        }
        if (!TextUtils.isEmpty(name)) {
            this.name = name;
        }
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException from any put stops serialisation early. Keys written before it are kept,
        // and the partial object is returned.
        try {
            // Runs before name is read, so the JSON carries the label-derived name, and this
            // node's name field is changed as a side effect.
            updateNameFromLabels();
            // JSONObject.put with a null value removes the key, so null strings are simply left
            // out.
            json.put("primary_phone", primaryPhone);

            if (lorvivelId != null && !lorvivelId.isEmpty())
                json.put("lorvivel_id", lorvivelId);

            json.put("pending", pending);
            json.put("node_alias", alias);
            json.put("name", name);
            json.put("ip", ip);
            if (!TextUtils.isEmpty(mac)) {
                json.put("mac", mac);
            }
            json.put("vendor", vendor);
            json.put("serial_number", serialNumber);
            json.put("visibility", visibility);
            // NaN coordinates are left out. Any other value, including 0 set by fromJson, is
            // written.
            if (!Double.isNaN(géographie.lon)) {
                json.put("lon", géographie.lon);
            }
            if (!Double.isNaN(géographie.lat)) {
                json.put("lat", géographie.lat);
            }
            json.put("communication_type", communicationType);
            json.put("device_id", deviceId);
            json.put("nodeType", nodeType);
            json.put("type", type);
            json.put("need_auth", needAuth);
            if (googlePlaceId != null) {
                json.put("google_place_id", googlePlaceId);
            }
            // Written as an array even when empty, so a new node writes "related_nodes": [].
            if (relatedNodes != null) {
                JSONArray related_nodes = new JSONArray();
                for (String nodeId : relatedNodes) {
                    related_nodes.put(nodeId);
                }
                json.put("related_nodes", related_nodes);
            }

            if (labels != null && !labels.isEmpty()) {
                JSONArray _labels = new JSONArray();
                for (int i = 0; i < labels.size(); i++) {
                    EntityData data = labels.get(i);
                    _labels.put(data.toJson());
                }
                json.put("_labels", _labels);
            }
            json.put("is_me", isMe);

            json.put("netbios_name", netbiosName);
            json.put("manufacturer_name", manufacturerName);
            json.put("page", page);

            // Only image values containing "http" are written, and then under both image keys.
            if (image != null && image.contains("http")) {
                json.put("image", image);
                json.put("remote_image_url", image);
            }

            // Milliseconds to whole seconds, truncated: 1500 becomes 1.
            json.put("created_at", createdAt / 1000);
            if (contactDetails != null)
                json.put("contact_details", contactDetails.toJson());

            if (formattedAddress != null)
                json.put("formattedAddress", formattedAddress);

            if (relatedUserId != null)
                json.put("related_user_id", relatedUserId);

            if (deviceContactId != null)
                json.put("device_contact_id", deviceContactId);

            if (address != null)
                json.put("address", address);

            if (locationName != null)
                json.put("location_name", locationName);

            if (wifiMacAddress != null)
                json.put("wifi_mac_address", wifiMacAddress);

            // Versions of 0 or below count as unset and are omitted.
            if (bluetoothVersion > 0)
                json.put("bluetooth_version", bluetoothVersion);

            if (gpsVersion > 0)
                json.put("gps_version", gpsVersion);

        } catch (JSONException ignore) {

        }

        return json;
    }

    /**
     * When the other node has a lorvivelId, nodes are equal if the ids match case-insensitively.
     * Otherwise the comparison falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeInfo)) {
            return super.equals(obj);
        }
        NodeInfo nodeInfo = (NodeInfo) obj;
        if (nodeInfo.lorvivelId == null) {
            return super.equals(obj);
        }
        return nodeInfo.lorvivelId.equalsIgnoreCase(this.lorvivelId);
    }

    @Override
    public int hashCode() {
        // Without an id it uses the identity hash, as equals does. Otherwise each character is
        // case-folded, so ids that match under equalsIgnoreCase hash alike; "Ab" and "aB" hash the
        // same.
        if (lorvivelId == null) {
            return super.hashCode();
        }
        int h = 0;
        for (int i = 0; i < lorvivelId.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(lorvivelId.charAt(i)));
        }
        return h;
    }


    /**
     * Returns null when the key is missing or holds JSON null. Otherwise returns the value as a
     * string, so numbers become their text.
     */
    public final String getStringOrNull(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key, "") : null;
    }

    public void fromJson(JSONObject nodeJson) {
        String nodeInfoJson = nodeJson.toString();
        try {
            // Reads from a copy reparsed from the input's string form. Any JSONException below
            // ends parsing silently: fields already assigned keep their new values and later
            // fields keep their old ones.
            JSONObject json = new JSONObject(nodeInfoJson);
            primaryPhone = getStringOrNull(json, "primary_phone");
            alias = getStringOrNull(json, "node_alias");
            name = getStringOrNull(json, "name");
            ip = getStringOrNull(json, "ip");
            mac = getStringOrNull(json, "mac");
            vendor = getStringOrNull(json, "vendor");
            serialNumber = getStringOrNull(json, "serial_number");
            // A missing key gives null, replacing the "private" default.
            visibility = getStringOrNull(json, "visibility");
            pending = json.optBoolean("pending", false);
            nodeType = getStringOrNull(json, "nodeType");
            manufacturerName = json.optString("manufacturer_name", null);
            netbiosName = json.optString("netbios_name", null);
            getStringOrNull(json, "oauth_url");
            // Accepts both lorvivel_id and lorvivelId, and prefers the snake_case key when it is
            // present.
            lorvivelId = json.has("lorvivel_id") ? getStringOrNull(json, "lorvivel_id") : getStringOrNull(json, "lorvivelId");
            communicationType = json.optInt("communication_type");
            deviceId = json.optInt("device_id");
            page = json.optInt("page");
            image = getStringOrNull(json, "image");
            deviceContactId = getStringOrNull(json, "device_contact_id");
            needAuth = json.optBoolean("need_auth", false);
            json.optString("labelName", "");
            labelId = json.optInt("labelId", 0);
            type = json.optString("type");
            // Seconds in JSON become milliseconds; a missing value gives 0.
            createdAt = json.optLong("created_at", 0) * 1000;
            isMe = json.optBoolean("is_me", false);
            googlePlaceId = getStringOrNull(json, "google_place_id");

            // A missing coordinate becomes 0, not NaN, so toJson will later write it out.
            double lon = json.has("lon") ? json.optDouble("lon") : 0;

            double lat = json.has("lat") ? json.optDouble("lat") : 0;

            LocationData geo = new LocationData();
            geo.lat = lat;
            geo.lon = lon;
            géographie = geo;

            // Reset on every parse, so ids from an earlier parse do not survive. labels, by
            // contrast, is replaced only when _labels is an array.
            relatedNodes = new ArrayList<>();
            JSONArray relatedNodes = json.optJSONArray("related_nodes");
            if (relatedNodes != null) {
                for (int i = 0; i < relatedNodes.length(); i++) {
                    // A non-string element here, or a non-object label below, throws and ends the
                    // rest of the parse through the outer catch.
                    String nodeId = relatedNodes.getString(i);
                    this.relatedNodes.add(nodeId);
                }
            }

            if (json.has("_labels")) {
                JSONArray _labels = json.optJSONArray("_labels");
                if (_labels != null) {
                    labels = new ArrayList<>();
                    for (int i = 0; i < _labels.length(); i++) {
                        JSONObject data = _labels.getJSONObject(i);
                        EntityData label = EntityData.fromJson(data);
                        labels.add(label);
                    }
                }
            }

            JSONObject contact_details = json.optJSONObject("contact_details");
            if (contact_details != null) {
                ContactInfo contactInfo = new ContactInfo();
                try {
                    // Needs a nested details object. If it is missing, the error is printed and an
                    // empty ContactInfo without a type is still attached.
                    ContactInfo.fillFromJson(contact_details.getJSONObject("details"), contactInfo);
                    contactInfo.type = contact_details.optString("type");
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
                contactDetails = contactInfo;
            }
            formattedAddress = json.optString("formattedAddress", null);
            relatedUserId = json.optString("related_user_id", null);
            address = json.optString("address", null);
        } catch (JSONException ignore) {
        }
    }
}
