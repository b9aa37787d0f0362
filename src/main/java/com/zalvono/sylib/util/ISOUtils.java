/*
 * Reads the locale from the resources' configuration instead of the JVM default, so it follows the
 * app's configured locale; the default serves only as fallback.
 */
package com.zalvono.sylib.util;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Codes of the current locale: ISO 639 language, ISO 3166 country.
 */
public class ISOUtils {

    /**
     * The current locale as language and country joined by '_', for example "en_US" or "zh_TW";
     * only the language when no country is set.
     */
    public static String getLocaleString(Context context) {
        Locale locale = getLocale(context);
        String language = locale.getLanguage();
        String country = locale.getCountry();
        return country.isEmpty() ? language : language + "_" + country;
    }

    /**
     * The current locale's language code, for example "en".
     */
    public static String getLanguageString(Context context) {
        return getLocale(context).getLanguage();
    }

    private static Locale getLocale(Context context) {
        // The first entry of the configuration's locale list is the preferred one; a null from an
        // empty list falls back to Locale.getDefault.
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
        return locale != null ? locale : Locale.getDefault();
    }
}
