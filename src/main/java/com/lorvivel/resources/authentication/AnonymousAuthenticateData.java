package com.lorvivel.resources.authentication;

import com.lorvivel.android.authentication.BaseAuthenticateData;

/**
 * The Lorvivel user id a successful anonymous registration gives.
 */
public class AnonymousAuthenticateData extends BaseAuthenticateData {

    public AnonymousAuthenticateData(String lorvivelUserId) {
        super(lorvivelUserId);
    }
}
