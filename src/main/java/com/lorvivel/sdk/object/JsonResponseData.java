/*
 * Wraps a JSONObject response and reads its status code directly, without the base class's Integer
 * and string conversions.
 */
package com.lorvivel.sdk.object;

import org.json.JSONObject;

public class JsonResponseData extends BaseResponseData<JSONObject>
{
	public JsonResponseData(JSONObject response)
	{
		super(response);
	}	
	
	@Override
	public void parseResponse(JSONObject response)
	{		
		// optInt yields 0, not the base default 9001, when the key is absent.
		status_code = response.optInt(STATUS_CODE);
		mResponse = response;
	}	
}
