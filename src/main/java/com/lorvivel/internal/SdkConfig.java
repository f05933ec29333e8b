/*
 * Carries the SDK's app key, app secret, environment type and enabled flag as public mutable
 * fields set by the constructor, which does no validation.
 */
package com.lorvivel.internal;

import com.lorvivel.core.environment.LorvivelEnvironmentType;

/**
 * Lorvivel SDK configuration chunk
 */

public class SdkConfig {

    public LorvivelEnvironmentType environmentType;
    public String appSecret;
    public String appKey;
    public boolean enabled;


    public SdkConfig(String appKey, String appSecret, LorvivelEnvironmentType environmentType,
                     boolean enabled) {
        this.environmentType = environmentType;
        this.appSecret = appSecret;
        this.appKey = appKey;
        this.enabled = enabled;
    }
}
