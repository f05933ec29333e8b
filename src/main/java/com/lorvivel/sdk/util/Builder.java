package com.lorvivel.sdk.util;

import android.content.Context;

import com.lorvivel.sdk.service.LorvivelApiClient;

/**
 * Builds a {@link LorvivelApiClient} for the given context.
 */
public class Builder {

    private final Context mContext;

    public Builder(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public LorvivelApiClient build() {
        return new LorvivelApiClient(this);
    }
}
