/*
 * A dialog for choosing the note sort order (ascending or descending) and sort field (name,
 * creation time or modification time). It keeps them in the "pref_sort" preferences, whose
 * sort_type the note list adapter reads when binding rows. onAttach stores the activity so that
 * onCreate can load the saved values. onCreateView wires each group of check boxes to behave like
 * radio buttons and replays the saved choices by clicking. OK writes both values and notifies
 * Callbacks, while Cancel only dismisses.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;

public class NoteSortOptionDialogFragment extends DialogFragment {

    public static final String TAG = "NoteSortOptionDialogFragment";

    /**
     * Set in onAttach, which runs before onCreate, so onCreate can read the preferences through
     * it.
     */
    private Activity mActivity;
    private Callbacks mCallbacks;

    /**
     * These are working copies. They reach the preferences only when OK is pressed.
     */
    private int mOrder;
    private int mType;

    private CheckBox mAsc;
    private CheckBox mDesc;
    private CheckBox mName;
    private CheckBox mCtime;
    private CheckBox mtime;

    public static NoteSortOptionDialogFragment newInstance() {
        return new NoteSortOptionDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        SharedPreferences prefSort = mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        // With nothing saved, the defaults are descending order by modification time.
        mOrder = prefSort.getInt("sort_order",Common.ORDER_DESC);
        mType = prefSort.getInt("sort_type",Common.NOTE_SORT_BY_MTIME);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_note_sort, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        mAsc = view.findViewById(R.id.asc);
        mDesc = view.findViewById(R.id.desc);
        mName = view.findViewById(R.id.name);
        mCtime = view.findViewById(R.id.ctime);
        mtime = view.findViewById(R.id.mtime);

        Button ok = view.findViewById(R.id.ok);
        Button cancel = view.findViewById(R.id.cancel);

        // A synthetic Back key down and up is sent to the root view, so the toolbar's navigation
        // icon acts like the Back key.
        toolbar.setNavigationOnClickListener(v -> {
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // Each box sets its value, checks itself and unchecks the others in its group. Clicking an
        // already checked box leaves it checked, because the listener re-checks it after the
        // CheckBox toggles off.
        mAsc.setOnClickListener(v -> {
            mOrder = Common.ORDER_ASC;
            mAsc.setChecked(true);
            mDesc.setChecked(false);
        });

        mDesc.setOnClickListener(v -> {
            mOrder = Common.ORDER_DESC;
            mDesc.setChecked(true);
            mAsc.setChecked(false);
        });

        mName.setOnClickListener(v -> {
            mType =Common.NOTE_SORT_BY_NAME;
            mName.setChecked(true);
            mCtime.setChecked(false);
            mtime.setChecked(false);
        });

        mCtime.setOnClickListener(v -> {
            mType =Common.NOTE_SORT_BY_CTIME;
            mCtime.setChecked(true);
            mName.setChecked(false);
            mtime.setChecked(false);
        });

        mtime.setOnClickListener(v -> {
            mType =Common.NOTE_SORT_BY_MTIME;
            mtime.setChecked(true);
            mName.setChecked(false);
            mCtime.setChecked(false);
        });

        // performClick runs the listeners above to sync the boxes with the saved values. A stored
        // value that matches no case leaves that group unchecked.
        switch (mOrder) {
            case Common.ORDER_ASC:
                mAsc.performClick();
                break;
            case Common.ORDER_DESC:
                mDesc.performClick();
            default:
                //nothing
        }

        switch (mType) {
            case Common.NOTE_SORT_BY_NAME:
                mName.performClick();
                break;
            case Common.NOTE_SORT_BY_CTIME:
                mCtime.performClick();
                break;
            case Common.NOTE_SORT_BY_MTIME:
                mtime.performClick();
            default:
                //nothing
        }

        // The preferences are written only when callbacks are set. Without callbacks, OK just
        // dismisses.
        ok.setOnClickListener(v -> {
            if (mCallbacks != null) {
                SharedPreferences prefSort = mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
                prefSort.edit()
                        .putInt("sort_order", mOrder)
                        .putInt("sort_type", mType)
                        .apply();
                mCallbacks.onSortOptionChanged(mOrder, mType);
            }
            dismiss();
        });

        // Cancel leaves the preferences as they were.
        cancel.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed along with its view
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to Activity, so any other context type would throw ClassCastException
        // here.
        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance keeps mOrder and mType across configuration changes. onDestroyView
        // relies on this flag when it clears the dismiss listener.
        setRetainInstance(true);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {
        void onSortOptionChanged(int order, int type);
    }
}
