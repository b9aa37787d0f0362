/*
 * Stand-in for the Caldroid library (com.roomorama.caldroid.CaldroidFragment), written for this
 * project in the form its callers use: a dialog with a month grid (the tree's DateAdapter) where
 * the user picks a day, moves between months, and confirms (OK), clears the date (Clear) or
 * cancels. The views are built in code; the grid's cells come from DateAdapter.
 */
package com.roomorama.caldroid;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsnote.R;

import hirondelle.date4j.DateTime;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * Unlike Caldroid's own CaldroidFragment, which calls the listener's onSelectDate for each tapped
 * day, this one tells the listener nothing until OK or Clear is pressed.
 */
public class CaldroidFragment extends DialogFragment {
    public static final String TAG = CaldroidFragment.class.getSimpleName();

    private static final String ARG_TIME = "time";
    private static final String STATE_SELECTED = "selected";
    private static final String STATE_MONTH = "month";
    private static final String STATE_YEAR = "year";
    /** The hour of the picked day that the chosen time is given at. */
    private static final int DUE_HOUR = 18;

    private CaldroidListener mCaldroidListener;
    private DateAdapter mAdapter;
    private TextView mMonthTitle;
    private int mMonth;
    private int mYear;

    /** A picker with no date chosen, showing the current month. */
    public static CaldroidFragment newInstance() {
        return newInstance(-1);
    }

    /** A picker showing the day of this time (unix seconds), or none when it is -1. */
    public static CaldroidFragment newInstance(long time) {
        CaldroidFragment fragment = new CaldroidFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_TIME, time);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        mCaldroidListener = caldroidListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DateTime selected = null;
        long time = getArguments() != null ? getArguments().getLong(ARG_TIME, -1) : -1;
        if (time != -1) {
            selected = CalendarHelper.convertDateToDateTime(new Date(time * 1000));
        }
        DateTime shown = selected != null ? selected : CalendarHelper.convertDateToDateTime(new Date());
        mYear = shown.getYear();
        mMonth = shown.getMonth();
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString(STATE_SELECTED);
            selected = saved != null ? new DateTime(saved) : null;
            mMonth = savedInstanceState.getInt(STATE_MONTH, mMonth);
            mYear = savedInstanceState.getInt(STATE_YEAR, mYear);
        }

        View content = buildContent(selected);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(content)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    DateTime picked = mAdapter.getSelectedDateTime();
                    if (picked != null && mCaldroidListener != null) {
                        long seconds = CalendarHelper.convertDateTimeToDate(picked, DUE_HOUR).getTime() / 1000;
                        mCaldroidListener.onDateSelected(seconds);
                    }
                })
                .setNeutralButton(R.string.caldroid_clear, (d, which) -> {
                    if (mCaldroidListener != null) {
                        mCaldroidListener.onDateCleared();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return dialog;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private View buildContent(DateTime selected) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(8), dp(8), dp(8), 0);

        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button prev = new Button(requireContext());
        prev.setText("\u2039");
        prev.setOnClickListener(v -> moveMonth(-1));
        Button next = new Button(requireContext());
        next.setText("\u203A");
        next.setOnClickListener(v -> moveMonth(1));
        mMonthTitle = new TextView(requireContext());
        mMonthTitle.setGravity(Gravity.CENTER);
        mMonthTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.addView(prev, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(mMonthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header);

        // Weekday names, starting on the day CalendarHelper starts its weeks on (Sunday).
        LinearLayout weekdays = new LinearLayout(requireContext());
        weekdays.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView day = new TextView(requireContext());
            day.setGravity(Gravity.CENTER);
            int calendarDay = (CalendarHelper.START_DAY_OF_WEEK - 1 + i) % 7 + 1;
            day.setText(names[calendarDay]);
            weekdays.addView(day, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(weekdays);

        GridView grid = new GridView(requireContext());
        grid.setNumColumns(7);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mAdapter = new DateAdapter(requireContext(), mYear, mMonth);
        if (selected != null) {
            mAdapter.setSelectedDateTime(selected);
        }
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            DateTime dateTime = mAdapter.getItem(position).getDateTime();
            mAdapter.setSelectedDateTime(dateTime);
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        updateTitle();
        return root;
    }

    private void moveMonth(int delta) {
        mMonth += delta;
        if (mMonth < 1) {
            mMonth = 12;
            mYear--;
        } else if (mMonth > 12) {
            mMonth = 1;
            mYear++;
        }
        mAdapter.setYearMonth(mYear, mMonth);
        updateTitle();
    }

    private void updateTitle() {
        String monthName = new DateFormatSymbols(Locale.getDefault()).getMonths()[mMonth - 1];
        mMonthTitle.setText(monthName + " " + mYear);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
            DateTime selected = mAdapter.getSelectedDateTime();
            outState.putString(STATE_SELECTED, selected != null ? selected.toString() : null);
        }
        outState.putInt(STATE_MONTH, mMonth);
        outState.putInt(STATE_YEAR, mYear);
    }
}
