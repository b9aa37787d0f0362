/*
 * Collects the criteria for a smart notebook (title, keyword, note title, date kind, from/to
 * range, tags with an AND switch, and notebooks) and hands them to a Callbacks listener.
 * newInstance packs the starting values into arguments, onCreate copies them into fields, and
 * onCreateView fills the form from those fields. Each TwoRowItem edit button opens a child dialog
 * whose callback rewrites the matching field and label. The OK button checks the title and the
 * criteria before reporting. While the dialog is resumed, loader 301 queries the titles of the
 * selected notebook ids so the notebook row shows names rather than ids.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zalvono.dsnote.R;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.loaders.DummyLoader;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.DateUtils;
import com.zalvono.dsnote.utils.EdgeToEdgeHelper;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.views.TwoRowItem;
import com.zalvono.sylibx.applog.core.SyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SmartNotebookDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        EdgeToEdgeHelper.ImeInsetsAware {
    public static final String TAG = SmartNotebookDialogFragment.class.getSimpleName();
    /**
     * Only OPERATION_EDIT changes the texts; any other value gets the create title on the toolbar
     * and in the empty-title error.
     */
    public static final int OPERATION_CREATE = 1;
    public static final int OPERATION_EDIT = 2;

    public static final String ARG_OPERATION = "operation";
    public static final String ARG_SMART_NOTEBOOK_TITLE = "smartNotebookTitle";
    public static final String ARG_KEYWORD = "keyword";
    public static final String ARG_NOTE_TITLE = "noteTitle";
    public static final String ARG_TIME = "time";
    public static final String ARG_FROM = "from";
    public static final String ARG_TO = "to";
    /**
     * The tag and notebook-id lists are stored under the literal keys "tags" and "notebookId", in
     * both newInstance and onCreate, so the two places must change together.
     */
    public static final String ARG_TAG_AND_OPERATOR = "tagAndOperator";

    private Activity mActivity;
    private Callbacks mCallbacks;
    private int mOperation;
    private String mSmartNotebookTitle;
    private String mKeyword;
    private String mNoteTitle;
    private EditText mSmartNotebookEdit;
    private EditText mKeywordEdit;
    private EditText mNoteTitleEdit;
    /**
     * Null until a date kind is chosen, either through the arguments or through
     * DateDialogFragment; it is passed to the callback as is.
     */
    private DateDialogFragment.Time mTime;
    /**
     * A null mFrom or mTo means the bound is open, and the row shows "any".
     */
    private GregorianCalendar mFrom;
    private GregorianCalendar mTo;
    /**
     * Both lists may be null when the caller passed null; the handlers below test for that before
     * use.
     */
    private ArrayList<String> mTags;
    private ArrayList<String> mNotebookIds;
    private TwoRowItem mDateItem;
    private TwoRowItem mFromItem;
    private TwoRowItem mToItem;
    private TwoRowItem mTagItem;
    private TwoRowItem mNotebookItem;
    private boolean mTagAndOperator;

    /**
     * Each value goes into the arguments bundle so that onCreate can read it back after the
     * fragment is recreated; the keys here and in onCreate must match.
     */
    public static SmartNotebookDialogFragment newInstance(int operation, String title, String keyword, String noteTitle,
                                                          DateDialogFragment.Time time,
                                                          GregorianCalendar from, GregorianCalendar to,
                                                          ArrayList<String> tags, ArrayList<String> notebookIds,
                                                          boolean tagAndOperator) {
        SmartNotebookDialogFragment f = new SmartNotebookDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_OPERATION, operation);
        args.putString(ARG_SMART_NOTEBOOK_TITLE, title);
        args.putString(ARG_KEYWORD, keyword);
        args.putString(ARG_NOTE_TITLE, noteTitle);
        args.putSerializable(ARG_TIME, time);
        args.putSerializable(ARG_FROM, from);
        args.putSerializable(ARG_TO, to);
        args.putStringArrayList("tags", tags);
        args.putStringArrayList("notebookId", notebookIds);
        args.putBoolean(ARG_TAG_AND_OPERATOR, tagAndOperator);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        Bundle args = getArguments();
        // A missing operation falls back to OPERATION_CREATE.
        mOperation = args.getInt(ARG_OPERATION, OPERATION_CREATE);
        mSmartNotebookTitle = args.getString(ARG_SMART_NOTEBOOK_TITLE);
        mKeyword = args.getString(ARG_KEYWORD);
        mNoteTitle = args.getString(ARG_NOTE_TITLE);
        mTime = (DateDialogFragment.Time) args.getSerializable(ARG_TIME);
        mFrom = (GregorianCalendar) args.getSerializable(ARG_FROM);
        mTo = (GregorianCalendar) args.getSerializable(ARG_TO);
        mTags = args.getStringArrayList("tags");
        mNotebookIds = args.getStringArrayList("notebookId");
        mTagAndOperator = args.getBoolean(ARG_TAG_AND_OPERATOR);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialog_smart_notebook, container, false);
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        mSmartNotebookEdit = (EditText) v.findViewById(R.id.smart_title);
        mKeywordEdit = (EditText) v.findViewById(R.id.keyword);
        mNoteTitleEdit = (EditText) v.findViewById(R.id.note_title);
        mDateItem = (TwoRowItem) v.findViewById(R.id.date);
        mFromItem = (TwoRowItem) v.findViewById(R.id.from);
        mToItem = (TwoRowItem) v.findViewById(R.id.to);
        mTagItem = (TwoRowItem) v.findViewById(R.id.tag);
        mNotebookItem = (TwoRowItem) v.findViewById(R.id.notebook);
        Button btnOK = (Button) v.findViewById(R.id.ok);
        Button btnCancel = (Button) v.findViewById(R.id.cancel);
        SwitchCompat tagAndOperatorSwitch = v.findViewById(R.id.tag_and_operator);

        // Sends a full back key press (down, then up) to the root view, so the toolbar's
        // navigation icon behaves like the system back key.
        toolbar.setNavigationOnClickListener(v1 -> {
            final View view = v1.getRootView();
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        toolbar.setTitle(mOperation == OPERATION_EDIT ?
                R.string.edit_smart_notebook : R.string.create_smart_notebook);

        mSmartNotebookEdit.setText(mSmartNotebookTitle);
        mNoteTitleEdit.setText(mNoteTitle);
        mKeywordEdit.setText(mKeyword);

        // With no date kind, the date row keeps whatever info the layout gives it.
        if (mTime != null) {
            switch (mTime) {
                case CTIME:
                    mDateItem.setInfo(getString(R.string.ctime));
                    break;
                case MTIME:
                    mDateItem.setInfo(getString(R.string.mtime));
                    break;
            }
        }

        // Enabling the row matters beyond looks: the OK handler treats mFromItem.isEnabled() as
        // the flag that a from date is set.
        if (mFrom != null) {
            mFromItem.setEnabled(true);
            mFromItem.setInfo(DateUtils.getDateString(mActivity, mFrom.getTime()));
        } else {
            mFromItem.setInfo(R.string.any);
        }

        if (mTo != null) {
            mToItem.setEnabled(true);
            mToItem.setInfo(DateUtils.getDateString(mActivity, mTo.getTime()));
        } else {
            mToItem.setInfo(R.string.any);
        }

        // The chosen kind replaces mTime and is shown on the row; other dialogs are not notified.
        mDateItem.setOnEditButtonClickListener(v1 -> {
            DateDialogFragment f = DateDialogFragment.newInstance();
            f.setCallbacks(time -> {
                mTime = time;
                switch (time) {
                    case CTIME:
                        mDateItem.setInfo(getString(R.string.ctime));
                        break;
                    case MTIME:
                        mDateItem.setInfo(getString(R.string.mtime));
                        break;
                }
            });
            f.show(requireFragmentManager(), DateDialogFragment.TAG);
        });

        // The picker starts on the current from day when there is one, otherwise on its own
        // default.
        mFromItem.setOnEditButtonClickListener(v1 -> {
            DatePickerDialogFragment f;
            if (mFrom == null) {
                f = DatePickerDialogFragment.newInstance();
            } else {
                f = DatePickerDialogFragment.newInstance(mFrom.get(Calendar.YEAR), mFrom.get(Calendar
                        .MONTH), mFrom.get(Calendar.DAY_OF_MONTH));
            }
            f.setCallbacks(value -> {
                // The new from day is checked against the current to day; a rejected day shows an
                // error and leaves mFrom and its label unchanged.
                if (!isValidEndDay(value, mTo)) {
                    new ErrMsg(mActivity)
                            .setTitle(R.string.date)
                            .setMessage(R.string.error_date_invalid_from_to)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                } else {
                    mFrom = value;
                    mFromItem.setInfo(DateUtils.getDateString(mActivity, mFrom.getTime()));
                }
            });
            f.show(requireFragmentManager(), DatePickerDialogFragment.TAG);
        });

        mToItem.setOnEditButtonClickListener(v1 -> {
            DatePickerDialogFragment f;
            if (mTo == null) {
                f = DatePickerDialogFragment.newInstance();
            } else {
                f = DatePickerDialogFragment.newInstance(mTo.get(Calendar.YEAR), mTo.get(Calendar
                        .MONTH), mTo.get(Calendar.DAY_OF_MONTH));
            }
            f.setCallbacks(value -> {
                // The same check with the sides swapped: the new to day must not come before
                // mFrom.
                if (!isValidEndDay(mFrom, value)) {
                    new ErrMsg(mActivity)
                            .setTitle(R.string.date)
                            .setMessage(R.string.error_date_invalid_from_to)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                } else {
                    mTo = value;
                    mToItem.setInfo(DateUtils.getDateString(mActivity, mTo.getTime()));
                }
            });
            f.show(requireFragmentManager(), DatePickerDialogFragment.TAG);
        });

        mTagItem.setOnEditButtonClickListener(v1 -> {
            // Makes sure a non-null list reaches TagSelectDialogFragment, even when no tags were
            // given.
            if (mTags == null) {
                mTags = new ArrayList<>();
            }
            TagSelectDialogFragment f = TagSelectDialogFragment.newInstance(mTags);
            f.setCallbacks(new TagSelectDialogFragment.Callbacks() {
                @Override
                public void onTagsSelected(List<String> tags) {
                    // A null result keeps the previous tags, and the label is rebuilt from
                    // whatever mTags now holds.
                    if (tags != null) {
                        mTags = new ArrayList<>(tags);
                    }
                    if (!CollectionUtils.isNullOrEmpty(mTags)) {
                        mTagItem.setInfo(TextUtils.join(", ", mTags));
                    } else {
                        mTagItem.setInfo(R.string.any);
                    }
                }

                @Override
                public void onReset() {
                    // Clears the list in place, so the same list object is later handed to the
                    // callback, now empty.
                    if (mTags != null) {
                        mTags.clear();
                    }
                    mTagItem.setInfo(R.string.any);
                }
            });
            f.show(requireFragmentManager(), TagSelectDialogFragment.TAG);
        });

        // Initial tag label: the tags joined by ", ", or "any" when there are none.
        if (!CollectionUtils.isNullOrEmpty(mTags)) {
            mTagItem.setInfo(TextUtils.join(", ", mTags));
        } else {
            mTagItem.setInfo(R.string.any);
        }

        // When the server does not support the AND operator, the switch is hidden, but
        // mTagAndOperator keeps its argument value and is still passed to the callback.
        if (NetUtils.isSupportTagAndOperator(mActivity)) {
            tagAndOperatorSwitch.setChecked(mTagAndOperator);
            tagAndOperatorSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mTagAndOperator = isChecked);
        } else {
            tagAndOperatorSwitch.setVisibility(View.GONE);
        }

        mNotebookItem.setOnEditButtonClickListener(v1 -> {
            NotebookListDialogFragment f = NotebookListDialogFragment.newInstance(mNotebookIds);
            f.setCallbacks(new NotebookListDialogFragment.Callbacks() {
                @Override
                public void onNotebooksSelected(List<Pair<String, String>> notebooks) {
                    // Each selection builds a new id list from the first value of each pair and a
                    // label from the second. An empty selection leaves an empty list and the label
                    // "any".
                    mNotebookIds = new ArrayList<>();
                    List<String> notebookNames = new ArrayList<>();
                    for (Pair<String, String> notebook : notebooks) {
                        mNotebookIds.add(notebook.first);
                        notebookNames.add(notebook.second);
                    }
                    if (!notebookNames.isEmpty()) {
                        mNotebookItem.setInfo(TextUtils.join(", ", notebookNames));
                    } else {
                        mNotebookItem.setInfo(R.string.any);
                    }
                }

                @Override
                public void onReset() {
                    if (mNotebookIds != null) {
                        mNotebookIds.clear();
                    }
                    mNotebookItem.setInfo(R.string.any);
                }

                @Override
                public void onCancel() {
                }
            });
            f.show(requireFragmentManager(), NotebookListDialogFragment.TAG);
        });

        // The title is required; if it is empty, an error is shown and the dialog stays open.
        btnOK.setOnClickListener(v1 -> {
            String smartNotebookTitle = mSmartNotebookEdit.getText().toString();
            if (TextUtils.isEmpty(smartNotebookTitle)) {
                new ErrMsg(mActivity)
                        .setTitle(mOperation == OPERATION_EDIT ?
                                R.string.edit_smart_notebook : R.string.create_smart_notebook)
                        .setMessage(R.string.error_empty_smart_notebook_title)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
            } else {
                // Without a listener, the criteria are not reported, but the dialog is still
                // dismissed.
                if (mCallbacks != null) {
                    String keyword = mKeywordEdit.getText().toString();
                    String noteTitle = mNoteTitleEdit.getText().toString();
                    boolean isFromSet = mFromItem.isEnabled();
                    boolean isToSet = mToItem.isEnabled();

                    // At least one filter is needed. With an empty keyword, an empty note title,
                    // no set dates, and no tags or notebooks, the error is shown and return keeps
                    // the dialog open. The date kind and the AND switch alone do not count.
                    if (TextUtils.isEmpty(keyword) && TextUtils.isEmpty(noteTitle) &&
                            (!isFromSet || mFrom == null) && (!isToSet || mTo == null) &&
                            CollectionUtils.isNullOrEmpty(mTags) && CollectionUtils.isNullOrEmpty(mNotebookIds)) {
                        new ErrMsg(mActivity)
                                .setTitle(R.string.save_to_smart_notebook)
                                .setMessage(R.string.error_search_least_one)
                                .setPositiveButton(R.string.str_ok, null)
                                .show();
                        return;
                    }

                    // A date is passed on only when its row is enabled; otherwise the callback
                    // gets null even if a value is held.
                    GregorianCalendar from = isFromSet ? mFrom : null;
                    GregorianCalendar to = isToSet ? mTo : null;
                    mCallbacks.onFilterChanged(smartNotebookTitle, keyword, noteTitle,
                            mTime, from, to, mTags, mNotebookIds, mTagAndOperator);
                }
                dismiss();
            }
        });
        btnCancel.setOnClickListener(v1 -> dismiss());

        return v;
    }

    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must be an Activity, or this cast throws; mActivity is used for error
        // dialogs, date formatting and the loader.
        mActivity = (Activity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader is created on every resume and destroyed on every pause, so the notebook
        // label is queried again from the current mNotebookIds each time the dialog returns.
        LoaderManager.getInstance(this).initLoader(301, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(301);
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, with its fields and callbacks, across configuration changes;
        // onDestroyView depends on this flag.
        setRetainInstance(true);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Compares calendar days only, field by field, and ignores the time of day. If either side is
     * null, the result is true. For example, with begin at year Y, month 5, day 10 and end at year
     * Y, month 5, day 9, the year and month clauses pass but the day clause fails, so the result
     * is false. The same day on both sides gives true.
     */
    private boolean isValidEndDay(Calendar begin, Calendar end) {
        if (begin != null && end != null) {
            int bYear = begin.get(Calendar.YEAR);
            int bMonth = begin.get(Calendar.MONTH);
            int bDay = begin.get(Calendar.DAY_OF_MONTH);

            int eYear = end.get(Calendar.YEAR);
            int eMonth = end.get(Calendar.MONTH);
            int eDay = end.get(Calendar.DAY_OF_MONTH);

            return eYear >= bYear &&
                    (eYear != bYear || eMonth >= bMonth) &&
                    (eYear != bYear || eMonth != bMonth || eDay >= bDay);
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 301:
                // The id list is passed through CollectionUtils.limit with 999, and each remaining
                // id adds one placeholder and one argument. Two ids give "object_id = ? or
                // object_id = ? " with two selection arguments.
                if (!CollectionUtils.isNullOrEmpty(mNotebookIds)) {
                    final StringBuilder selectionBuilder = new StringBuilder();
                    final List<String> targetList = CollectionUtils.limit(mNotebookIds, 999);
                    String[] selectionArgs = new String[targetList.size()];
                    for (int i = 0; i < targetList.size(); i++) {
                        if (i != 0) {
                            selectionBuilder.append(" or ");
                        }
                        selectionBuilder.append("object_id = ? ");
                        selectionArgs[i] = targetList.get(i);
                    }

                    String selection = selectionBuilder.toString();
                    Log.i(TAG, "selection: " + selection);
                    // Only the title and preset columns are read, and the rows are sorted by title
                    // without regard to case.
                    return new CursorLoader(mActivity,
                            NoteProvider.CONTENT_URI_NOTEBOOKS,
                            new String[]{"title", "preset"},
                            selection,
                            selectionArgs,
                            "title collate nocase asc");
                }
                break;
            default:
                SyLog.w("SmartNotebookDialogFragment invalid loader id " + id);
                break;
        }
        // An empty id list or an unknown loader id gets a DummyLoader with null data, which
        // onLoadFinished turns into "any".
        return new DummyLoader<>(mActivity, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor shows "any"; otherwise the titles are joined by ", " in the
        // query's sort order.
        if (data != null && data.getCount() > 0) {
            final List<String> notebookList = new ArrayList<>();
            while (data.moveToNext()) {
                String title = data.getString(data.getColumnIndex("title"));
                int preset = data.getInt(data.getColumnIndex("preset"));
                // A notebook with an empty title and preset set to 1 is shown under the default
                // notebook string.
                if (TextUtils.isEmpty(title) && preset == 1) {
                    title = getResources().getString(R.string.default_notebook);
                }
                notebookList.add(title);
            }
            mNotebookItem.setInfo(TextUtils.join(", ", notebookList));
        } else {
            mNotebookItem.setInfo(R.string.any);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The tag and notebook-id lists passed here are the fragment's own fields, not copies. The
     * from and to values are null when their rows are not enabled.
     */
    public interface Callbacks {
        void onFilterChanged(String smartNotebookTitle, String keyword,
                             String noteTitle, DateDialogFragment.Time time,
                             GregorianCalendar from, GregorianCalendar to,
                             ArrayList<String> tags,
                             ArrayList<String> notebookIds,
                             boolean tagAndOperator);
    }
}
