/*
 * Reads the hour and minute that newInstance stored in its arguments and builds a platform
 * TimePickerDialog from them. The dialog uses the 24-hour or 12-hour style chosen by the device
 * setting, and the fragment is the dialog's own OnTimeSetListener. The Callbacks reference is the
 * host activity, taken in onAttach and dropped in onDetach, so a chosen time reaches only an
 * attached host.
 */
package com.zalvono.dsnote.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Time picker opened on the given hour and minute. The chosen time goes to the host activity,
 * which must implement Callbacks; being looked up from the host, it survives re-creation.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public static final String TAG = "TimePickerDialogFragment";

    private static final String ARG_HOUR = "hour";
    private static final String ARG_MINUTE = "minute";

    private Callbacks mCallbacks;

    public interface Callbacks {
        void onTimeSet(int hour, int minute);
    }

    public static TimePickerDialogFragment newInstance(int hour, int minute) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement Callbacks, or this cast throws.
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment was made without newInstance's arguments; with
        // arguments present, a missing key would read as 0.
        Bundle args = requireArguments();
        int hour = args.getInt(ARG_HOUR);
        int minute = args.getInt(ARG_MINUTE);
        return new TimePickerDialog(requireActivity(), this, hour, minute,
                DateFormat.is24HourFormat(requireActivity()));
    }

    @Override
    public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
        if (mCallbacks != null) {
            mCallbacks.onTimeSet(hourOfDay, minute);
        }
    }
}
