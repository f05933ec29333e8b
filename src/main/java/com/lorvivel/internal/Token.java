package com.lorvivel.internal;

/**
 * The access and refresh tokens the token endpoints return, each with its expiry time in seconds.
 */
public class Token {
    public final String accessToken;
    public final long accessTokenExpiresAt;
    public final String refreshToken;
    public final long refreshTokenExpiresAt;

    public Token(String accessToken, long accessTokenExpiresAt, String refreshToken, long refreshTokenExpiresAt) {
        this.accessToken = accessToken;
        this.accessTokenExpiresAt = accessTokenExpiresAt;
        this.refreshToken = refreshToken;
        this.refreshTokenExpiresAt = refreshTokenExpiresAt;
    }
}
