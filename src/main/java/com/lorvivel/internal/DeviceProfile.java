/*
 * Holds one app's configuration and device fields in a plain object filled from a builder. Callers
 * construct DeviceProfileBuilder with the app id, assign its other public fields directly, and
 * pass the builder to the DeviceProfile constructor, which copies all eight fields.
 */
package com.lorvivel.internal;

public class DeviceProfile {
    public String appId;
    public String[] permissions;
    public String apiKey;
    public String secret;
    public String[] tags;
    public String region;
    public String locale;
    public String deviceModel;

    /**
     * The permissions and tags arrays are copied by reference, so later changes to the builder's
     * arrays show in the profile.
     */
    public DeviceProfile(DeviceProfile.DeviceProfileBuilder builder) {
        this.appId = builder.appId;
        this.permissions = builder.permissions;
        this.apiKey = builder.apiKey;
        this.secret = builder.secret;
        this.tags = builder.tags;
        this.region = builder.region;
        this.locale = builder.locale;
        this.deviceModel = builder.deviceModel;
    }

    public static class DeviceProfileBuilder {
        public String appId;
        public String[] permissions;
        public String apiKey;
        public String secret;
        public String[] tags;
        public String region;
        public String locale;
        public String deviceModel;

        /**
         * Only appId is set here; every other field stays null until assigned.
         */
        public DeviceProfileBuilder(String appId) {
            this.appId = appId;
        }
    }
}
