package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;

public class TodoReminderDialogFragment extends DialogFragment {
    public static final String TAG = "TodoReminderDialogFragment";

    /**
     * Positions of the entries in the unit spinner; updateValueAdapter and the restore block in
     * onCreateView both assume R.array.reminder_custom_unit lists the units in this order.
     */
    private static final int INDEX_MINUTE = 0;
    private static final int INDEX_HOUR = 1;
    private static final int INDEX_DAY = 2;
    private static final int INDEX_WEEK = 3;

    private Activity mActivity;
    private Callbacks mCallbacks;

    private CheckBox mOffBox;
    private CheckBox mOnTimeBox;
    private CheckBox mBefore30minsBox;
    private CheckBox mBefore1hourBox;
    private CheckBox mBefore12hoursBox;
    private CheckBox mBefore1dayBox;
    private CheckBox mCustomBox;

    private Spinner mUnitSpinner;
    private Spinner mValueSpinner;

    /**
     * The offset that OK reports; preset clicks overwrite it, and it stays at the argument value
     * if the user presses OK without changing anything.
     */
    private long mReminderOffset;
    /**
     * Length of one custom unit, set by updateValueAdapter whenever the unit spinner selects an
     * entry.
     */
    private long mCustomUnit = Common.MINUTE;
    /**
     * Defaults to 1, the first entry of every value list that updateValueAdapter builds.
     */
    private long mCustomValue = 1;

    private ArrayAdapter<Integer> mValueAdapter;

    public static TodoReminderDialogFragment newInstance() {
        // Passes one minute, the default custom unit and value, which matches no preset, so the
        // dialog opens with the custom option checked.
        return newInstance(Common.MINUTE);
    }

    /**
     * The offset travels in the arguments bundle and is read back in onCreate.
     */
    public static TodoReminderDialogFragment newInstance(long reminderOffset) {
        Bundle args = new Bundle();
        args.putLong("reminderOffset", reminderOffset);
        TodoReminderDialogFragment fragment = new TodoReminderDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // Read in onCreate rather than onCreateView, so a retained instance keeps the user's
        // in-progress choice when only its view is rebuilt.
        mReminderOffset = getArguments().getLong("reminderOffset");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_todo_reminder, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mOffBox = (CheckBox) view.findViewById(R.id.off);
        mOnTimeBox = (CheckBox) view.findViewById(R.id.on_time);
        mBefore30minsBox = (CheckBox) view.findViewById(R.id.before_30_mins);
        mBefore1hourBox = (CheckBox) view.findViewById(R.id.before_1_hour);
        mBefore12hoursBox = (CheckBox) view.findViewById(R.id.before_12_hours);
        mBefore1dayBox = (CheckBox) view.findViewById(R.id.before_1_day);
        mCustomBox = (CheckBox) view.findViewById(R.id.custom);
        mUnitSpinner = (Spinner) view.findViewById(R.id.custom_unit);
        mValueSpinner = (Spinner) view.findViewById(R.id.custom_value);
        Button okButton = (Button) view.findViewById(R.id.ok);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);

        // Sends a Back key down and up to the window, so the navigation icon closes the dialog the
        // same way the Back key does.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View rootView = v.getRootView();
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        // Each preset listener stores its offset, unchecks every box and disables the spinners,
        // then re-checks the clicked box. Without that last step, a second tap on an already
        // checked CheckBox would leave it unchecked.
        mOffBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReminderOffset = Common.TODO_NO_REMINDER_OFFSET;
                clearReminderView();
                mOffBox.setChecked(true);
            }
        });
        mOnTimeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReminderOffset = Common.REMINDER_OFFSET_ON_TIME;
                clearReminderView();
                mOnTimeBox.setChecked(true);
            }
        });
        mBefore30minsBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReminderOffset = Common.REMINDER_OFFSET_BEFORE_30_MINS;
                clearReminderView();
                mBefore30minsBox.setChecked(true);
            }
        });
        mBefore1hourBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReminderOffset = Common.REMINDER_OFFSET_BEFORE_1_HOUR;
                clearReminderView();
                mBefore1hourBox.setChecked(true);
            }
        });
        mBefore12hoursBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReminderOffset = Common.REMINDER_OFFSET_BEFORE_12_HOURS;
                clearReminderView();
                mBefore12hoursBox.setChecked(true);
            }
        });
        mBefore1dayBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReminderOffset = Common.REMINDER_OFFSET_BEFORE_1_DAY;
                clearReminderView();
                mBefore1dayBox.setChecked(true);
            }
        });
        mCustomBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the unit and value the spinners last held, so switching back to custom
                // restores the previous custom choice.
                mReminderOffset = mCustomValue * mCustomUnit;
                clearReminderView();
                mCustomBox.setChecked(true);
                mUnitSpinner.setEnabled(true);
                mValueSpinner.setEnabled(true);
            }
        });

        ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(
                mActivity, R.array.reminder_custom_unit,
                R.layout.actionmode_spinner_dropdown_item);

        // Each unit change rebuilds the value list and resets mCustomUnit to that unit's length.
        mUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                updateValueAdapter(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mUnitSpinner.setAdapter(unitAdapter);

        mValueAdapter = new ArrayAdapter<>(
                mActivity, R.layout.actionmode_spinner_dropdown_item);
        mValueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter holds Integer, so the cast unboxes it; spinner position i maps to
                // value i + 1.
                mCustomValue = (int) mValueSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mValueSpinner.setAdapter(mValueAdapter);
        // Fills the value list immediately, so the value spinner is not empty before the unit
        // spinner's first selection callback arrives.
        updateValueAdapter(mUnitSpinner.getSelectedItemPosition());

        // Must run after both spinners are looked up, because clearReminderView enables and
        // disables them.
        updateReminderView();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recomputed here because spinner changes made after the custom box was checked
                // update only mCustomValue and mCustomUnit, not mReminderOffset.
                if (mCustomBox.isChecked()) {
                    mReminderOffset = mCustomValue * mCustomUnit;
                }

                // With no callbacks registered, the choice is discarded, but the dialog still
                // closes.
                if (mCallbacks != null) {
                    mCallbacks.onReminderOffsetChanged(mReminderOffset);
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

        // Converts a custom offset back into spinner positions, preferring the largest unit that
        // divides it evenly. For example, 7200 gives 120 minutes, 2 hours, 0 days and 0 weeks, so
        // the week and day tests fail on their zero counts; if 7200 is a multiple of Common.HOUR,
        // the hour index with value 2 is picked.
        if (mCustomBox.isChecked()) {
            long min = mReminderOffset / 60;
            long hour = mReminderOffset / 60 / 60;
            long day = mReminderOffset / 60 / 60 / 24;
            long week = mReminderOffset / 60 / 60 / 24 / 7;

            // mCustomUnit holds the spinner index here; selecting it resets the unit in seconds
            if (week > 0 && mReminderOffset % Common.WEEK == 0) {
                mCustomUnit = INDEX_WEEK;
                mCustomValue = week;
            } else if (day > 0 && mReminderOffset % Common.DAY == 0) {
                mCustomUnit = INDEX_DAY;
                mCustomValue = day;
            } else if (hour > 0 && mReminderOffset % Common.HOUR == 0) {
                mCustomUnit = INDEX_HOUR;
                mCustomValue = hour;
            } else if (min > 0) {
                mCustomUnit = INDEX_MINUTE;
                mCustomValue = min;
            }

            mUnitSpinner.setSelection((int) mCustomUnit);
            // Value lists start at 1, so value n sits at position n - 1.
            mValueSpinner.setSelection((int) mCustomValue - 1);
        }

        return view;
    }

    /**
     * Unchecks all seven boxes and locks the spinners; every caller then checks exactly one box,
     * and only the custom path re-enables the spinners.
     */
    private void clearReminderView() {
        mOffBox.setChecked(false);
        mOnTimeBox.setChecked(false);
        mBefore30minsBox.setChecked(false);
        mBefore1hourBox.setChecked(false);
        mBefore12hoursBox.setChecked(false);
        mBefore1dayBox.setChecked(false);
        mCustomBox.setChecked(false);

        mUnitSpinner.setEnabled(false);
        mValueSpinner.setEnabled(false);
    }

    /**
     * Maps the offset to a preset box by exact equality; any value that matches none of them,
     * including the one-minute default from newInstance(), selects custom.
     */
    private void updateReminderView() {
        clearReminderView();

        if (mReminderOffset == Common.TODO_NO_REMINDER_OFFSET) {
            mOffBox.setChecked(true);
        } else if (mReminderOffset == Common.REMINDER_OFFSET_ON_TIME) {
            mOnTimeBox.setChecked(true);
        } else if (mReminderOffset == Common.REMINDER_OFFSET_BEFORE_30_MINS) {
            mBefore30minsBox.setChecked(true);
        } else if (mReminderOffset == Common.REMINDER_OFFSET_BEFORE_1_HOUR) {
            mBefore1hourBox.setChecked(true);
        } else if (mReminderOffset == Common.REMINDER_OFFSET_BEFORE_12_HOURS) {
            mBefore12hoursBox.setChecked(true);
        } else if (mReminderOffset == Common.REMINDER_OFFSET_BEFORE_1_DAY) {
            mBefore1dayBox.setChecked(true);
        } else {
            mCustomBox.setChecked(true);
            mUnitSpinner.setEnabled(true);
            mValueSpinner.setEnabled(true);
        }
    }

    /**
     * Upper bounds are 60 minutes, 24 hours, 31 days and 8 weeks. An index outside the four cases
     * leaves the list empty and mCustomUnit unchanged.
     */
    private void updateValueAdapter(int index) {
        mValueAdapter.clear();

        switch (index) {
            case INDEX_MINUTE:
                mCustomUnit = Common.MINUTE;
                for (int value = 1; value <= 60; value++) {
                    mValueAdapter.add(value);
                }
                break;
            case INDEX_HOUR:
                mCustomUnit = Common.HOUR;
                for (int value = 1; value <= 24; value++) {
                    mValueAdapter.add(value);
                }
                break;
            case INDEX_DAY:
                mCustomUnit = Common.DAY;
                for (int value = 1; value <= 31; value++) {
                    mValueAdapter.add(value);
                }
                break;
            case INDEX_WEEK:
                mCustomUnit = Common.WEEK;
                for (int value = 1; value <= 8; value++) {
                    mValueAdapter.add(value);
                }
                break;
        }

        mValueAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, removing the dismiss listener keeps the dialog's teardown
        // during a view rebuild, such as a rotation, from reaching the fragment's dismiss
        // handling.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host context to be an Activity. The reference feeds both adapters
        // and is replaced on every attach, so a retained instance follows the new activity.
        mActivity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mReminderOffset and the custom fields across configuration
        // changes.
        setRetainInstance(true);
    }

    /**
     * mCallbacks is a plain field, not part of the arguments, so the host must set it again
     * whenever the fragment is recreated rather than retained.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {
        void onReminderOffsetChanged(long reminderOffset);
    }
}
