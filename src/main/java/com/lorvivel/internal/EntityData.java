/*
 * Holds one entity record and converts it to and from JSON. Equality and hashing use only
 * lorvivelId.
 */
package com.lorvivel.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EntityData {
    public String lorvivelId;
    public String value;
    public String displayName;
    public int priority;
    public String type;
    public String imageUrl;
    public String imageThumbUrl;

    /**
     * org.json drops a key whose value is null, so unset fields are left out of the output instead
     * of being written as null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("value", this.value);
            jsonObject.put("displayName", this.displayName);
            jsonObject.put("priority", this.priority);
            jsonObject.put("lorvivelId", this.lorvivelId);
            jsonObject.put("type", this.type);
            jsonObject.put("imageUrl", this.imageUrl);
            jsonObject.put("imageThumbUrl", this.imageThumbUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Equal when lorvivelId matches, including both null; other fields are ignored. hashCode uses
     * only lorvivelId to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        // null and other types fall back to Object.equals, which is identity, so they compare
        // unequal.
        if ((o == null) || !(o instanceof EntityData)) {
            return super.equals(o);
        }

        EntityData other = (EntityData)o;

        return TextUtils.equals(lorvivelId, other.lorvivelId);
    }

    @Override
    public int hashCode(){
        // A null lorvivelId hashes to 31 * 1 + 0 = 31, matching equals, which treats two null ids
        // as equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((lorvivelId == null) ? 0 : lorvivelId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        }
        catch(Exception e) {
            return super.toString();
        }
    }

    /**
     * A null argument throws NullPointerException. value and displayName are checked with isNull
     * first because optString turns a JSON null into the text "null". Missing lorvivelId and image
     * URLs become empty strings, type defaults to location and priority to 0.
     */
    public static EntityData fromJson(JSONObject jsonObject) {
        String stringEntityData = jsonObject.toString();
        EntityData entityData = null;
        try {
            entityData = new EntityData();
            // Parsing a string copy leaves the caller's object untouched.
            JSONObject entityDataObj=new JSONObject(stringEntityData);
             if(!entityDataObj.has("value") || entityDataObj.isNull("value"))
                entityData.value = "";
            else
                entityData.value = entityDataObj.optString("value","");

            if(!entityDataObj.has("displayName") || entityDataObj.isNull("displayName")) {
                entityData.displayName = "";
            }else {
                entityData.displayName = entityDataObj.optString("displayName","");
            }

            entityData.priority = entityDataObj.optInt("priority");
            // Unlike value and displayName, these keys are not checked with isNull, so a JSON null
            // here yields the text "null".
            entityData.lorvivelId = entityDataObj.optString("lorvivelId");
            entityData.type = entityDataObj.optString("type", "location");
            entityData.imageUrl = entityDataObj.optString("imageUrl");
            entityData.imageThumbUrl = entityDataObj.optString("imageThumbUrl");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object is created before parsing, so a JSONException still returns it with the
        // fields filled so far.
        return entityData;
    }
}
