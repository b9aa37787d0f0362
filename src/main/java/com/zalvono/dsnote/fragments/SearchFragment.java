/*
 * Runs note searches from the action-bar SearchView or from an advanced filter dialog, and shows
 * the matching notes in a list. Each search starts an AdvancedSearchTask that returns note ids.
 * The first 999 ids are stored in mNoteIds and read by loader 400, which queries NoteProvider for
 * those notes sorted by title. The filter fields (time kind, date range, tags, notebooks, tag
 * operator) are shared by the advanced dialog, each search, and smart-notebook saving, which turns
 * them into a query and runs loader 1002. Tapping a row hides the keyboard and passes the note and
 * notebook ids to the host activity through Callbacks.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.SearchCursorAdapter;
import com.zalvono.dsnote.daos.SearchQueryDao;
import com.zalvono.dsnote.loaders.CreateSmartNotebookLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.tasks.AdvancedSearchTask;
import com.zalvono.dsnote.utils.CollectionUtils;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.dsnote.vos.api.SmartVo;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The host activity must implement Callbacks, which onAttach checks. Because the fragment is
 * retained, its fields survive configuration changes.
 */
public class SearchFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = "SearchFragment";
    private Callbacks mCallbacks;
    private Activity mActivity;
    private View mView;
    private SearchCursorAdapter mAdapter;
    /**
     * Holds the ids from the last non-empty search result and stays null until then;
     * onCreateLoader reads this field rather than its Bundle argument.
     */
    private ArrayList<String> mNoteIds;

    private AdvancedSearchTask mSearchTask;
    private GregorianCalendar mFrom, mTo;
    /**
     * Decides whether the date range is applied to creation time (CTIME) or to modification time;
     * onCreate and onReset set it back to CTIME.
     */
    private DateDialogFragment.Time mTime;
    private ArrayList<String> mTags;
    private boolean mTagAndOperator = false;
    private ArrayList<String> mNotebookIds;

    /**
     * Starts as an empty string rather than null, so equalsIgnoreCase in onQueryTextChange works
     * before anything has been typed.
     */
    private String mQuery = "";
    /**
     * Only the smart notebook dialog sets this, and it is passed back into that dialog the next
     * time it opens.
     */
    private String mNoteTitle;

    private SearchView mSearchView;
    /**
     * Set when a row is tapped; while it is true, an empty text change leaves the current results
     * in place.
     */
    private boolean mNoteSelected = false;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Set here so that onCreateView can give the adapter a time mode before any search runs.
        mTime = DateDialogFragment.Time.CTIME;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The search layout is kept in mView and installed later by setContentView in
        // onActivityCreated; onCreateView returns the progress container instead.
        mView = inflater.inflate(R.layout.fragment_search, container, false);
        ListView listView = mView.findViewById(R.id.lv_search);
        Button button = mView.findViewById(R.id.save_smart_notebook);
        // mActivity is already set because onAttach runs before onCreateView.
        mAdapter = new SearchCursorAdapter(mActivity, null, 0);
        mAdapter.setTime(mTime);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            mNoteSelected = true;

            InputMethodManager inputMethodManager = (InputMethodManager)
                    mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = mActivity.getCurrentFocus();
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            // Moves the adapter's cursor to the tapped row, then reads the object_id and parent_id
            // columns; object_id is the same column that onCreateLoader filters on.
            final Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(position);
            String noteId = cursor.getString(cursor.getColumnIndex("object_id"));
            String notebookId = cursor.getString(cursor.getColumnIndex("parent_id"));
            mCallbacks.onNoteSelected(false, notebookId, noteId, false);

            ListView lv = (ListView) parent;
            // Marks the tapped row as checked so it stays highlighted.
            lv.setItemChecked(position, true);
        });

        button.setOnClickListener(view -> createSmartNotebook());

        // The save button is shown only when NetUtils reports that the server supports this API
        // name.
        button.setVisibility(NetUtils.supportApi(mActivity, "SYNO.NoteStation.Smart") ? View.VISIBLE : View.GONE);

        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mNoteIds, the filters and any running task across activity
        // recreation.
        setRetainInstance(true);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata3);
        // Until the first search finishes, the fragment shows the empty state instead of a
        // spinner.
        setContentEmpty(true);
        setContentShown(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads earlier results when the fragment resumes; if no search has produced ids, the
        // loader is not started.
        if (mNoteIds != null && mNoteIds.size() > 0) {
            LoaderManager.getInstance(this).initLoader(400, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loader is destroyed on every pause, which releases its cursor; onResume builds it
        // again from mNoteIds.
        LoaderManager.getInstance(this).destroyLoader(400);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchMenu = menu.findItem(R.id.action_search);
        // The search box opens already expanded, and collapsing it finishes the activity, so
        // closing the search leaves the screen.
        searchMenu.expandActionView();
        searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (!mActivity.isFinishing()) {
                    mActivity.finish();
                }
                return true;
            }
        });

        mSearchView = (SearchView) searchMenu.getActionView();
        mSearchView.setQueryHint(getString(R.string.search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mQuery = query;
                search(mQuery);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                // Right after a row is tapped the text may be cleared; ignoring that empty change
                // keeps the listed results and the flag.
                if (mNoteSelected && TextUtils.isEmpty(newQuery)) {
                    return true;
                }
                // Searches again on each keystroke, but only when the text changes by more than
                // letter case; for example, "Note" followed by "note" starts no new search.
                if (!mQuery.equalsIgnoreCase(newQuery)) {
                    mQuery = newQuery;
                    search(mQuery);
                    mNoteSelected = false;
                }
                return true;
            }
        });

        mSearchView.setOnCloseListener(() -> {
            // search("") starts no task; it only shows the empty state.
            search("");
            return true;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.advanced_search) {
            // The dialog opens filled in with the current search text and all current filters.
            AdvancedSearchDialogFragment dialog = AdvancedSearchDialogFragment.newInstance(
                    mSearchView.getQuery().toString(), mTime, mFrom, mTo, mTags, mNotebookIds, mTagAndOperator);
            dialog.setCallbacks(new AdvancedSearchDialogFragment.Callbacks() {
                @Override
                public void onFilterChanged(String query, DateDialogFragment.Time time,
                                            GregorianCalendar from, GregorianCalendar to,
                                            ArrayList<String> tags, ArrayList<String> notebookIds, boolean tagAndOperator) {
                    mTime = time;
                    mFrom = from;
                    mTo = to;
                    mTags = tags;
                    mNotebookIds = notebookIds;
                    mTagAndOperator = tagAndOperator;

                    mSearchView.setEnabled(false);
                    // Passing false as the second argument puts the dialog's text into the box
                    // without submitting it. The next line then runs the filtered search, and if a
                    // plain search was started by the text change and is still running, it is
                    // aborted there.
                    mSearchView.setQuery(query, false);
                    mSearchView.setEnabled(true);
                    search(query, time, from, to, tags, notebookIds, tagAndOperator);
                }

                @Override
                public void onReset() {
                    // The filters go back to their defaults and the list shows the empty state;
                    // the text in the search box is left unchanged.
                    mTime = DateDialogFragment.Time.CTIME;
                    mFrom = mTo = null;
                    mNotebookIds = mTags = null;
                    mTagAndOperator = false;

                    setContentEmpty(true);
                    setContentShown(true);
                }
            });
            dialog.show(requireFragmentManager(), AdvancedSearchDialogFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to Activity before the Callbacks check runs, so a context that is
        // not an Activity fails with a ClassCastException here.
        mActivity = (Activity) context;

        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
        }
    }

    private void search(String query) {
        // An empty query starts no task; it only switches the view to the empty state.
        if (TextUtils.isEmpty(query)) {
            setContentShown(true);
            setContentEmpty(true);
            return;
        }

        search(query, null, null, null, null, null, false);
    }

    private void search(String query, final DateDialogFragment.Time time,
                        GregorianCalendar from, GregorianCalendar to,
                        ArrayList<String> tags, ArrayList<String> notebookIds, boolean tagAndOperator) {
        // An unfinished earlier task is aborted before mSearchTask is replaced, so rapid typing
        // leaves only one task referenced.
        if (mSearchTask != null && !mSearchTask.isComplete()) {
            mSearchTask.abort();
        }
        mSearchTask = new AdvancedSearchTask(mActivity);
        mSearchTask.setQuery(query);
        mSearchTask.setTime(time);
        // A plain search passes a null time, which leaves the adapter's earlier time mode in
        // place.
        if (time != null) {
            mAdapter.setTime(time);
        }
        mSearchTask.setFrom(from);
        mSearchTask.setTo(to);
        mSearchTask.setTags(tags);
        mSearchTask.setTagAndOperator(tagAndOperator);
        mSearchTask.setNotebookIds(notebookIds);
        mSearchTask.setOnGenericExceptionListener(e -> {
            setContentShown(true);
            setContentEmpty(true);
        });
        mSearchTask.setOnCompleteListener(result -> {
            // Do not search note by ids if the result is empty.
            if (result == null || result.isEmpty()) {
                setContentShown(true);
                setContentEmpty(true);
            } else {
                // Limits the ids to 999 because each id becomes one bind argument in
                // onCreateLoader; for example, 1500 matches keep only the first 999 ids.
                mNoteIds = new ArrayList<>(CollectionUtils.limit(result, 999));
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("noteIds", mNoteIds);

                // The loader is destroyed and then restarted so that onCreateLoader runs again
                // with the new mNoteIds; forceLoad starts the query at once.
                LoaderManager.getInstance(this).destroyLoader(400);
                LoaderManager.getInstance(this).restartLoader(400,
                        bundle,
                        SearchFragment.this)
                        .forceLoad();
            }
        });
        // The spinner stays visible until the complete listener or the exception listener shows
        // the content again.
        setContentShown(false);
        mSearchTask.execute();
    }

    private void createSmartNotebook() {
        SmartNotebookDialogFragment dialog = SmartNotebookDialogFragment.newInstance(
                1, "", mSearchView.getQuery().toString(), mNoteTitle,
                mTime, mFrom, mTo, mTags, mNotebookIds, mTagAndOperator);
        dialog.setCallbacks((smartNotebookTitle, query, noteTitle, time,
                             from, to, tags, notebookIds, tagAndOperator) -> {
            // The dialog's values replace the fragment's filters, so later advanced searches start
            // from them.
            mQuery = query;
            mNoteTitle = noteTitle;
            mTime = time;
            mFrom = from;
            mTo = to;
            mTags = tags;
            mNotebookIds = notebookIds;
            mTagAndOperator = tagAndOperator;

            Long mtimeTo = null, mtimeFrom = null;
            Long ctimeTo = null, ctimeFrom = null;

            // Only one pair of bounds is filled, chosen by mTime, and the other pair stays null.
            // Milliseconds become seconds: a calendar at 1500000000000 ms becomes 1500000000.
            if (mTime == DateDialogFragment.Time.CTIME) {
                ctimeFrom = mFrom == null ? null : mFrom.getTimeInMillis() / 1000L;
                ctimeTo = mTo == null ? null : mTo.getTimeInMillis() / 1000L;
            } else {
                mtimeFrom = mFrom == null ? null : mFrom.getTimeInMillis() / 1000L;
                mtimeTo = mTo == null ? null : mTo.getTimeInMillis() / 1000L;
            }

            SearchQueryDao searchQueryDao = SearchQueryDao.createSearchQueryDao(mNotebookIds, mTags,
                    mtimeTo, mtimeFrom, ctimeTo, ctimeFrom, mNoteTitle, mQuery, mTagAndOperator);

            saveSmartNotebook(smartNotebookTitle, searchQueryDao);
        });

        dialog.show(requireFragmentManager(), SmartNotebookDialogFragment.TAG);
    }

    private void saveSmartNotebook(final String smartNotebookTitle,
                                   final SearchQueryDao searchQueryDao) {
        // Uses a loader id separate from the search loader's 400, so saving does not disturb the
        // listed results.
        int loaderId = 1002;
        LoaderUtil.runLoader(LoaderManager.getInstance(this), loaderId, null,
                new LoaderManager.LoaderCallbacks<Result<Uri>>() {
                    @Override
                    public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
                        List<String> notebookIds = searchQueryDao.getNotebookIds();
                        Long mtime_to = searchQueryDao.getMtimeEnd();
                        Long mtime_from = searchQueryDao.getMtimeStart();
                        Long ctime_to = searchQueryDao.getCtimeEnd();
                        Long ctime_from = searchQueryDao.getCtimeStart();
                        String noteTitle = searchQueryDao.getTitle();
                        String query = searchQueryDao.getKeyword();
                        boolean tagAndOperator = searchQueryDao.getTagAndOperator();

                        List<String> tags = searchQueryDao.getTags();
                        if (tags != null) {
                            List<String> listTagId = new ArrayList<>();
                            // Each tag name gets the suffix from Utils.getTagIdSuffix appended to
                            // form the tag id sent in the query; a null tag list stays null.
                            for (String tag : tags) {
                                listTagId.add(tag + Utils.getTagIdSuffix(mActivity));
                            }
                            tags = listTagId;
                        }

                        SmartVo.QueryVo queryVo = SmartVo.QueryVo.createQueryVo(notebookIds, tags,
                                mtime_to, mtime_from, ctime_to, ctime_from, noteTitle, query, tagAndOperator);

                        return new CreateSmartNotebookLoader(mActivity, smartNotebookTitle, queryVo);
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Uri>> loader, Result<Uri> uriResult) {
                        // The load can finish after the fragment has been detached, and getString
                        // needs an attached fragment, so the method returns early in that case.
                        if (!isAdded()) {
                            return;
                        }

                        if (mSearchView != null) {
                            mSearchView.clearFocus();
                        }

                        // Puts the smart notebook title into the localized confirmation text.
                        String message = String.format(Locale.getDefault(),
                                getString(R.string.smart_has_created), smartNotebookTitle);
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onLoaderReset(Loader<Result<Uri>> loader) {

                    }
                });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The spinner is shown while the notes are read from the provider.
        setContentShown(false);

        // Search the ids
        StringBuilder selections = new StringBuilder();
        // Builds one "object_id = ?" term per id, joined with " or "; for three ids the result is
        // "object_id = ? or object_id = ? or object_id = ?".
        for (int i = 0; i < mNoteIds.size(); i++) {
            if (selections.length() > 0) {
                selections.append(" or ");
            }
            selections.append("object_id").append(" = ?");
        }
        String selection = selections.toString();

        String noteIds[] = new String[mNoteIds.size()];
        // The ids become the selection arguments, in the same order as the placeholders.
        noteIds = mNoteIds.toArray(noteIds);
        return new CursorLoader(mActivity,
                NoteProvider.CONTENT_URI_NOTES, null,
                selection, noteIds, "title collate nocase asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        setContentShown(true);

        // A null or empty cursor shows the empty state.
        if (cursor == null || cursor.getCount() == 0) {
            setContentEmpty(true);
        } else {
            setContentEmpty(false);
            // swapCursor does not close the cursor it replaces, which fits here because the
            // CursorLoader owns and closes its cursors.
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor before the loader closes it.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * Implemented by the host activity. It receives the notebook and note ids of the tapped row;
     * this fragment always passes false for both flags.
     */
    public interface Callbacks {
        void onNoteSelected(
                boolean isPublic,
                String noteBookObjectId,
                String noteObjectId,
                boolean isSyncNote);
    }
}
