package com.lorvivel.internal;

import com.android.volley.Response;
import com.lorvivel.sdk.object.JsonResponseData;

import org.json.JSONObject;

public class JsonResponseListener implements Response.Listener<JSONObject>
{
    public final RequestConfig request;
    public final boolean async;

    public JsonResponseListener(RequestConfig request, boolean async)
    {
        this.request = request;
        this.async = async;
    }

    /**
     * When async is true, the response is handed to BackgroundExecutor as "handleResponse".
     * Otherwise a JsonResponseData goes to the listener directly on the calling thread.
     */
    @Override
    public void onResponse(JSONObject response)
    {
        final RequestConfig request = JsonResponseListener.this.request;
        if (async)
        {
            BackgroundExecutor.getInstance().runInBackground(request.context, "handleResponse", new JsonResultRunnable(response, request));
        }
        else
        {
            JsonResponseData data = new JsonResponseData(response);
            request.listener.onResultSuccess(data, request.tag);
        }
    }
}
