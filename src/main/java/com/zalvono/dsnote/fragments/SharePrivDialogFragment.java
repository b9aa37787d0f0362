/*
 * Shows one user or group name with two mutually exclusive checkboxes, view-only and modify, and
 * reports the chosen permission when OK is tapped. newInstance stores the name, type and starting
 * permission in the arguments, and onCreate reads them back. onCreateView builds the UI and
 * preselects the starting permission. The OK handler sends the result to the Callbacks that
 * onAttach took from the target fragment or else from the host context, and then closes the
 * dialog.
 */
package com.zalvono.dsnote.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.daos.SharePrivDao;

public class SharePrivDialogFragment extends DialogFragment {
    public static final String TAG = "SharePrivDialogFragment";

    public static SharePrivDialogFragment newInstance(String name, int type) {
        // Starts with permission 0.
        return newInstance(name, type, 0);
    }

    public static SharePrivDialogFragment newInstance(String name, int type, int perm) {
        SharePrivDialogFragment shareDialogFragment = new SharePrivDialogFragment();

        // Values kept in the arguments bundle come back when the fragment is recreated.
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("type", type);
        args.putInt("permission", perm);
        shareDialogFragment.setArguments(args);
        return shareDialogFragment;
    }

    public interface Callbacks {
        void onPermSelected(String name, int type, int perm);
    }

    private String mName;
    private int mType;
    private int mPerm;
    private Callbacks mCallbacks;
    private CheckBox mRoView;
    private CheckBox mRwView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same lookup as the search dialog: the target fragment first, then the context, and
        // ClassCastException if neither implements Callbacks.
        Fragment parentFragment = getTargetFragment();
        if (parentFragment != null) {
            if (parentFragment instanceof Callbacks) {
                mCallbacks = (Callbacks) parentFragment;
            } else {
                throw new ClassCastException(parentFragment.toString() + " must implement " + TAG + ".Callbacks");
            }
        } else {
            if (context instanceof Callbacks) {
                mCallbacks = (Callbacks) context;
            } else {
                throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        Bundle bundle = getArguments();
        // The arguments are used without a null check, so the fragment must be built through
        // newInstance.
        mName = bundle.getString("name");
        mType = bundle.getInt("type");
        mPerm = bundle.getInt("permission");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_dsm_user_priv, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        TextView nameView = view.findViewById(R.id.name);
        mRoView = view.findViewById(R.id.view);
        mRwView = view.findViewById(R.id.modify);
        Button okBtn = view.findViewById(R.id.ok);

        // A group type gets the group title; any other type gets the user title.
        toolbar.setTitle(mType == SharePrivDao.TYPE_GROUP ? R.string.group : R.string.dsm_user);
        toolbar.setNavigationOnClickListener(v -> {
            View view1 = v.getRootView();
            view1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            view1.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
        nameView.setText(mName);
        // Each listener sets both boxes itself, so exactly the clicked box ends up checked, even
        // when it was already checked before the click.
        mRoView.setOnClickListener(v -> {
            mRoView.setChecked(true);
            mRwView.setChecked(false);
        });
        mRwView.setOnClickListener(v -> {
            mRoView.setChecked(false);
            mRwView.setChecked(true);
        });
        // Preselects through performClick so the same listeners apply; a permission matching
        // neither constant leaves both boxes unchecked.
        switch (mPerm) {
            case SharePrivDao.PERM_RO: {
                mRoView.performClick();
                break;
            }
            case SharePrivDao.PERM_RW: {
                mRwView.performClick();
                break;
            }
        }
        okBtn.setOnClickListener(v -> {
            // Any state except modify checked yields PERM_RO, so confirming with both boxes
            // unchecked reports read-only.
            int perm = mRwView.isChecked() ? SharePrivDao.PERM_RW : SharePrivDao.PERM_RO;
            mCallbacks.onPermSelected(mName, mType, perm);
            // When the search dialog is the target, its callback closes that dialog as well.
            dismiss();
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the framework from closing this retained dialog when its view is torn down on a
        // configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }
}
