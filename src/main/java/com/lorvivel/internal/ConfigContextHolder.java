/*
 * Pairs an EngagementSync configuration with a Context in one holder; both references are final
 * and set by the constructor.
 */
package com.lorvivel.internal;

import android.content.Context;

/**
 * Holds application config and context
 */

public class ConfigContextHolder implements EmptyMarker {

    public final EngagementSync config;
    public final Context context;

    public ConfigContextHolder(EngagementSync config, Context context) {
        this.config = config;
        this.context = context;
    }
}
