/*
 * Handles a situation response: it parses the raw object into ProgressiveSituationData. On a
 * non-success status it reports a fixed error text with the request tag, or nothing when no
 * callback is set. Otherwise it passes the parsed data to notifySuccess.
 */
package com.lorvivel.internal;

import com.lorvivel.resources.situation.ProgressiveSituationData;

public class SituationListener extends VolleyResponseHandler {
    public SituationListener(ResponseListener responseListener, Object obj) {
        super(responseListener, obj);
    }

    @Override
    public void onResponse(Object obj) {
        ProgressiveSituationData fromJson = ProgressiveSituationData.fromJson(obj);
        if (!isSuccessStatus(fromJson.getStatusCode())) {
            ResponseListener responseListener = this.callback;
            if (responseListener != null) {
                responseListener.onResultError("Error fetching user details", this.requestTag);
                return;
            }
            return;
        }
        notifySuccess(fromJson.getData());
    }
}
