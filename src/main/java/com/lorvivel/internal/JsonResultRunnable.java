package com.lorvivel.internal;

import com.lorvivel.sdk.object.JsonResponseData;

import org.json.JSONObject;

/**
 * Delivers a JSON response to the request's listener as a JsonResponseData, with the request's
 * tag, so it can run on another thread. request.listener must be non-null when run.
 */
public class JsonResultRunnable implements Runnable {
    public final JSONObject response;
    public final RequestConfig request;

    public JsonResultRunnable(JSONObject response, RequestConfig request) {
        this.response = response;
        this.request = request;
    }

    @Override
    public void run() {
        JsonResponseData data = new JsonResponseData(response);
        request.listener.onResultSuccess(data, request.tag);
    }
}
