package com.obderen.traderflip.lib;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Countries by their ISO 3166 code: dialling prefix, flag image and name.
 */
public class CountryToPhonePrefix {

    /**
     * e.g. "+1" for "US"; an unknown code throws IllegalArgumentException.
     */
    public static String prefixFor(String countryCode) {
        int prefix = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode);
        if (prefix == 0) {
            throw new IllegalArgumentException("Unknown country: " + countryCode);
        }
        return "+" + prefix;
    }

    /**
     * The name of the country's flag drawable.
     */
    public static String getCountryFlagFileName(String countryCode) {
        return "flag_" + countryCode.toLowerCase(Locale.US);
    }

    /**
     * Code to name of every country with a dialling prefix, ordered by name.
     */
    public LinkedHashMap<String, String> getCountryList() {
        List<String> codes = new ArrayList<>(PhoneNumberUtil.getInstance().getSupportedRegions());
        Collections.sort(codes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return name(a).compareTo(name(b));
            }
        });
        LinkedHashMap<String, String> countries = new LinkedHashMap<>();
        for (String code : codes) {
            countries.put(code, name(code));
        }
        return countries;
    }

    private static String name(String countryCode) {
        return new Locale("", countryCode).getDisplayCountry();
    }
}
