package com.lorvivel.internal;

import android.content.Context;

public class SleepProfileSync extends ApiRequest {

    public SleepProfileSync(Context context) {
        super();
        this.context = context.getApplicationContext();
    }

    @Override
    public String getPath() {
        return "v1/users/profile/sleep";
    }
}
