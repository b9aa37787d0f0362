/*
 * Shows a title-less dialog with a toolbar and two text entries, ctime and mtime. Tapping an entry
 * reports the matching Time value to the Callbacks registered through setCallbacks and then
 * dismisses the dialog. The toolbar's navigation button closes it without reporting anything. The
 * instance is retained across activity recreation, so the registered callbacks outlive a
 * configuration change.
 */
package com.zalvono.dsnote.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsnote.R;

public class DateDialogFragment extends DialogFragment {
    /**
     * Values passed to Callbacks.onTimeSelected: CTIME for the ctime view and MTIME for the mtime
     * view.
     */
    public enum Time {
        CTIME, MTIME
    }
    public interface Callbacks {
        void onTimeSelected(Time time);
    }
    public static final String TAG = "DateDialogFragment";
    public static DateDialogFragment newInstance() {
        return new DateDialogFragment();
    }

    /**
     * Not saved in arguments or state; it survives recreation only because the instance is
     * retained.
     */
    private Callbacks mCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Base_Theme_AppCompat_Light_Dialog);
    }

    @SuppressLint("InflateParams")
    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_date, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView ctimeView = (TextView) view.findViewById(R.id.ctime);
        TextView mtimeView = (TextView) view.findViewById(R.id.mtime);
        // Sending a BACK down and up pair to the root view makes the navigation button behave like
        // the hardware back key, so the dialog closes without any callback.
        toolbar.setNavigationOnClickListener(v -> {
            // Simulate a BACK press
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
        // With no callbacks registered, the dialog still dismisses and the choice is dropped.
        ctimeView.setOnClickListener(v -> {
            if (mCallbacks != null) {
                mCallbacks.onTimeSelected(Time.CTIME);
            }
            dismiss();
        });
        mtimeView.setOnClickListener(v -> {
            if (mCallbacks != null) {
                mCallbacks.onTimeSelected(Time.MTIME);
            }
            dismiss();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // On a retained instance, clearing the dismiss listener keeps the dialog's teardown during
        // recreation from being treated as a dismissal of the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }
}
