/*
 * Handles the reply to a revoke-permissions request. Both outcomes are logged against the
 * executor's context. Success reports true to the callback, an auth failure hands over to the
 * executor's token-expiry handling, and any other error reports false.
 */
package com.lorvivel.internal;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

public class RevokePermissionsCallback implements ResponseListener {
    public final RevokePermissionsRequestExecutor executor;
    public final ResultCallback callback;

    public RevokePermissionsCallback(RevokePermissionsRequestExecutor executor, ResultCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override public void onResultError(String error, Object key) {
        // The error text is also what the auth check below compares against.
        String logFormat = "FAILED: " + error;
        Logger.Level lvl = Logger.Level.ERROR;
        Logger.Category ctgry = Logger.Category.EXECUTOR;
        Logger.Type type = Logger.Type.CALLBACK;
        String tag = "RevokePermissionsRequestExecutor";
        String msg = "revokePermissions()";
        Logger.log(executor.context, lvl, ctgry, type, tag, msg, logFormat);
        // The comparison ignores case. On an auth failure the executor takes over, and the
        // callback is not invoked on this path.
        if ("AuthFailureError".equalsIgnoreCase(error)) {
            executor.reportTokenExpired();
            return;
        }
        // With no callback, other errors are only logged.
        if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override public void onResultSuccess(final BaseResponseData responseData, Object key) {
        String logFormat = "SUCCESS";
        Logger.Level lvl = Logger.Level.INFO;
        Logger.Category ctgry = Logger.Category.EXECUTOR;
        Logger.Type type = Logger.Type.CALLBACK;
        String tag = "RevokePermissionsRequestExecutor";
        String msg = "revokePermissions()";
        Logger.log(executor.context, lvl, ctgry, type, tag, msg, logFormat);
        callback.onResult(true);
    }
}
