package com.lorvivel.sdk.object;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A data permission an app asks for, e.g. "sleepingHabits", and whether the user granted it.
 */
public class Permission implements Serializable {

    private String mName;
    private boolean mGrantedByUser;

    public Permission(String name) {
        mName = name;
    }

    /**
     * Reads the permission's "name"; a null object gives a permission without a name.
     */
    public static Permission fromJson(JSONObject json) {
        return new Permission(json != null ? json.optString("name", null) : null);
    }

    /**
     * One permission per name, in the given order.
     */
    public static ArrayList<Permission> list(String[] names) {
        ArrayList<Permission> permissions = new ArrayList<Permission>();
        for (String name : names) {
            permissions.add(new Permission(name));
        }
        return permissions;
    }

    public String getName() {
        return mName;
    }

    public void setGrantedByUser(boolean grantedByUser) {
        mGrantedByUser = grantedByUser;
    }
}
