/*
 * Shows a dialog for picking the note sort order (ascending or descending) and sort key (name,
 * created time or modified time), read from and written to the "pref_sort" preferences. onAttach
 * keeps the activity. onCreate reads the saved values into mOrder and mType. onCreateView wires
 * the check boxes as radio-style groups and replays the saved choices through them. OK writes both
 * values back and reports them through Callbacks before closing, while Cancel only closes. The
 * instance is retained across configuration changes, so the pending choice and the callback carry
 * over.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;

public class SortOptionDialogFragment extends DialogFragment {
    public final static String TAG = SortOptionDialogFragment.class.getSimpleName();

    private View mView;
    private Activity mActivity;
    /**
     * Set through setCallbacks; when it is null, OK saves nothing and only closes the dialog.
     */
    private Callbacks mCallbacks;

    // Order indicators.
    private CheckBox mAsc;
    private CheckBox mDesc;
    /**
     * Holds a Common.ORDER_* value, kept in step with whichever order box was clicked last.
     */
    private int mOrder;

    // Type indicators.
    private CheckBox mName;
    private CheckBox mCtime;
    private CheckBox mtime;
    /**
     * Holds a Common.NOTE_SORT_BY_* value, chosen the same way as mOrder.
     */
    private int mType;

    // Buttons.
    private Button mOk;
    private Button mCancel;

    public static SortOptionDialogFragment newInstance() {
        return new SortOptionDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.Theme_AppCompat_Light_DialogWhenLarge);

        // Get sort options from SharedPreferences.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                "pref_sort", Context.MODE_PRIVATE);
        // With nothing saved yet, the defaults are descending by modified time. mActivity is
        // already set here because onAttach runs before onCreate.
        mOrder = sharedPreferences.getInt("sort_order", Common.ORDER_DESC);
        mType = sharedPreferences.getInt("sort_type", Common.NOTE_SORT_BY_MTIME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_dialog_sort, container, false);

        // TODO, make subclass of CheckBox instead of instantiate each CheckBox.
        mAsc = (CheckBox) mView.findViewById(R.id.asc);
        mDesc = (CheckBox) mView.findViewById(R.id.desc);
        mName = (CheckBox) mView.findViewById(R.id.name);
        mCtime = (CheckBox) mView.findViewById(R.id.ctime);
        mtime = (CheckBox) mView.findViewById(R.id.mtime);
        mOk = (Button) mView.findViewById(R.id.ok);
        mCancel = (Button) mView.findViewById(R.id.cancel);

        // Order: 0 = ascending, 1 = descending.
        mAsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = Common.ORDER_ASC;
                mAsc.setChecked(true);
                // Clearing the other box makes the pair act like radio buttons. A click toggles a
                // CheckBox before this listener runs, so an already checked box is first unchecked
                // and then setChecked(true) turns it back on.
                mDesc.setChecked(false);
            }
        });
        mDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrder = Common.ORDER_DESC;
                mDesc.setChecked(true);
                mAsc.setChecked(false);
            }
        });

        // Sort type: 0 = name, 1 = created time, 2 = modified time.
        mName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern for the three type boxes: the clicked one is forced on and the
                // other two are cleared.
                mType = Common.NOTE_SORT_BY_NAME;
                mName.setChecked(true);
                mCtime.setChecked(false);
                mtime.setChecked(false);
            }
        });
        mCtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mType = Common.NOTE_SORT_BY_CTIME;
                mCtime.setChecked(true);
                mName.setChecked(false);
                mtime.setChecked(false);
            }
        });
        mtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mType = Common.NOTE_SORT_BY_MTIME;
                mtime.setChecked(true);
                mName.setChecked(false);
                mCtime.setChecked(false);
            }
        });

        // Restore saved options.
        switch (mOrder) {
            // performClick runs the listeners above, which is why they must be attached first. A
            // saved value that matches no case leaves both boxes unchecked while mOrder keeps that
            // value.
            case Common.ORDER_ASC:
                mAsc.performClick();
                break;
            case Common.ORDER_DESC:
                mDesc.performClick();
                break;
            default:
                break;
        }
        switch (mType) {
            // Same replay for the type; for example, a saved NOTE_SORT_BY_CTIME clicks mCtime,
            // which checks it and clears mName and mtime.
            case Common.NOTE_SORT_BY_NAME:
                mName.performClick();
                break;
            case Common.NOTE_SORT_BY_CTIME:
                mCtime.performClick();
                break;
            case Common.NOTE_SORT_BY_MTIME:
                mtime.performClick();
                break;
            default:
                break;
        }
        // Buttons
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mCallbacks) {
                    // commit writes synchronously, so the preferences already hold the new values
                    // when onSortOptionChanged runs.
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences(
                            "pref_sort", Context.MODE_PRIVATE);
                    sharedPreferences
                            .edit()
                            .putInt("sort_order", mOrder)
                            .putInt("sort_type", mType)
                            .commit();
                    mCallbacks.onSortOptionChanged(mOrder, mType);
                }
                // Runs whether or not a callback was set.
                dismiss();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Set null listener before fragment is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            // With a retained instance the dialog is destroyed on a configuration change. Dropping
            // its dismiss listener keeps that teardown from being handled as a dismissal of the
            // fragment.
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment's onCreate is not called again, so mOrder, mType and mCallbacks
        // carry over instead of being reloaded from preferences.
        setRetainInstance(true);
    }

    /**
     * Must be called before OK is pressed for the choice to be saved and reported.
     */
    public void setCallbacks (Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Implemented by the caller to apply a new sort; the values are the Common constants held in
     * mOrder and mType.
     */
    public interface Callbacks {
        // Receives the newly chosen options.
        public void onSortOptionChanged(int newOrder, int newType);
    }
}
