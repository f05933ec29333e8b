/*
 * Holds one contact's names and its phone and email entries, and converts them to and from JSON.
 * toJson nests everything but type under a details object. fillFromJson reads phones, emails,
 * first_name and last_name from the top level of the object it is given, so toJson's output lines
 * up with fillFromJson only through its details object.
 */
package com.lorvivel.internal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {
	
	public ArrayList<EmailEntry> emails = new ArrayList<EmailEntry>();
	public ArrayList<PhoneEntry> phones = new ArrayList<PhoneEntry>();
	public String firstName;
	public String lastName;
	public String type = "android_contacts";
	
	/**
	 * A JSONException is printed and the partly built object is returned; putting a null first or
	 * last name leaves that key out.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JSONObject details = new JSONObject();
		try {
			JSONArray pArray = new JSONArray();
			for (PhoneEntry p : phones) {
				pArray.put(p.toJson());
			}
			details.put("phones", pArray);
			
			JSONArray eArray = new JSONArray();
			for (EmailEntry e : emails) {
				JSONObject entryJson = new JSONObject();
				try {
					entryJson.put("type", e.type);
					entryJson.put("address", e.address);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				eArray.put(entryJson);
			}
			details.put("emails", eArray);
			
			details.put("first_name", firstName);
			details.put("last_name", lastName);
			
			json.put("details", details);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Replaces both lists wholesale rather than appending. An absent array yields an empty list,
	 * an element that is not an object is skipped, and missing string fields become null; type is
	 * not read.
	 */
	public static void fillFromJson(JSONObject json, ContactInfo result) {
		
		JSONArray pArray = json.optJSONArray("phones");
		ArrayList<PhoneEntry> phones = new ArrayList<PhoneEntry>();
		if (pArray != null) {
			for (int i = 0; i < pArray.length(); i++) {
				try {
					JSONObject entryJson = pArray.getJSONObject(i);
					PhoneEntry entry = new PhoneEntry();
					entry.phone = entryJson.optString("phone", null);
					entry.type = entryJson.optString("type", null);
					entry.normalizedPhone = entryJson.optString("normalized_phone", null);
					entry.primary = entryJson.optBoolean("primary", false);
					phones.add(entry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		result.phones = phones;
		
		ArrayList<EmailEntry> emails = new ArrayList<EmailEntry>();
		JSONArray eArray = json.optJSONArray("emails");
		if (eArray != null) {
			for (int i = 0; i < eArray.length(); i++) {
				try {
					JSONObject entryJson = eArray.getJSONObject(i);
					EmailEntry entry = new EmailEntry();
					entry.address = entryJson.optString("address", null);
					entry.type = entryJson.optString("type", null);
					emails.add(entry);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		result.emails = emails;
		
		result.firstName = json.optString("first_name", null);
		result.lastName = json.optString("last_name", null);
	}
	
}
