/*
 * Shows a message with OK and Cancel. OK calls the listener set through
 * setGrainPermissionListener, and Cancel only closes the dialog.
 */
package com.zalvono.sylib.ui3.folderbrowser.support;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalvono.sylib.ui3.R;

/**
 * Asks the user to grant the app access to a folder it cannot write without the storage access
 * framework; agreeing tells the listener, whose host then opens the system's folder picker.
 */
public class GrainPermissionDialogFragment extends DialogFragment {

    public interface GrainPermissionListener {
        void onGrainPermission();
    }

    /**
     * Kept only in this field, not in the arguments, so a fragment the system recreates has no
     * listener until it is set again, and OK then only closes the dialog.
     */
    private GrainPermissionListener mListener;

    public static GrainPermissionDialogFragment newInstance() {
        return new GrainPermissionDialogFragment();
    }

    public void setGrainPermissionListener(GrainPermissionListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireActivity throws when the fragment is not attached; both buttons close the dialog
        // after their handler runs.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.need_grant_permission)
                .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onGrainPermission();
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .create();
    }
}
