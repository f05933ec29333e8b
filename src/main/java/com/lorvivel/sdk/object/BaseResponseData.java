/*
 * Stores a raw response and derives a status code from it inside the constructor, through
 * parseResponse, which subclasses may override to change how the code is found.
 */
package com.lorvivel.sdk.object;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponseData<T>
{
	public static final String STATUS_CODE = "status_code";
	public static final int DEFAULT_STATUS_CODE = 9001;
	
	public T mResponse;
	public int status_code;
	
	public BaseResponseData(T response)
	{
		parseResponse(response);
	}	
	
	public T getResponse()
	{
		return mResponse;
	}
	
	public int getStatusCode()
	{
		return status_code;
	}
	
	public void parseResponse(T response)
	{
		mResponse = response;
		if (response == null) return;
		try
		{
			if (response instanceof Integer){
				status_code = (Integer) response;
				return;
			}
			JSONObject jsonObject = response instanceof JSONObject ? (JSONObject)response : new JSONObject(response.toString());
			// Input that is not an Integer is read as JSON: an absent key gives 9001, while text
			// that does not parse leaves status_code at 0.
			status_code = jsonObject.has(STATUS_CODE) ? jsonObject.getInt(STATUS_CODE) : DEFAULT_STATUS_CODE;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}	
}
