package com.zalvono.dsnote.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Date texts in the user's date and time formats. Times are epoch milliseconds.
 */
public class DateUtils {

    public static String getDateString(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    public static String getDateString(Context context, long timeInMillis) {
        return getDateString(context, new Date(timeInMillis));
    }

    public static String getDateTimeString(Context context, long timeInMillis) {
        Date date = new Date(timeInMillis);
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }
}
