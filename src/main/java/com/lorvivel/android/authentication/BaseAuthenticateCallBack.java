package com.lorvivel.android.authentication;

/**
 * What every authentication callback has: the failure with its error code (see
 * LorvivelUtil.errorCodeToString). Each kind of authentication adds its own success.
 */
public interface BaseAuthenticateCallBack {

    void onFailure(int errorCode);
}
