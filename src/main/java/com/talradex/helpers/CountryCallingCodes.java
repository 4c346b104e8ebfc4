/*
 * Asks libphonenumber's shared PhoneNumberUtil for the international calling code of a two-letter
 * region code, upper-casing the input first so that lower-case codes are accepted.
 */
package com.talradex.helpers;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Calling codes of countries, from libphonenumber's metadata.
 */
public class CountryCallingCodes {
    /**
     * The calling code without "+" for an ISO-3166 alpha-2 code in either case, e.g. "gb" gives
     * "44". Returns null for a null, empty or unknown code.
     */
    public static String getCallingCode(Context context, String iso) {
        if (iso == null || iso.isEmpty()) {
            return null;
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
        // libphonenumber returns 0 for a region it does not know, and that becomes null here.
        return code == 0 ? null : String.valueOf(code);
    }
}
