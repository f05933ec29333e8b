package com.lorvivel.standalonesdk.util;

import android.content.Context;

import com.lorvivel.standalonesdk.service.LorvivelApiClient;

/**
 * <p>
 * Deprecated. Do not use this class.
 *
 * {@link com.lorvivel.sdk.util.Builder}
 * </p>
 */
@Deprecated
public class Builder extends com.lorvivel.sdk.util.Builder {
    
    /**
     * Initiate empty builder for {@link LorvivelApiClient}
     *
     * @param context the context object
     */
    @Deprecated
    public Builder(Context context) {
        // Keeps the application context instead of the one passed in, so an Activity given here is
        // not held by the builder. A null context throws here.
        super(context.getApplicationContext());
    }
    
    /**
     * Call this builder to return instance of {@link LorvivelApiClient}
     *
     * @return Instance of {@link LorvivelApiClient}
     */
    @Override
    @Deprecated
    public LorvivelApiClient build() {
        // The last two arguments of getClient are always null on this deprecated path.
        return LorvivelApiClient.getClient(getContext(), null, null);
    }
}
