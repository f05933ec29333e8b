/*
 * Reports the network operator code and name from the TelephonyManager inherited from CarrierInfo.
 * Both fall back to "N/A Value" when that TelephonyManager is null.
 */
package com.lorvivel.internal;

import android.content.Context;

public class NetworkOperatorInfo extends CarrierInfo {

    public NetworkOperatorInfo(Context context) {
        super(context);
    }

    @Override
    public String getCarrierId() {
        if (telephonyManager == null) {
            return "N/A Value";
        } else {
            return telephonyManager.getNetworkOperator();
        }
    }

    @Override
    public String getCarrierName() {
        if (telephonyManager == null) {
            return "N/A Value";
        } else {
            return telephonyManager.getNetworkOperatorName();
        }
    }

}
