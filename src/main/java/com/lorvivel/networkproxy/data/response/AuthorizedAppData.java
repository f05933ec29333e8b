/*
 * Holds one authorised application read from a server response: its name, uid, image URL, Android
 * package and receiver component, the permissions it was granted and its approved hash keys. The
 * JSON constructor reads these from a JSON object. It takes the package and component from the
 * entry of the platforms array named android, and it marks every parsed permission as granted by
 * the user. The other constructors set the same data directly; the no-argument one leaves all
 * strings null and both lists empty.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizedAppData extends BaseResponseData implements Serializable {
    private String mName;
    private String mAppId;
    private String mImageUrl;
    private String mPackageName;
    private String mBroadcastReceiverName;
    /**
     * Both lists start empty; the JSON constructor replaces the permissions list only when the
     * response contains a permissions array.
     */
    private ArrayList<Permission> mPermissions = new ArrayList<Permission>();
    private ArrayList<String> mApprovedHashKeys = new ArrayList<String>();

    public AuthorizedAppData() {
        super(null);
    }


    /**
     * The permissions argument is stored as given, so passing null replaces the empty default with
     * null; the approved hash keys stay empty.
     */
    public AuthorizedAppData(String name, String uid, String imageUrl, String packageName, String broadcastName, ArrayList<Permission> permissions) {
        super(null);
        mName = name;
        mAppId = uid;
        mImageUrl = imageUrl;
        mPackageName = packageName;
        mBroadcastReceiverName = broadcastName;
        mPermissions = permissions;
    }

    public AuthorizedAppData(JSONObject jsonObject) {
        super(jsonObject);

        // optString yields an empty string for a missing key, so the image URL, uid and name are
        // never null after JSON parsing.
        mImageUrl = jsonObject.optString("imageUrl");

        JSONArray platformsArray = jsonObject.optJSONArray("platforms");

        // These stay null when there is no platforms array or no entry named android, which makes
        // hasComponent return false.
        String packageName = null;
        String broadcast = null;

        if(platformsArray != null) {
            for(int i=0; i<platformsArray.length(); i++) {
                try {
                    JSONObject platformObj = platformsArray.getJSONObject(i);

                    // Name matching ignores case, and when several entries are named android the
                    // last one wins. getString throws when an entry has no name; the catch skips
                    // that entry and the loop continues.
                    if(platformObj.getString("name").equalsIgnoreCase("android")) {
                        // Inside a matched entry, a missing packageName or componentName becomes
                        // an empty string, and hasComponent still returns true for empty strings.
                        packageName = platformObj.optString("packageName");
                        broadcast = platformObj.optString("componentName");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        setAppId(jsonObject.optString("uid"));
        setBroadcastReceiverName(broadcast);
        setPackageName(packageName);
        setName(jsonObject.optString("name"));

        JSONArray permissionsJson = jsonObject.optJSONArray("permissions");

        if(permissionsJson != null) {
            ArrayList<Permission> permissions = new ArrayList<Permission>();

            for(int i=0; i<permissionsJson.length(); i++) {
                Permission permission = Permission.fromJson(permissionsJson.optJSONObject(i));
                // Every permission listed in the response is marked as granted by the user,
                // whatever the JSON says.
                permission.setGrantedByUser(true);
                permissions.add(permission);
            }

            setPermissions(permissions);
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Returns true when both the package and the receiver name are non-null; empty strings count
     * as present.
     */
    public boolean hasComponent() {
        return (mPackageName != null && mBroadcastReceiverName != null);
    }

    public String getBroadcastReceiverName() {
        return mBroadcastReceiverName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<Permission> getPermissions() {
        return mPermissions;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public void setBroadcastReceiverName(String broadcastReceiverName) {
        this.mBroadcastReceiverName = broadcastReceiverName;
    }

    public void setPermissions(ArrayList<Permission> permissions) {
        this.mPermissions = permissions;
    }

    public ArrayList<String> getApprovedHashKeys() {
        return mApprovedHashKeys;
    }

    public void setApprovedHashKeys(ArrayList<String> approvedHashKeys) {
        this.mApprovedHashKeys = approvedHashKeys;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }
}
