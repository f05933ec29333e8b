package com.lorvivel.internal;

import com.android.volley.Response;
import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.standalonesdk.util.SDKUtils;

public class VolleyResponseHandler implements Response.Listener {
    /**
     * A callback which will be notified of result status
     */
    public ResponseListener callback;

    /**
     * A custom tag set by application for the request.
     */
    public Object requestTag;

    public VolleyResponseHandler(ResponseListener callback, Object extra) {
        this.callback = callback;
        this.requestTag = extra;
    }
    /**
     * Checks whether the status is SUCCESS or not
     */
    public boolean isSuccessStatus(int status){
        // Only 200, 201 and 204 count as success. Other 2xx codes such as 202 go to the error
        // path.
        return (status == 200) || (status == 201) || status == 204;
    }

    /**
     * Common response handling method
     */
    @Override
    public void onResponse(Object response){
        try {
            BaseResponseData resData = new BaseResponseData(response);
            if (isSuccessStatus(resData.getStatusCode())) {
                notifySuccess(resData);
                return;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        // The message always comes from error code 1, whatever the HTTP status was.
        notifyError(SDKUtils.errorCodeToString(1));
    }

    /**
     * A null callback makes both notify methods do nothing.
     */
    public void notifySuccess(BaseResponseData response){
        if(callback == null)
            return;

        this.callback.onResultSuccess(response, requestTag);
    }

    public void notifyError(String message){
        if(callback == null)
            return;

        this.callback.onResultError(message, requestTag);
    }
}
