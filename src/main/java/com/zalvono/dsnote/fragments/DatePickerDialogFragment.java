/*
 * Builds a platform DatePickerDialog from today's date, or from the year, month and day that
 * newInstance stored in its arguments. The fragment is the dialog's own OnDateSetListener. When
 * the user confirms, onDateSet turns the three numbers into a GregorianCalendar and passes it to
 * whatever Callbacks setCallbacks last supplied; with none set, the choice is dropped.
 */
package com.zalvono.dsnote.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date picker opened on today, or on the given year, zero-based month and day. The chosen day is
 * handed to Callbacks.onDateSet as a calendar at the start of that day in the local time zone.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String TAG = "DatePickerDialogFragment";

    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";

    /**
     * May be null; onDateSet then does nothing with the chosen date.
     */
    private Callbacks mCallbacks;

    public interface Callbacks {
        void onDateSet(GregorianCalendar calendar);
    }

    public static DatePickerDialogFragment newInstance() {
        return new DatePickerDialogFragment();
    }

    public static DatePickerDialogFragment newInstance(int year, int month, int day) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DAY_OF_MONTH);

        Bundle args = getArguments();
        // Only the year key is checked, because newInstance(year, month, day) always writes all
        // three keys and the no-argument newInstance writes none, which leaves today's date. Month
        // is zero-based as in Calendar, so 0 is January.
        if (args != null && args.containsKey(ARG_YEAR)) {
            year = args.getInt(ARG_YEAR);
            month = args.getInt(ARG_MONTH);
            day = args.getInt(ARG_DAY);
        }
        return new DatePickerDialog(requireActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mCallbacks != null) {
            // GregorianCalendar(year, month, day) leaves hour, minute, second and millisecond at
            // zero in the default time zone. For example, month 11 and day 31 give midnight at the
            // start of the last day of that year, since 11 is December.
            mCallbacks.onDateSet(new GregorianCalendar(year, month, dayOfMonth));
        }
    }

    @Override
    public void onDestroyView() {
        // A retained instance outlives its view; the dismiss listener is cleared so re-creation
        // does not close the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retained so the callbacks set by the caller survive rotation.
        setRetainInstance(true);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
