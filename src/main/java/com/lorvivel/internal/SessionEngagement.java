/*
 * Defines the session engagement: type SESSION with the label "app_session", on top of the shared
 * FeatureEngagement setup for the context.
 */
package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.core.engagement.LorvivelEngagementType;

public class SessionEngagement extends FeatureEngagement {

    public SessionEngagement(Context context) {
        super(context);
        this.label = "app_session";
        this.type = LorvivelEngagementType.SESSION;
    }

}
