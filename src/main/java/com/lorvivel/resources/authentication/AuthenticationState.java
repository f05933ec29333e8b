package com.lorvivel.resources.authentication;

/**
 * States of anonymous authentication. AuthenticateManager stores the ordinal, so the order of the
 * constants must not change.
 */
public enum AuthenticationState {
    NotAuthenticated,
    AccessTokenRequested,
    AuthenticatedAnonymously,
    FailedReceivingAccessToken,
    Authenticated
}
