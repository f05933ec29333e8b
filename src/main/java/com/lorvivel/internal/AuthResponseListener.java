package com.lorvivel.internal;

import org.json.JSONObject;

/**
 * Reads data.code into value and data.user.lorvivelId into label. Parse failures are printed and
 * leave those fields unset. Success or error still depends only on the status code.
 */
public class AuthResponseListener extends VolleyResponseHandler
{

    public AuthResponseListener(ResponseListener listener, Object tag)
    {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object responseObject)
    {
        SimpleResponse response=new SimpleResponse(responseObject);
        if(responseObject!=null)
        {
            try{
                JSONObject jsonData = new JSONObject(responseObject.toString());
                JSONObject data = jsonData.getJSONObject("data");
                response.value = data.getString("code");
                response.label = data.getJSONObject("user").optString("lorvivelId");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        if (isSuccessStatus(response.getStatusCode()))
        {
            if (callback != null)
            {
                callback.onResultSuccess(response, requestTag);
            }
        }
        else
        {
            if (callback != null)
            {
                // The error callback always gets this fixed message, not the server's.
                callback.onResultError("Unexpected error", requestTag);
            }
        }
    }

}
