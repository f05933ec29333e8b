package com.lorvivel.internal;

import android.content.Context;

/**
 * Carrier of a GSM phone, read from its SIM: the operator's MCC+MNC and its name.
 */
public class GsmCarrierInfo extends CarrierInfo {

    public GsmCarrierInfo(Context context) {
        super(context);
    }

    @Override
    public String getCarrierId() {
        if (telephonyManager == null) {
            return "N/A Value";
        } else {
            return telephonyManager.getSimOperator();
        }
    }

    @Override
    public String getCarrierName() {
        if (telephonyManager == null) {
            return "N/A Value";
        } else {
            return telephonyManager.getSimOperatorName();
        }
    }
}
