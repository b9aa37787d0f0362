/*
 * Stand-in for the Caldroid library (com.roomorama.caldroid.CaldroidListener), written for this
 * project in the form its callers use: told when the user confirms a date or clears it.
 */
package com.roomorama.caldroid;

/**
 * Caldroid's own listener instead gets onSelectDate(Date, View) for each tapped day.
 */
public abstract class CaldroidListener {
    /**
     * The user confirmed a date; the time is in unix seconds, at 18:00 local time of that day (the
     * hour the app gives its default due dates).
     */
    public abstract void onDateSelected(long time);

    /** The user cleared the date. */
    public abstract void onDateCleared();
}
