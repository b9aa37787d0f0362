package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.utils.NetUtils;

/**
 * Chooses the to-do list filters: done state, priority, due date and, where the server's to-do
 * API is version 2 or newer, star. OK stores them in the "pref_sort" preferences, where the list
 * loader reads them, and then reports the done, priority and due-date values through Callbacks.
 */
public class TodoFilterOptionDialogFragment extends DialogFragment {
    public static final String TAG = "TodoFilterOptionDialogFragment";

    // Stored values; the first of each list means "no filter".
    private static final int[] DONE_VALUES = {Common.TODO_DONE_ALL, Common.TODO_DONE_UNCOMPLETED,
            Common.TODO_DONE_COMPLETED};
    private static final int[] PRIORITY_VALUES = {Common.TODO_PRIORITY_ALL, Common.TODO_PRIORITY_NONE,
            Common.TODO_PRIORITY_LOW, Common.TODO_PRIORITY_MEDIUM, Common.TODO_PRIORITY_HIGH};
    private static final int[] DUE_TIME_VALUES = {Common.TODO_DUE_TIME_ALL, Common.TODO_DUE_TIME_NO_DUE_DATE,
            Common.TODO_DUE_TIME_TODAY, Common.TODO_DUE_TIME_TOMORROW, Common.TODO_DUE_TIME_OVERDUE,
            Common.TODO_DUE_TIME_NEXT_7_DAYS, Common.TODO_DUE_TIME_NEXT_30_DAYS};
    private static final int[] STAR_VALUES = {Common.TODO_STAR_ALL, Common.TODO_STAR_MARK, Common.TODO_STAR_UNMARK};

    private Activity mActivity;
    private Callbacks mCallbacks;

    private Spinner mDoneSpinner;
    private Spinner mPrioritySpinner;
    private Spinner mDueTimeSpinner;
    private Spinner mStarSpinner;

    public interface Callbacks {
        void onFilterOptionChanged(int doneFilter, int priorityFilter, int dueTimeFilter);
    }

    public static TodoFilterOptionDialogFragment newInstance() {
        return new TodoFilterOptionDialogFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_todo_filter, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        mDoneSpinner = view.findViewById(R.id.done_filter);
        mPrioritySpinner = view.findViewById(R.id.priority_filter);
        mDueTimeSpinner = view.findViewById(R.id.due_time_filter);
        mStarSpinner = view.findViewById(R.id.star_filter);
        View starLayout = view.findViewById(R.id.star_filter_layout);
        ((TextView) view.findViewById(R.id.done_filter_label)).setText(R.string.status);
        ((TextView) view.findViewById(R.id.priority_filter_label)).setText(R.string.priority);
        ((TextView) view.findViewById(R.id.due_time_filter_label)).setText(R.string.due_by);
        Button okButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);

        toolbar.setTitle(R.string.menu_filter);
        toolbar.setNavigationOnClickListener(v -> {
            // The navigation icon closes the dialog the same way the back key does.
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        SharedPreferences sp = mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE);

        setupSpinner(mDoneSpinner, new int[] {R.string.any, R.string.uncompleted, R.string.completed},
                DONE_VALUES, sp.getInt(Common.TODO_DONE_FILTER, Common.TODO_DONE_ALL));
        setupSpinner(mPrioritySpinner, new int[] {R.string.any, R.string.str_priority_none,
                        R.string.str_priority_low, R.string.str_priority_medium, R.string.str_priority_high},
                PRIORITY_VALUES, sp.getInt(Common.TODO_PRIORITY_FILTER, Common.TODO_PRIORITY_ALL));
        setupSpinner(mDueTimeSpinner, new int[] {R.string.any, R.string.no_due_date, R.string.today,
                        R.string.tomorrow, R.string.overdue, R.string.next_7_days, R.string.next_30_days},
                DUE_TIME_VALUES, sp.getInt(Common.TODO_DUE_TIME_FILTER, Common.TODO_DUE_TIME_ALL));
        setupSpinner(mStarSpinner, new int[] {R.string.any, R.string.mark_star, R.string.unmark_star},
                STAR_VALUES, sp.getInt(Common.TODO_STAR_FILTER, Common.TODO_STAR_ALL));
        // The star filter applies only where the server keeps stars.
        starLayout.setVisibility(NetUtils.supportApi(mActivity, "SYNO.NoteStation.Todo", 2)
                ? View.VISIBLE : View.GONE);

        okButton.setOnClickListener(v -> {
            int doneFilter = DONE_VALUES[mDoneSpinner.getSelectedItemPosition()];
            int priorityFilter = PRIORITY_VALUES[mPrioritySpinner.getSelectedItemPosition()];
            int dueTimeFilter = DUE_TIME_VALUES[mDueTimeSpinner.getSelectedItemPosition()];
            int starFilter = STAR_VALUES[mStarSpinner.getSelectedItemPosition()];

            mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE).edit()
                    .putInt(Common.TODO_DONE_FILTER, doneFilter)
                    .putInt(Common.TODO_PRIORITY_FILTER, priorityFilter)
                    .putInt(Common.TODO_DUE_TIME_FILTER, dueTimeFilter)
                    .putInt(Common.TODO_STAR_FILTER, starFilter)
                    .apply();

            if (mCallbacks != null) {
                mCallbacks.onFilterOptionChanged(doneFilter, priorityFilter, dueTimeFilter);
            }
            dismiss();
        });
        cancelButton.setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Fills the spinner with the labels and selects the entry of the stored value; a stored value
     * not in the list selects the first entry, "no filter".
     */
    private void setupSpinner(Spinner spinner, int[] labelResIds, int[] values, int storedValue) {
        String[] labels = new String[labelResIds.length];
        for (int i = 0; i < labelResIds.length; i++) {
            labels[i] = getString(labelResIds[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == storedValue) {
                selected = i;
                break;
            }
        }
        spinner.setSelection(selected);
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
