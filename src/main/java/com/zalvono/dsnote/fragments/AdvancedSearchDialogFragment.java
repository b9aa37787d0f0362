/*
 * A dialog that gathers advanced note-search criteria and hands them to a registered Callbacks:
 * query text, a time kind, optional from/to day bounds, tags with an optional AND switch, and
 * notebooks. Fields are first loaded from the arguments and then replaced by saved state, and
 * onSaveInstanceState writes them back under the same keys. Each row opens a sub-dialog whose
 * callback updates the matching field and that row's info text. Search checks that at least one
 * criterion is set, reports the criteria and dismisses. While the dialog is resumed, loader 301
 * queries the notebook provider so the row can show the titles of the selected notebook ids.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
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

public class AdvancedSearchDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, EdgeToEdgeHelper.ImeInsetsAware
{
    public static final String TAG = "AdvancedSearchDialogFragment";

    /**
     * Bundle keys shared by the arguments and the saved state; the tag and notebook lists use the
     * literal keys "tags" and "notebookId" in all three places, so those strings must stay in
     * sync.
     */
    public static final String ARG_QUERY = "query";
    public static final String ARG_TIME = "time";
    public static final String ARG_FROM = "from";
    public static final String ARG_TO = "to";
    public static final String ARG_TAG_AND_OPERATOR = "tagAndOperator";

    /**
     * Set only through setCallbacks and not written to the saved state; while it is null, Search
     * just dismisses and Reset only clears the form.
     */
    private Callbacks mCallbacks;
    private String mQuery;
    /**
     * Null means no time kind was chosen; the date row then keeps the text from its layout.
     */
    private DateDialogFragment.Time mTime;
    /**
     * Null means no lower bound; bounds are compared by calendar day only, in isValidEndDay.
     */
    private GregorianCalendar mFrom;
    private GregorianCalendar mTo;
    private boolean mTagAndOperator = false;

    /**
     * Captured in onAttach and used as the context for error dialogs and loaders.
     */
    private Activity mActivity;
    private EditText mSearchEdit;
    private TwoRowItem mDateItem;
    private TwoRowItem mFromItem;
    private TwoRowItem mToItem;
    private TwoRowItem mTagItem;
    private SwitchCompat mTagAndSwitch;
    private TwoRowItem mNotebookItem;
    /**
     * Null or empty means no notebook filter; either can come from arguments or saved state that
     * lack the key.
     */
    private ArrayList<String> mNotebookIds;
    private ArrayList<String> mTags;

    public static AdvancedSearchDialogFragment newInstance(String query,
            DateDialogFragment.Time time, GregorianCalendar from, GregorianCalendar to,
            ArrayList<String> tags, ArrayList<String> notebookIds, boolean tagAndOperator)
    {
        AdvancedSearchDialogFragment fragment = new AdvancedSearchDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_QUERY, query);
        args.putSerializable(ARG_TIME, time);
        args.putSerializable(ARG_FROM, from);
        args.putSerializable(ARG_TO, to);
        // These keys must match the ones read in onCreate and written in onSaveInstanceState.
        args.putStringArrayList("tags", tags);
        args.putStringArrayList("notebookId", notebookIds);
        args.putBoolean(ARG_TAG_AND_OPERATOR, tagAndOperator);
        fragment.setArguments(args);
        return fragment;
    }

    public AdvancedSearchDialogFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // Arguments are applied first so that saved state, checked next, overrides them after
        // recreation.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mQuery = bundle.getString(ARG_QUERY);
            mTime = (DateDialogFragment.Time) bundle.getSerializable(ARG_TIME);
            mFrom = (GregorianCalendar) bundle.getSerializable(ARG_FROM);
            mTo = (GregorianCalendar) bundle.getSerializable(ARG_TO);
            mTags = bundle.getStringArrayList("tags");
            mNotebookIds = bundle.getStringArrayList("notebookId");
            mTagAndOperator = bundle.getBoolean(ARG_TAG_AND_OPERATOR);
        }

        // Every field is replaced here, so a key missing from the saved state resets that field to
        // null or false.
        if (savedInstanceState != null)
        {
            mQuery = savedInstanceState.getString(ARG_QUERY);
            mTime = (DateDialogFragment.Time) savedInstanceState.getSerializable(ARG_TIME);
            mFrom = (GregorianCalendar) savedInstanceState.getSerializable(ARG_FROM);
            mTo = (GregorianCalendar) savedInstanceState.getSerializable(ARG_TO);
            mTags = savedInstanceState.getStringArrayList("tags");
            mNotebookIds = savedInstanceState.getStringArrayList("notebookId");
            mTagAndOperator = savedInstanceState.getBoolean(ARG_TAG_AND_OPERATOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_dialog_advanced_search, container, false);
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        mSearchEdit = root.findViewById(R.id.query);
        mDateItem = root.findViewById(R.id.date);
        mFromItem = root.findViewById(R.id.from);
        mToItem = root.findViewById(R.id.to);
        mTagItem = root.findViewById(R.id.tag);
        mNotebookItem = root.findViewById(R.id.notebook);
        Button searchButton = root.findViewById(R.id.content_search);
        Button resetButton = root.findViewById(R.id.reset);
        Button cancelButton = root.findViewById(R.id.cancel);
        mTagAndSwitch = root.findViewById(R.id.tag_and_operator);

        // The navigation icon sends a back-key down/up pair through the root view, so closing goes
        // through the dialog's normal back handling.
        toolbar.setNavigationOnClickListener(v -> {
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        mSearchEdit.setText(mQuery);

        // Only CTIME and MTIME change the row text; any other value leaves the layout default.
        if (mTime != null)
        {
            switch (mTime)
            {
                case CTIME:
                    mDateItem.setInfo(getString(R.string.ctime));
                    break;
                case MTIME:
                    mDateItem.setInfo(getString(R.string.mtime));
                    break;
            }
        }

        // Enabling the row matters at search time, because Search sends a bound only if its row is
        // enabled, not just when the date is non-null.
        if (mFrom != null)
        {
            mFromItem.setEnabled(true);
            mFromItem.setInfo(DateUtils.getDateString(requireContext(), mFrom.getTime()));
        }
        else
        {
            mFromItem.setInfo(R.string.any);
        }

        if (mTo != null)
        {
            mToItem.setEnabled(true);
            mToItem.setInfo(DateUtils.getDateString(requireContext(), mTo.getTime()));
        }
        else
        {
            mToItem.setInfo(R.string.any);
        }

        mDateItem.setOnEditButtonClickListener(v -> {
            DateDialogFragment fragment = DateDialogFragment.newInstance();
            fragment.setCallbacks(time4Callback -> {
                mTime = time4Callback;
                switch (time4Callback)
                {
                    case CTIME:
                        mDateItem.setInfo(getString(R.string.ctime));
                        break;
                    case MTIME:
                        mDateItem.setInfo(getString(R.string.mtime));
                        break;
                }
            });
            fragment.show(requireFragmentManager(), DateDialogFragment.TAG);
        });

        // The picker opens on the current start day if there is one; the month comes from
        // Calendar.MONTH, so it is zero-based.
        mFromItem.setOnEditButtonClickListener(v -> {
            DatePickerDialogFragment fragment;

            if (mFrom == null)
            {
                fragment = DatePickerDialogFragment.newInstance();
            }
            else
            {
                fragment = DatePickerDialogFragment.newInstance(
                        mFrom.get(Calendar.YEAR), mFrom.get(Calendar.MONTH),
                        mFrom.get(Calendar.DAY_OF_MONTH));
            }
            fragment.setCallbacks(from -> {
                // A new start day is accepted only if the current end day is not before it. For
                // example, picking day 10 of a month while the end is day 5 of that month is
                // rejected, and mFrom keeps its old value.
                if (isValidEndDay(from, mTo))
                {
                    mFrom = from;
                    mFromItem.setInfo(DateUtils.getDateString(requireContext(), mFrom.getTime()));
                }
                else
                {
                    new ErrMsg(mActivity)
                            .setTitle(R.string.date)
                            .setMessage(R.string.error_date_invalid_from_to)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                }
            });
            fragment.show(requireFragmentManager(), DatePickerDialogFragment.TAG);
        });

        mToItem.setOnEditButtonClickListener(v -> {
            DatePickerDialogFragment fragment;

            if (mTo == null)
            {
                fragment = DatePickerDialogFragment.newInstance();
            }
            else
            {
                fragment = DatePickerDialogFragment.newInstance(
                        mTo.get(Calendar.YEAR), mTo.get(Calendar.MONTH),
                        mTo.get(Calendar.DAY_OF_MONTH));
            }

            fragment.setCallbacks(to -> {
                // This is the mirror check: the picked day is the end and the current mFrom is the
                // start, and a null start always passes.
                if (isValidEndDay(mFrom, to))
                {
                    mTo = to;
                    mToItem.setInfo(DateUtils.getDateString(requireContext(), mTo.getTime()));
                }
                else
                {
                    new ErrMsg(mActivity)
                            .setTitle(R.string.date)
                            .setMessage(R.string.error_date_invalid_from_to)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                }
            });
            fragment.show(requireFragmentManager(), DatePickerDialogFragment.TAG);
        });

        mTagItem.setOnEditButtonClickListener(v -> {
            // Created lazily so the tag dialog always gets a non-null list to start from.
            if (mTags == null)
            {
                mTags = new ArrayList<>();
            }
            TagSelectDialogFragment fragment = TagSelectDialogFragment.newInstance(mTags);
            fragment.setCallbacks(new TagSelectDialogFragment.Callbacks()
            {
                @Override
                public void onTagsSelected(List<String> tags)
                {
                    // A null result keeps the previous selection; a non-null one is copied into a
                    // new list.
                    if (tags != null)
                    {
                        mTags = new ArrayList<>(tags);
                    }
                    if (!CollectionUtils.isNullOrEmpty(mTags))
                    {
                        mTagItem.setInfo(TextUtils.join(", ", mTags));
                    }
                    else
                    {
                        mTagItem.setInfo(R.string.any);
                    }
                }

                @Override
                public void onReset()
                {
                    // Clears the list in place rather than replacing it, so any holder of the same
                    // list object sees it empty.
                    if (mTags != null)
                    {
                        mTags.clear();
                    }
                    mTagItem.setInfo(R.string.any);
                }
            });
            fragment.show(requireFragmentManager(), TagSelectDialogFragment.TAG);
        });
        // Sets the initial row text when the view is built; the callback above updates it later.
        if (!CollectionUtils.isNullOrEmpty(mTags))
        {
            mTagItem.setInfo(TextUtils.join(", ", mTags));
        }
        else
        {
            mTagItem.setInfo(R.string.any);
        }

        // The AND switch appears only when NetUtils reports support. Otherwise it is hidden, and
        // mTagAndOperator keeps its loaded value, which Search still sends.
        if (NetUtils.isSupportTagAndOperator(mActivity))
        {
            mTagAndSwitch.setChecked(mTagAndOperator);
            mTagAndSwitch.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> mTagAndOperator = isChecked);
        }
        else
        {
            mTagAndSwitch.setVisibility(View.GONE);
        }

        mNotebookItem.setOnEditButtonClickListener(v -> {
            NotebookListDialogFragment fragment = NotebookListDialogFragment.newInstance(
                    mNotebookIds);
            fragment.setCallbacks(new NotebookListDialogFragment.Callbacks()
            {
                @Override
                public void onCancel()
                {

                }

                @Override
                public void onNotebooksSelected(List<Pair<String, String>> notebooks)
                {
                    // The selection is rebuilt from scratch: each pair's first value is stored as
                    // an id and its second is shown as a title, in the order given. An empty list
                    // shows "any".
                    mNotebookIds = new ArrayList<>();
                    List<String> titles = new ArrayList<>();
                    for (Pair<String, String> pair : notebooks)
                    {
                        mNotebookIds.add(pair.first);
                        titles.add(pair.second);
                    }

                    if (!titles.isEmpty())
                    {
                        mNotebookItem.setInfo(TextUtils.join(", ", titles));
                    }
                    else
                    {
                        mNotebookItem.setInfo(R.string.any);
                    }
                }

                @Override
                public void onReset()
                {
                    if (mNotebookIds != null)
                    {
                        mNotebookIds.clear();
                    }
                    mNotebookItem.setInfo(R.string.any);
                }
            });
            fragment.show(requireFragmentManager(), NotebookListDialogFragment.TAG);
        });

        searchButton.setOnClickListener(v -> {
            if (mCallbacks != null)
            {
                String query = mSearchEdit.getText().toString();
                boolean fromEnabled = mFromItem.isEnabled();
                boolean toEnabled = mToItem.isEnabled();
                // Search is refused only when every criterion is empty: the query is blank,
                // neither date bound is both enabled and set, and there are no tags and no
                // notebooks. A chosen time kind alone does not count, and the early return keeps
                // the dialog open.
                if (TextUtils.isEmpty(query)
                        && (!fromEnabled || mFrom == null)
                        && (!toEnabled || mTo == null)
                        && CollectionUtils.isNullOrEmpty(mTags)
                        && CollectionUtils.isNullOrEmpty(mNotebookIds))
                {
                    new ErrMsg(mActivity)
                            .setTitle(R.string.advanced_search)
                            .setMessage(R.string.error_search_least_one)
                            .setPositiveButton(R.string.str_ok, null)
                            .show();
                    return;
                }
                // A disabled row sends a null bound even if a date is stored in the field.
                GregorianCalendar from = fromEnabled ? mFrom : null;
                GregorianCalendar to = toEnabled ? mTo : null;
                // The live tag and notebook lists are passed, not copies.
                mCallbacks.onFilterChanged(query, mTime, from, to, mTags, mNotebookIds,
                        mTagAndOperator);
            }
            // Runs even when no callbacks are set, so Search then just closes the dialog.
            dismiss();
        });

        resetButton.setOnClickListener(v -> {
            // Reset clears the form but keeps the dialog open. It leaves mTime and mQuery as they
            // are, and it disables both date rows, so later searches ignore the dates until a row
            // is enabled again.
            mSearchEdit.setText("");
            mFrom = null;
            mFromItem.setEnabled(false);
            mFromItem.setInfo(R.string.any);
            mTo = null;
            mToItem.setEnabled(false);
            mToItem.setInfo(R.string.any);
            if (mTags != null)
            {
                mTags.clear();
            }
            mTagItem.setInfo(R.string.any);
            // Unchecking fires the change listener only where one was attached, that is, only when
            // the switch is supported.
            mTagAndSwitch.setChecked(false);
            if (mNotebookIds != null)
            {
                mNotebookIds.clear();
            }
            mNotebookItem.setInfo(R.string.any);
            if (mCallbacks != null)
            {
                mCallbacks.onReset();
            }
        });

        // Cancel closes the dialog without calling any callback.
        cancelButton.setOnClickListener(v -> dismiss());

        return root;
    }

    @Override
    public void onDestroyView()
    {
        // For a retained instance, the dismiss listener is cleared before the view is torn down,
        // so destroying the dialog during recreation does not run the fragment's dismiss handling.
        if ((getDialog() != null) && getRetainInstance())
        {
            getDialog().setOnDismissListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Assumes the host context is an Activity; any other context throws ClassCastException
        // here.
        mActivity = (Activity) context;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with destroyLoader in onPause, so each resume starts a fresh query using the
        // notebook ids held at that moment.
        LoaderManager.getInstance(this).initLoader(301, null, this);
    }

    @Override
    public void onPause()
    {
        // destroy Loader
        LoaderManager.getInstance(this).destroyLoader(301);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is kept across configuration changes, which also keeps mCallbacks,
        // since it is never saved.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // mQuery holds the value from the arguments or saved state, not the text currently in the
        // search box.
        outState.putString(ARG_QUERY, mQuery);
        outState.putSerializable(ARG_TIME, mTime);
        outState.putSerializable(ARG_FROM, mFrom);
        outState.putSerializable(ARG_TO, mTo);
        outState.putStringArrayList("tags", mTags);
        outState.putStringArrayList("notebookId", mNotebookIds);
        outState.putBoolean(ARG_TAG_AND_OPERATOR, mTagAndOperator);

        super.onSaveInstanceState(outState);
    }

    public void setCallbacks(Callbacks callbacks)
    {
        mCallbacks = callbacks;
    }

    // The end day must not lie before the start day; a missing bound is always valid.
    private boolean isValidEndDay(Calendar st, Calendar end)
    {
        // Only the year, month and day fields are compared, so the time of day is ignored. Two
        // calendars on the same day at different hours are valid, while an end on day 19 with a
        // start on day 20 of the same month and year returns false.
        if (st != null && end != null)
        {
            int stYear = st.get(Calendar.YEAR);
            int stMonth = st.get(Calendar.MONTH);
            int stDay = st.get(Calendar.DAY_OF_MONTH);
            int endYear = end.get(Calendar.YEAR);
            int endMonth = end.get(Calendar.MONTH);
            int endDay = end.get(Calendar.DAY_OF_MONTH);
            if ((endYear < stYear) ||
                    (endYear == stYear && endMonth < stMonth) ||
                    (endYear == stYear && endMonth == stMonth && endDay < stDay))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader loader;
        switch (id)
        {
            case 301:
                // With ids [a, b] the selection becomes "object_id = ? or object_id = ? " with
                // argsArray {a, b}. The ids are bound as arguments and never concatenated into the
                // SQL, and the list is first passed through CollectionUtils.limit with 999.
                if (!CollectionUtils.isNullOrEmpty(mNotebookIds))
                {
                    StringBuilder selection = new StringBuilder();
                    List<String> list = CollectionUtils.limit(mNotebookIds, 999);
                    String[] argsArray = new String[list.size()];
                    for (int i = 0; i < list.size(); ++i)
                    {
                        if (i != 0)
                        {
                            selection.append(" or ");
                        }
                        selection.append("object_id = ? ");
                        argsArray[i] = list.get(i);
                    }

                    String select = selection.toString();
                    Log.i(TAG, "selection: " + select);
                    // Only title and preset are requested, sorted by title ignoring case;
                    // onLoadFinished reads these two columns by name.
                    loader = new CursorLoader(mActivity, NoteProvider.CONTENT_URI_NOTEBOOKS,
                            new String[] { "title", "preset" },
                            select, argsArray,
                            "title collate nocase asc");
                }
                else
                {
                    // With no notebook ids there is nothing to query, so a DummyLoader is returned
                    // with null.
                    return new DummyLoader<>(mActivity, null);
                }
                break;

            default:
                SyLog.w("AdvancedSearchDialogFragment invalid loader id " + id);
                return new DummyLoader<>(mActivity, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // A null or empty cursor shows "any", which also covers notebook ids that no longer match
        // any row.
        if (data == null || data.getCount() <= 0)
        {
            mNotebookItem.setInfo(R.string.any);
            return;
        }

        List<String> titles = new ArrayList<>();
        while (data.moveToNext())
        {
            String title = data.getString(data.getColumnIndex("title"));
            int preset = data.getInt(data.getColumnIndex("preset"));

            // A preset notebook (preset == 1) with an empty stored title is shown under the
            // localized default-notebook label.
            if (TextUtils.isEmpty(title) && preset == 1)
            {
                title = getResources().getString(R.string.default_notebook);
            }

            titles.add(title);
        }

        // These titles replace whatever the notebook dialog callback put in the row.
        mNotebookItem.setInfo(TextUtils.join(", ", titles));
    }

    /**
     * No reference to the cursor is kept, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // nothing
    }

    /**
     * The host must pass an implementation to setCallbacks. onFilterChanged gets null from/to for
     * disabled date rows, and onReset is called after the Reset button clears the form.
     */
    public interface Callbacks
    {
        void onFilterChanged(String query, DateDialogFragment.Time time, GregorianCalendar from,
                GregorianCalendar to, ArrayList<String> tags, ArrayList<String> notebookIds,
                boolean tagAndOperator);

        void onReset();
    }
}
