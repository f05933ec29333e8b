/*
 * API request that fixes the situations endpoint path. It keeps the application context, not the
 * caller's, in the inherited field.
 */
package com.lorvivel.internal;

import android.content.Context;

public class GetSituationRequestExecutor extends ApiRequest {
    public GetSituationRequestExecutor(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String getPath() {
        return "v1/users/@bearer/situations";
    }
}
