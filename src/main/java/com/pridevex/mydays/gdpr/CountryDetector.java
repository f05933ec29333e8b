/*
 * Finds the device's country code by trying the mobile network first, then the SIM card, then the
 * default locale, and takes the first answer found. The result is upper-cased. getCountry sets the
 * TelephonyManager field from the given context before calling the helpers, and the helpers read
 * that field, so they must run only after getCountry has set it.
 */
package com.pridevex.mydays.gdpr;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

import javax.inject.Inject;

public class CountryDetector {
	
    @Inject TelephonyManager telephonyManager;
    
    public String getCountry(Context context) {
    	// This replaces any injected manager on every call, so the helpers always query the
    	// service of the context passed in.
    	telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	String country = getNetworkBasedCountry();
        if (country == null) {
            country = getSimBasedCountry();
        }
        if (country == null) {
            country = getLocaleCountry();
        }
        // Locale.US keeps upper-casing the same whatever the device language is. Without it, for
        // example, a Turkish default locale would change how "i" is upper-cased.
        return country != null ? country.toUpperCase(Locale.US) : country;
    }
    
    protected String getNetworkBasedCountry() {
        String countryBasedNetwork = null;
        // Only GSM phones are asked for the network country. On any other phone type this returns
        // null, so getCountry moves on to the SIM.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            final String countryCode = telephonyManager.getNetworkCountryIso();
            if (!TextUtils.isEmpty(countryCode)) {
                countryBasedNetwork = countryCode;
            }
        }
        return countryBasedNetwork;
    }
    
    protected String getSimBasedCountry() {
        String countryBasedSim = null;
        final String tmp = telephonyManager.getSimCountryIso();
        if (!TextUtils.isEmpty(tmp)) {
            countryBasedSim = tmp;
        }
        return countryBasedSim;
    }

    protected String getLocaleCountry() {
        String countryBasedLocale = null;
        final Locale locale = Locale.getDefault();
        if (locale != null) {
        	// getCountry can return an empty string when the locale has no country. That empty
        	// string is returned as it is, not as null.
        	countryBasedLocale = locale.getCountry();
        }
        return countryBasedLocale;
    }
}
