package com.lorvivel.standalonesdk.engagement;

/**
 * What the user did with a feature. It is stored and sent as the lower-cased name, e.g. "opt_out".
 */
public enum EngagementFeatureAction {
    SUCCESS,
    CLOSE,
    SNOOZE,
    REJECT,
    OPT_OUT
}
