package com.lorvivel.resources.authentication;

/**
 * Result of a user authentication: the tokens on success, an SDK error code on failure.
 */
public interface AuthenticateCallback {

    void onSuccess(AuthenticateData data);

    void onFailure(int errorCode);
}
