/*
 * Stand-in for the ironSource mediation SDK's IronSourceError, which no Maven registry serves: an
 * error code and message handed to the listeners.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    /** The SDK's code for "no ads to show". */
    public static final int ERROR_CODE_NO_ADS_TO_SHOW = 509;

    private final int mErrorCode;
    private final String mErrorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public static IronSourceError noFill(String adUnit) {
        return new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, adUnit + ": No ads to show");
    }

    @Override
    public String toString() {
        return "errorCode:" + mErrorCode + ", errorMessage:" + mErrorMessage;
    }
}
