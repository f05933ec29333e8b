/*
 * Stand-in for the ironSource mediation SDK's ISBannerSize, which no Maven registry serves: the
 * requested banner size. Only the members the project calls.
 */
package com.ironsource.mediationsdk;

public class ISBannerSize {

    public static final ISBannerSize BANNER = new ISBannerSize("BANNER");

    private final String mDescription;

    private ISBannerSize(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return mDescription;
    }
}
