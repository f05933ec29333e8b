/*
 * Turns a server response into a status string, a timestamp and a nested user record, while the
 * base constructor first stores the raw response and its status code. fromJson reads the top-level
 * fields with defaults of "" and 0, then hands the "data" object to UserDetailsData.fromJson,
 * which reads four optional string keys the same way. toJson writes only the nested record, so
 * status and timestamp are not carried back out.
 */
package com.lorvivel.resources.user;

import android.text.TextUtils;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails extends BaseResponseData
{
	private String status;
    private long timestamp;    
    private UserDetailsData data;
	
	public UserDetails(Object response)
	{
		super(response);
	}
    
    public UserDetailsData getData()
    {
    	return data;
    }
    
    public JSONObject toJson()
    {
    	return data != null ? data.toJson() : new JSONObject();
    }

	public static UserDetails fromJson(Object response)
	{
		UserDetails userDetails = new UserDetails(response);
		
		if (response != null) 
		{
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				
				userDetails.status = jsonObject.has("status") ? jsonObject.getString("status") : "";
		        userDetails.timestamp = jsonObject.has("timestamp") ? jsonObject.getLong("timestamp") : 0;
		        // getJSONObject throws when "data" is missing or is not an object; the catch then
		        // leaves data null, status and timestamp keep their parsed values, and toJson
		        // returns an empty object.
		        userDetails.data = UserDetailsData.fromJson(jsonObject.getJSONObject("data"));
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return userDetails;
	}
	
    public static class UserDetailsData
    {
    	private String name;
        private String email;
        private String lorvivelId;
        private String imageUrl;
    	
        public static UserDetailsData fromJson(JSONObject response)
		{
        	UserDetailsData userDetailData = new UserDetailsData();
    		
    		if (response != null) 
    		{
    			try {
    				// Builds a fresh object from the string form, so the argument itself is not
    				// modified; any missing key becomes "", but a null argument leaves all four
    				// fields null.
    				JSONObject jsonObject = new JSONObject(response.toString());
    				
    				userDetailData.name = jsonObject.has("name") ? jsonObject.getString("name") : "";
    				userDetailData.email = jsonObject.has("email") ? jsonObject.getString("email") : "";
    				userDetailData.lorvivelId = jsonObject.has("lorvivelId") ? jsonObject.getString("lorvivelId") : "";
    				userDetailData.imageUrl = jsonObject.has("imageUrl") ? jsonObject.getString("imageUrl") : "";				
    			} 
    			catch (JSONException e) 
    			{
    				e.printStackTrace();
    			}
    		}
    		
    		return userDetailData;
		}

		public String getEmail()
        {
            return email;
        }
        public String getImageUrl()
        {
            return imageUrl;
        }
        public String getName()
        {
            return name;
        }
        public String getLorvivelId()
        {
            return lorvivelId;
        }
        
        public JSONObject toJson()
        {
        	JSONObject root = new JSONObject();
        	try 
        	{
				// Name and email are left out when null or empty, but lorvivelId and imageUrl are
				// always put.
				if(!TextUtils.isEmpty(name)) root.put("name", name);
				if(!TextUtils.isEmpty(email)) root.put("email", email);
				// Fields filled by fromJson are never null, so these two keys appear even when
				// they hold ""; with org.json, putting a null value removes the key instead.
				root.put("lorvivelId", lorvivelId);
				root.put("imageUrl", imageUrl);
			} 
        	catch (JSONException e) 
			{
				e.printStackTrace();
			}
        	return root;
        }
    }
}
