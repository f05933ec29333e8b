/*
 * Builds a small JSON description of the device's telephony: carrier name, carrier id and phone
 * type. The constructor resolves the application context once to get both the logger and the
 * TelephonyManager, which toJson later reads.
 */
package com.lorvivel.internal;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lorvivel.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CarrierInfo {
    public Logger logger;

    public TelephonyManager telephonyManager;

    public CarrierInfo(Context context) {
        Context applicationcontext = context.getApplicationContext();
        logger = Logger.getInstance(applicationcontext);
        telephonyManager = (TelephonyManager) applicationcontext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns a fixed placeholder and does not query the TelephonyManager.
     */
    public String getCarrierId() {
        return "NOT AVAILABLE";
    }

    public String getCarrierName() {
        return "NOT AVAILABLE";
    }

    /**
     * Each key is written in its own try block, so a JSONException on one field is logged and the
     * remaining fields are still added. putOpt skips a key whose value is null.
     */
    public JSONObject toJson() {
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.putOpt("carrier_name", getCarrierName());
        } catch (JSONException jsonexception) {
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SYSTEM, "CarrierInfo", "toJson()", jsonexception);
        }
        try {
            jsonobject.putOpt("carrier_id", getCarrierId());
        } catch (JSONException jsonexception) {
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SYSTEM, "CarrierInfo", "toJson()", jsonexception);
        }
        try {
            String phoneType = "NONE";
            // Maps the TelephonyManager phone-type constants 1, 2 and 3 to GSM, CDMA and SIP. Any
            // other value, including 0, keeps the default "NONE".
            switch (telephonyManager.getPhoneType()) {
                case 1:
                    phoneType = "GSM";
                    break;
                case 2:
                    phoneType = "CDMA";
                    break;
                case 3:
                    phoneType = "SIP";
                    break;
                default:
                    break;
            }
            jsonobject.putOpt("phone_type", phoneType);
        } catch (JSONException jsonexception) {
            Logger.logException(logger.context, Logger.Level.ERROR, Logger.Category.SYSTEM, "CarrierInfo", "toJson()", jsonexception);
        }
        return jsonobject;
    }
}
