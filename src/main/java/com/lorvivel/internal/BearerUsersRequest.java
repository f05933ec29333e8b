package com.lorvivel.internal;

import android.content.Context;

public class BearerUsersRequest extends ApiRequest {
    @Override
    public String getPath() {
        return "v1/users/@bearer";
    }

    public BearerUsersRequest(Context context) {
        this.context = context.getApplicationContext();
    }
}
