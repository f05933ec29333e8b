package com.lorvivel.core.engagement;

/**
 * Kind of a user engagement. The lorvivel_engagements table stores the ordinal, so constants are
 * only ever added at the end; the upload sends the lower-cased name.
 */
public enum LorvivelEngagementType {
    ATTEMPT,
    FEATURE,
    PUSH,
    SESSION
}
