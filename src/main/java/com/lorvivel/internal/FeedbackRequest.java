package com.lorvivel.internal;

import android.text.TextUtils;

import com.lorvivel.sdk.util.LorvivelTimeStampUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest extends ApiRequest2 {
    public JSONObject requestBody = new JSONObject();

    @Override
    public String getEndpoint() {
        return "feedbacks";
    }

    public FeedbackRequest(RequestConfig syncContext, String eventId, boolean approved) {
        super(syncContext.appendPath("api/events/" + eventId + "/feedbacks"));
        try {
            this.requestBody.put("timestamp", LorvivelTimeStampUtil.getInstance().getTime(syncContext.context) / 1000L);
            this.requestBody.put("feedback", approved ? "approved" : "rejected");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FeedbackRequest(RequestConfig syncContext, String eventId) {
        super(syncContext.appendPath("api/events/" + eventId + "/feedbacks"));
        try {
            this.requestBody.put("timestamp", LorvivelTimeStampUtil.getInstance().getTime(syncContext.context) / 1000L);
            this.requestBody.put("feedback", "ack");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RequestBuilder buildRequest(Object tag) {
        RequestConfig syncContext = this.config;
        RequestBuilder requestBuilder = new RequestBuilder(null);
        RequestBuilder.setUrl(requestBuilder, syncContext.url);
        RequestBuilder.setMethod(requestBuilder, syncContext.method);
        requestBuilder.tag = tag;
        Object extra = this.config.tag;
        requestBuilder.extra = extra;
        requestBuilder.jsonBody = this.requestBody;
        ResponseListener listener = this.config.listener;
        requestBuilder.successListener = new VolleyResponseHandler(listener, extra);
        requestBuilder.errorListener = new ErrorResponseListener(listener, extra);
        if (TextUtils.isEmpty(requestBuilder.url)) {
            throw new IllegalArgumentException("Missing url");
        }
        if (requestBuilder.method == -1) {
            throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
        }
        return requestBuilder;
    }
}
