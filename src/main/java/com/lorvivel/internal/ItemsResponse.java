/*
 * Parses a JSON string's "items" array into NodeInfo objects, each filled by NodeInfo.fromJson;
 * getItems returns the resulting list.
 */
package com.lorvivel.internal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsResponse {

    public ArrayList<NodeInfo> items;

    public void parseItems(String jsonStr) {
        try {
            // The list is replaced first, so bad JSON or a missing "items" key leaves it empty
            // rather than null. A parse error partway through keeps the items read so far.
            items = new ArrayList<>();
            JSONObject object = new JSONObject(jsonStr);
            if (object.has("items")) {
                JSONArray itemsArray = object.getJSONArray("items");
                for (int i = 0; i < itemsArray.length(); i++) {
                    NodeInfo nodeInfo = new NodeInfo();
                    nodeInfo.fromJson(itemsArray.getJSONObject(i));
                    items.add(nodeInfo);
                }
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    public ArrayList<NodeInfo> getItems() {
        // Null until parseItems has been called.
        return items;
    }
}
