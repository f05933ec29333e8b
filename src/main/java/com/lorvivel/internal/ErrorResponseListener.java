/*
 * Turns a Volley error into one ResponseListener call that carries a fixed message and the tag
 * given at construction. An HTTP 401 yields "AuthFailureError", a 400 yields an invalid-params
 * message, and any other status, or no network response at all, yields a generic server-error
 * message.
 */
package com.lorvivel.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

public class ErrorResponseListener implements Response.ErrorListener {

    public ResponseListener listener;
    public Object tag;

    public ErrorResponseListener(ResponseListener listener, Object tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The null checks run before the status test, so an error with no network response is
        // never read for a status here.
        boolean isAuthFailureError = error != null && error.networkResponse != null
                && error.networkResponse.statusCode == 401;

        if (isAuthFailureError) {
            if (listener != null) {
                listener.onResultError("AuthFailureError", tag);
            }
        } else {
            if (error.networkResponse == null) {
                if (listener != null) {
                    listener.onResultError("There was a server error", tag);
                }
            } else {

                // When a body is present, it is decoded as UTF-8 and passed to parseErrorBody
                // before any listener is notified. This happens even when listener is null, so a
                // subclass still sees the body.
                byte[] data = error.networkResponse.data;

                if (data != null) {
                    try {
                        String responseBody = new String(data, "UTF-8");
                        parseErrorBody(responseBody);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    if (error.networkResponse.statusCode == 400) {
                        listener.onResultError("The passed params are invalid", tag);
                    } else {
                        listener.onResultError("There was a server error", tag);
                    }
                }
            }
        }
    }

    /**
     * Hook for subclasses to inspect the error response body.
     */
    public void parseErrorBody(String errorBody) {
    }

}
