package com.lorvivel.internal;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.sdk.object.BaseResponseData;

/**
 * Volley error listener of the sync requests. The error is mapped to the same messages as
 * ErrorResponseListener and reported to request.listener with request.tag, through an
 * ErrorNotifier: when async is true it is handed to BackgroundExecutor as "handleError", like
 * JsonResponseListener does with responses; otherwise it runs on the calling thread.
 */
public class ErrorResponseListener2 implements Response.ErrorListener {
    public final RequestConfig request;
    public final boolean async;

    public ErrorResponseListener2(RequestConfig request, boolean async) {
        this.request = request;
        this.async = async;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        new ErrorResponseListener(new ResponseListener() {
            @Override
            public void onResultSuccess(BaseResponseData data, Object requestTag) {
                // The error mapping reports errors only.
            }

            @Override
            public void onResultError(String errorMessage, Object requestTag) {
                ErrorNotifier notifier = new ErrorNotifier(request, errorMessage);
                if (async) {
                    BackgroundExecutor.getInstance().runInBackground(request.context, "handleError", notifier);
                } else {
                    notifier.run();
                }
            }
        }, request.tag).onErrorResponse(error);
    }
}
