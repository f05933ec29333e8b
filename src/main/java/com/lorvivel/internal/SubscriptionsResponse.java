/*
 * Response data wrapper that passes raw data to BaseResponseData and has a public list field of
 * AppSubscription entries.
 */
package com.lorvivel.internal;

import com.lorvivel.sdk.object.AppSubscription;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

public class SubscriptionsResponse extends BaseResponseData {
    public SubscriptionsResponse(Object data) {
        super(data);
    }

    public ArrayList<AppSubscription> subscriptions;
}
