/*
 * Formats an expiry date as a date only, with year, abbreviated month and day ordered by Android's
 * best pattern for the default locale.
 */
package com.zalvono.sylibx.sycertificatemanager.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String getExpireDateTime(Date expireDate) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and it
        // also picks up the locale in effect at that moment.
        SimpleDateFormat dateFormat = new SimpleDateFormat(getBestDateTimePattern(), Locale.getDefault());
        return dateFormat.format(expireDate) ;
    }

    private static String getBestDateTimePattern() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMMd");
    }
}
