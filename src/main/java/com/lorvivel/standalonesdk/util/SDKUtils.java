/*
 * Static SDK helpers: choosing the app package name, two deprecated login checks based on the
 * stored access token, and mapping numeric error codes to messages. The codes come from callers
 * such as the response handlers, which report 1, and the engagement helper, which returns -2.
 */
package com.lorvivel.standalonesdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.sdk.service.LorvivelApiClient;
import com.lorvivel.internal.SecurePreferences;
import com.lorvivel.internal.ServerUrlProvider;

public class SDKUtils {
    private static final String LORVIVEL_PACKAGE_STAGING = "com.lorvivel.weave.staging";
    
    /**
     * Resolve Lorvivel app package, the staging package when the staging flag is set.
     *
     * @return Lorvivel package
     */
    public static String getLorvivelPackage() {
        String lorvivelPackage = "com.lorvivel.weave";
        
        // The choice rests only on ServerUrlProvider.initialized: true gives the staging package,
        // and false keeps com.lorvivel.weave.
        if (ServerUrlProvider.initialized) {
            lorvivelPackage = LORVIVEL_PACKAGE_STAGING;
        }
        
        return lorvivelPackage;
    }

    
    /**
     * Checks if Lorvivel app is connected
     *
     * @return true if Lorvivel is connected on the phone, otherwise false
     * @deprecated do not use this method
     */
    @Deprecated
    public static boolean isConnected(Context context, LorvivelApiClient apiClient) {
        // Both branches depend only on whether a non-empty access token is stored, so the result
        // is the same as isLorvivelInstalledAndLoggedIn. The apiClient argument is not used.
        return isLorvivelInstalledAndLoggedIn(context, apiClient) ||
                (!TextUtils.isEmpty(SecurePreferences.getInstance(context).getAccessToken())
                        && !isLorvivelInstalledAndLoggedIn(context, apiClient));
    }
    
    /**
     * Checks if the user is logged in
     *
     * @return true if an access token is stored
     * @deprecated do not use this method
     */
    @Deprecated
    public static boolean isLorvivelInstalledAndLoggedIn(Context context, LorvivelApiClient apiClient) {
        // Null and empty tokens both count as logged out, since TextUtils.isEmpty treats them the
        // same; the apiClient argument is never read.
        return !TextUtils.isEmpty(SecurePreferences.getInstance(context).getAccessToken());
    }
    
    
    /**
     * Translate error code to string which describe it.
     *
     * @param errorCode The error code.
     * @return String describing the error.
     */
    public static String errorCodeToString(int errorCode) {
        // Any code without a case keeps this value. For example, 0, 20 to 23, 25, 30, 39, anything
        // above 41 and anything below -4 all return Unknown.
        String errorMessage = "Unknown";
        // Plain lookup: each listed case sets the message once and breaks, so the result depends
        // only on the code and reads no state or context.
        switch (errorCode) {
            // Code 1 is the generic failure that the response handlers report for a non-success
            // status or JSON they cannot parse.
            case 1:
                errorMessage = "Unexpected error occurred";
                break;
            case 2:
                errorMessage = "There was a server error";
                break;
            case 3:
                errorMessage = "No network";
                break;
            case 4:
                errorMessage = "Failed to start lorvivel services";
                break;
            case 5:
                errorMessage = "User canceled authentication with Lorvivel (pressed back button)";
                break;
            case 6:
                errorMessage = "Can't authenticate with Lorvivel since the current package name doesn't match the package name you've specified to your application, on the lorvivel dev site";
                break;
            case 7:
                errorMessage = "Invalid access token";
                break;
            case 8:
                errorMessage = "Error receiving application's permissions, there's no permissions defined to the appUid you're specifying.";
                break;
            case 9:
                errorMessage = "Missing identifier - failed to query subscription identifier by event name";
                break;
            case 10:
                errorMessage = "Android platform is missing to the call";
                break;
            case 11:
                errorMessage = "Unknown event name, please check that the eventName you've specified is a valid Lorvivel event name";
                break;
            case 12:
                // Returned with the %s placeholder unfilled; this method does no formatting.
                errorMessage = "There was an error parsing class %s to json";
                break;
            case 13:
                errorMessage = "Specified identifier already exists";
                break;
            case 14:
                errorMessage = "Phone provided is invalid. Should be in the format COUNTRYCODEPHONENUMBER";
                break;
            case 15:
                errorMessage = "Push token is empty or not set";
                break;
            case 16:
            // Three codes share one message, so the text alone cannot tell 16, 29 and 31 apart.
            case 29:
            case 31:
                errorMessage = "Anonymous authentication failed";
                break;
            case 17:
                errorMessage = "User cancelled authentication process";
                break;
            case 18:
                errorMessage = "WebHookId is missing, it is mandatory when using subscription method of type WEBHOOK";
                break;
            case 19:
                errorMessage = "Authentication is already in progress";
                break;
            case 24:
                errorMessage = "User is not logged in";
                break;
            case 26:
                errorMessage = "Missing required hardware BLUETOOTH or/and LOCATION";
                break;
            case 27:
                errorMessage = "The supplied external ID is not valid, it cannot be empty or contain more than 128 chars";
                break;
            case 28:
                errorMessage = "An Internal SDK error has accord, please contact Lorvivel support team";
                break;
            case 32:
                errorMessage = "This device SDK level is not supported, our minSdkLevel is 19";
                break;
            case 33:
                // An expired token has its own code, separate from code 7 for an invalid token.
                errorMessage = "Access Token Expired - please authenticate again";
                break;
            case 34:
                errorMessage = "The supplied PlaceID is wrong";
                break;
            case 35:
                errorMessage = "Internal Error, Events table is not initialized yet";
                break;
            case 36:
                errorMessage = "The appUID you passed on LorvivelApiCLient.init is empty";
                break;
            case 37:
                errorMessage = "Lorvivel sdk - don't need to authenticate, user is already logged in";
                break;
            case 38:
                errorMessage = "Lorvivel sdk - time stamp can't be smaller than 0";
                break;
            case 40:
                errorMessage = "You are already subscribed to this moment";
                break;
            case 41:
                errorMessage = "This api has been blocked by Lorvivel - please contact support at https://support.vendor.example";
                break;

            // errors      -1,-2,-3,-4
            case -1:
                errorMessage = "Missing a mandatory parameter while tagging engagement.";
                break;
            // -2 is the value the EngagementHelper tag methods return when no user is logged in.
            case -2:
                errorMessage = "User must be logged in while tagging the engagement.";
                break;
            case -3:
                errorMessage = "Invalid parameter \"featureName\" passed inside the tag engagement method.";
                break;
            case -4:
                // The last case needs no break, since the switch ends here.
                errorMessage = "Invalid parameter \"value\" passed inside the tag engagement method.";
        }

        // Never null: every path leaves either a matched message or Unknown.
        return errorMessage;
    }
    
}
