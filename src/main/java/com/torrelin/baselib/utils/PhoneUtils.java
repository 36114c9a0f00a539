/*
 * Returns an upper-case country code, taken from the SIM's country when it has one and otherwise
 * from the country of the current configuration's locale.
 */
package com.torrelin.baselib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class PhoneUtils {

    /**
     * @return the country code of the SIM (e.g. "US"), or of the system locale when there is no SIM
     */
    public static String getCountryZipCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        // Locale.US keeps the upper-casing the same on every device language; an empty locale
        // country comes back as an empty string.
        return country.toUpperCase(Locale.US);
    }
}
