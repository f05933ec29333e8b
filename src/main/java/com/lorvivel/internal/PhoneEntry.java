/*
 * Holds one phone number with its type, normalized form and primary flag, and writes them to JSON
 * under snake_case keys.
 */
package com.lorvivel.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneEntry {
	public String phone;
	public String type;
	public String normalizedPhone;
	public boolean primary;
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("type", type);
			json.put("phone", phone);
			json.put("normalized_phone", normalizedPhone);
			json.put("primary", primary);
			
		} catch (JSONException e) {
			// A JSONException is only printed, and the object built up to that point is still
			// returned.
			e.printStackTrace();
		}
		
		return json;
	}
}
