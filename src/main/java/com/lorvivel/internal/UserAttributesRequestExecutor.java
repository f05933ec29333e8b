/*
 * ApiRequest for the current user's attributes path. It keeps the application context rather than
 * the caller's, and stores userId.
 */
package com.lorvivel.internal;

import android.content.Context;

public class UserAttributesRequestExecutor extends ApiRequest
{

    public UserAttributesRequestExecutor(Context context, String userId)
    {
        this.context = context.getApplicationContext();
        this.userId = userId;
    }

    public String userId;

    @Override
    public String getPath()
    {
        return "v1/users/current/attributes";
    }



}
