/*
 * Maps each two-letter ISO country code to its country name in the default locale. Any code whose
 * three-letter code, country or display name is empty is skipped.
 */
package com.melsaza.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CountriesNames {
    public static Map<String, String> getCountries(){
        Map<String, String> countries = new HashMap<>();
        for(String iso : Locale.getISOCountries ()){
            Locale l = new Locale ("", iso);
            String code = l.getISO3Country ();
            String name = l.getCountry ();
            String displayName = l.getDisplayCountry();
            if(!"".equals (code) && !"".equals (name) && !"".equals (displayName)){
                countries.put (name, displayName);
            }
        }
        return countries;
    }
}
