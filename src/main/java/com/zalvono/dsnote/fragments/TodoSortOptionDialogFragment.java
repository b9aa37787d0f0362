package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;

public class TodoSortOptionDialogFragment extends DialogFragment {
    public static final String TAG = "TodoSortOptionDialogFragment";

    private Activity mActivity;
    private Callbacks mCallbacks;

    private CheckBox mDueTimeView;
    private CheckBox mPriorityView;
    private CheckBox mReminderView;
    private CheckBox mNoteView;

    // sort type: 4 due time, 5 priority, 6 reminder, 7 note
    private int mType;

    public static TodoSortOptionDialogFragment newInstance() {
        return new TodoSortOptionDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
        // mActivity is already set, because onAttach runs before onCreate. Since the instance is
        // retained, this read happens once, and later view rebuilds keep the user's unsaved pick.
        mType = mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE)
                .getInt("todo_sort_type", Common.TODO_SORT_BY_DUE_TIME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_todo_sort, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mDueTimeView = (CheckBox) view.findViewById(R.id.due_time);
        mPriorityView = (CheckBox) view.findViewById(R.id.priority);
        mReminderView = (CheckBox) view.findViewById(R.id.reminder);
        mNoteView = (CheckBox) view.findViewById(R.id.note);
        Button okButton = (Button) view.findViewById(R.id.ok);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);

        // Sends a Back key down and up, so the navigation icon behaves like the Back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootView = v.getRootView();
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        // Each listener sets all four boxes explicitly, so the group acts like radio buttons;
        // re-checking the clicked box undoes the toggle that a CheckBox click performs.
        mDueTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mType = Common.TODO_SORT_BY_DUE_TIME;
                mDueTimeView.setChecked(true);
                mPriorityView.setChecked(false);
                mReminderView.setChecked(false);
                mNoteView.setChecked(false);
            }
        });
        mPriorityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mType = Common.TODO_SORT_BY_PRIORITY;
                mDueTimeView.setChecked(false);
                mPriorityView.setChecked(true);
                mReminderView.setChecked(false);
                mNoteView.setChecked(false);
            }
        });
        mReminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mType = Common.TODO_SORT_BY_REMINDER;
                mDueTimeView.setChecked(false);
                mPriorityView.setChecked(false);
                mReminderView.setChecked(true);
                mNoteView.setChecked(false);
            }
        });
        mNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mType = Common.TODO_SORT_BY_NOTE;
                mDueTimeView.setChecked(false);
                mPriorityView.setChecked(false);
                mReminderView.setChecked(false);
                mNoteView.setChecked(true);
            }
        });

        // performClick runs the listeners above, so mType and the box states are set in one place.
        // A stored value matching no case leaves every box unchecked while mType keeps that value.
        switch (mType) {
            case Common.TODO_SORT_BY_DUE_TIME:
                mDueTimeView.performClick();
                break;
            case Common.TODO_SORT_BY_PRIORITY:
                mPriorityView.performClick();
                break;
            case Common.TODO_SORT_BY_REMINDER:
                mReminderView.performClick();
                break;
            case Common.TODO_SORT_BY_NOTE:
                mNoteView.performClick();
                break;
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is written only when callbacks are registered; without them, OK
                // just closes the dialog.
                if (mCallbacks != null) {
                    mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE)
                            .edit().putInt("todo_sort_type", mType).apply();
                    mCallbacks.onSortOptionChanged(mType);
                }

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, removing the dismiss listener keeps the dialog's teardown
        // during a view rebuild from reaching the fragment's dismiss handling.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps mType across configuration changes, so onCreate does not reread the preference and
        // the unsaved pick survives.
        setRetainInstance(true);
    }

    /**
     * The callback is not stored in the arguments, so the host must set it again if the fragment
     * is recreated rather than retained.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {
        void onSortOptionChanged(int type);
    }
}
