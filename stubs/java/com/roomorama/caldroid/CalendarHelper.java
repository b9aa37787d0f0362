/*
 * Stand-in for the Caldroid library (com.roomorama.caldroid.CalendarHelper), written for this
 * project: the date4j helpers DateAdapter and CaldroidFragment use.
 */
package com.roomorama.caldroid;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarHelper {
    /** Weeks start on Sunday (date4j's weekday 1), as the month grid's header shows. */
    static final int START_DAY_OF_WEEK = 1;
    private static final int DAYS_IN_GRID = 6 * 7;

    /**
     * The days of the full weeks covering the month (month 1..12), padded with the days of the
     * next month to six weeks so the grid keeps one height.
     */
    public static ArrayList<DateTime> getFullWeeks(int month, int year) {
        // Caldroid's getFullWeeks also takes the first day of the week and whether to pad to six
        // weeks; this one always starts on Sunday and always fills 42 cells.
        ArrayList<DateTime> list = new ArrayList<>();
        DateTime firstDateOfMonth = new DateTime(year, month, 1, 0, 0, 0, 0);
        DateTime lastDateOfMonth = firstDateOfMonth.plusDays(firstDateOfMonth.getNumDaysInMonth() - 1);

        int daysBefore = (firstDateOfMonth.getWeekDay() - START_DAY_OF_WEEK + 7) % 7;
        for (int i = daysBefore; i > 0; i--) {
            list.add(firstDateOfMonth.minusDays(i));
        }
        for (int i = 0; i < lastDateOfMonth.getDay(); i++) {
            list.add(firstDateOfMonth.plusDays(i));
        }
        int i = 1;
        while (list.size() < DAYS_IN_GRID) {
            list.add(lastDateOfMonth.plusDays(i));
            i++;
        }
        return list;
    }

    /** The local calendar day of the date, as a DateTime at midnight. */
    public static DateTime convertDateToDateTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
    }

    /** The day at the given hour in the local time zone, as a Date. */
    public static Date convertDateTimeToDate(DateTime dateTime, int hour) {
        return new GregorianCalendar(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay(),
                hour, 0).getTime();
    }
}
