package com.lorvivel.core.environment;

/**
 * The server environment a saved route points the SDK at.
 */
public enum LorvivelEnvironmentType {
    PRODUCTION,
    STAGING
}
