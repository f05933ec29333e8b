package com.lorvivel.sdk.util;

import android.text.TextUtils;

/**
 * An external id is valid when it is not empty and has at most 128 characters (error 27).
 */
public class ExternalIDValidator {

    private static final int MAX_LENGTH = 128;

    public boolean isValid(String externalId) {
        return !TextUtils.isEmpty(externalId) && externalId.length() <= MAX_LENGTH;
    }
}
