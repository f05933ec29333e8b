/*
 * Response listener that only logs the result of a push request, under the
 * AuthenticateManager/sendPushRequest tag. A failure logs the request label at ERROR and a success
 * logs "Success" at INFO. The response data and tag are ignored.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

public class PushRequestCallback implements ResponseListener {

    public final Context context;

    /**
     * The AuthenticateManager argument is not kept; only the context is stored for logging.
     */
    public PushRequestCallback(AuthenticateManager authenticateManager, Context context) {
        this.context = context;
    }

    @Override
    public void onResultError(String requestLabel, Object tag) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "AuthenticateManager", "sendPushRequest()", "Failed: " + requestLabel);
    }

    @Override
    public void onResultSuccess(BaseResponseData successLabel, Object tag) {
        Logger.log(context, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, "AuthenticateManager", "sendPushRequest()", "Success");
    }
}
