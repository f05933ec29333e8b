package com.lorvivel.sdk.util;

import android.text.TextUtils;

import com.lorvivel.standalonesdk.util.SDKUtils;

public class LorvivelUtil {

    /**
     * Maps the error string a request listener reports back to the SDK error code whose
     * SDKUtils.errorCodeToString message it is, e.g. "No network" gives 3. A Volley auth failure
     * ("AuthFailureError") gives 7, invalid access token. Any other text gives 1, unexpected error.
     */
    public static int StringCodeToErrorCode(String error) {
        if (TextUtils.isEmpty(error)) {
            return 1;
        }
        if ("AuthFailureError".equalsIgnoreCase(error)) {
            return 7;
        }
        for (int code = -4; code <= 41; code++) {
            if (code != 0 && error.equals(SDKUtils.errorCodeToString(code))) {
                return code;
            }
        }
        return 1;
    }
}
