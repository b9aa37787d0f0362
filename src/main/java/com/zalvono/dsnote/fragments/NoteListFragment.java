/*
 * Shows the notes chosen by a filter (notebook, tag, joined or smart) in a list or a grid, and
 * lets the user select several notes to copy, move, trash, restore, delete or leave. Both views
 * are built up front, their adapters always receive the same loaded list, and only one view is
 * visible according to the persisted view mode. Loader 301 fetches the notebook whose access
 * rights shape the options menu, and loader 400 loads the notes; it is created on resume and
 * destroyed on pause. onAttach must run before onCreate, because tag and view mode lookups read
 * preferences through mActivity. The multi-select action mode swaps choice modes, click listeners
 * and adapter flags on both views at once.
 */
package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.devspark.progressfragment.ProgressFragment;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.EditorActivity;
import com.zalvono.dsnote.adapters.NoteBaseAdapter;
import com.zalvono.dsnote.adapters.NoteGridAdapter;
import com.zalvono.dsnote.adapters.NoteListAdapter;
import com.zalvono.dsnote.adapters.SpinnerSelectAdapter;
import com.zalvono.dsnote.daos.NoteDao;
import com.zalvono.dsnote.daos.NotebookDao;
import com.zalvono.dsnote.daos.ShortcutDao;
import com.zalvono.dsnote.loaders.CreateNoteLoader;
import com.zalvono.dsnote.loaders.DeleteNoteLoader;
import com.zalvono.dsnote.loaders.ExitJoinedLoader;
import com.zalvono.dsnote.loaders.GenerateNotebookLoader;
import com.zalvono.dsnote.loaders.GenerateNotesLoader;
import com.zalvono.dsnote.loaders.MoveNoteToTrashLoader;
import com.zalvono.dsnote.loaders.RestoreNoteLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.Utils;
import com.zalvono.lib.util.DeviceUtil;
import com.zalvono.lib.widget.CheckableLinearLayout;
import com.zalvono.lib.widget.CheckableRelativeLayout;
import com.zalvono.sylib.ui3.widgets.ReSelectableSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the LoaderCallbacks for the note list loader, which always uses id 400; other loaders
 * run through separate callback objects.
 */
public class NoteListFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks<List<NoteDao>> {

    public static final String TAG = NoteListFragment.class.getSimpleName();

    /**
     * Preferences file shared by the view mode and tag mode settings; both store enum ordinals,
     * not names.
     */
    public static final String PREFS = "prefs";
    public static final String PREF_VIEW_MODE = "viewMode";
    public static final String PREF_TAG_MODE = "tagMode";

    /**
     * Set in onAttach and used as the context for preferences, adapters, loaders and dialogs, so
     * most methods need the fragment to be attached.
     */
    private Activity mActivity;
    private Callbacks mCallbacks;
    private ListView mListView;
    private NoteListAdapter mListAdapter;
    private GridView mGridView;
    private NoteGridAdapter mGridAdapter;
    /**
     * The note layout built in onCreateView; it becomes the content only when onActivityCreated
     * passes it to setContentView.
     */
    private View mView;
    /**
     * Id of the parent container, read in onViewCreated; left_container narrows the grid on large
     * tablets and right_container makes action mode notify the host about full screen.
     */
    private int mContainerViewResId;
    private Common.Filter mFilter;
    /**
     * Stays null until loader 301 returns a notebook; the options menu treats null as having no
     * "rw" permission.
     */
    private NotebookDao mNotebookDao;
    /**
     * Cached view mode; null until getViewMode reads it from preferences.
     */
    private ViewMode mViewMode;
    private TagMode mTagMode;
    private ActionMode mActionMode;
    /**
     * True between onCreateActionMode and onDestroyActionMode; it decides which choice mode
     * deselectAll restores and is passed to the adapters when they are created.
     */
    private boolean mInActionMode;
    /**
     * First visible list row, recorded each time scrolling stops and restored after every reload
     * of loader 400.
     */
    private int mListViewPosition = 0;

    /**
     * Either a notebook or tag id, or a special id such as "trash", "shared" or "allNotes"; it is
     * left null when the fragment was built with an owner uid.
     */
    private String mFilterId;
    /**
     * Owner uid from the uid factories; loader 400 uses it only for the JOINED filter when
     * mFilterId is empty.
     */
    private long mUID;
    /**
     * Id of the note to highlight after each load; it is compared ignoring case.
     */
    private String mNoteId;

    /**
     * Delegates with an empty note id, so no note id is passed for highlighting.
     */
    public static NoteListFragment newInstance(Common.Filter filter, String filterId) {
        return newInstance(filter, filterId, "");
    }

    /**
     * The filter goes into the arguments as its toString value and is turned back into a
     * Common.Filter by Common.Filter.getFilter in onCreate.
     */
    public static NoteListFragment newInstance(Common.Filter filter, String filterId, String noteId) {
        final NoteListFragment fragment = new NoteListFragment();
        final Bundle bundle = new Bundle();

        bundle.putString("noteFilter", filter.toString());
        bundle.putString("filterId", filterId);
        bundle.putString("noteId", noteId);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Same as the filter-id factory but keyed by owner uid, which is used for joined notes listed
     * per owner.
     */
    public static NoteListFragment newInstance(Common.Filter filter, long uid) {
        return newInstance(filter, uid, "");
    }

    /**
     * Stores the uid under "owner" and no "filterId", so onCreate sets mUID and leaves mFilterId
     * null.
     */
    public static NoteListFragment newInstance(Common.Filter filter, long uid, String noteId) {
        final NoteListFragment fragment = new NoteListFragment();
        final Bundle bundle = new Bundle();

        bundle.putString("noteFilter", filter.toString());
        bundle.putLong("owner", uid);
        bundle.putString("noteId", noteId);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFilter = Common.Filter.getFilter(bundle.getString("noteFilter"));
            if (bundle.containsKey("filterId")) {
                mFilterId = bundle.getString("filterId");
            } else if (bundle.containsKey("owner")) {
                mUID = bundle.getLong("owner");
            }
            mNoteId = bundle.getString("noteId");
        }

        setHasOptionsMenu(true);
        // getTagMode reads preferences through mActivity, which onAttach has already set by the
        // time onCreate runs.
        mTagMode = getTagMode();

        // restartLoader replaces any earlier notebook loader, and forceLoad asks for a fresh load
        // at once instead of relying on the loader's own start behaviour.
        LoaderManager.getInstance(this).restartLoader(301, null, notebookLoaderListener).forceLoad();
    }

    /**
     * Switches the list to the default notebook and reloads notes only; mNotebookDao and the menu
     * keep the state from the last notebook load.
     */
    public void notifyNotebookRemoved() {
        Context context = requireContext();
        mFilterId = NetUtils.getDefaultNotebookId(context);

        LoaderManager.getInstance(this).restartLoader(400, null, this).forceLoad();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_notes, container, false);

        mListView = mView.findViewById(R.id.lv_notes);
        mListView.setOnItemClickListener(mItemClickListener);

        // Adapters get the current action-mode flag, so views rebuilt for a retained instance
        // start in the matching state.
        mListAdapter = new NoteListAdapter(mActivity, this, mFilter, mInActionMode);
        mListView.setAdapter(mListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state is recorded, so the saved row is the one the user settled on
                // rather than every intermediate position.
                if (scrollState == SCROLL_STATE_IDLE) {
                    mListViewPosition = mListView.getFirstVisiblePosition();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mGridView = mView.findViewById(R.id.gv_notes);
        mGridView.setOnItemClickListener(mItemClickListener);

        mGridAdapter = new NoteGridAdapter(mActivity, this, mFilter, mInActionMode);
        mGridView.setAdapter(mGridAdapter);

        // setViewMode shows one view, hides the other, copies items between the adapters and
        // writes the mode back to preferences.
        setViewMode(getViewMode());

        return inflater.inflate(R.layout.fragment_progress_custom, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewParent parent = view.getParent();
        if (parent != null) {
            mContainerViewResId = ((ViewGroup) parent).getId();
        }

        // Large tablets that are not 7-inch show the grid as a single column when the fragment
        // sits in the left container.
        if (DeviceUtil.isTablet(mActivity) && !DeviceUtil.is7inchTablet(mActivity) && mContainerViewResId == R.id.left_container) {
            mGridView.setNumColumns(1);
        }

        // If the fragment is still flagged as selecting when its view is built, the action mode is
        // started again on the new views.
        if (mInActionMode) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) mActivity;
            appCompatActivity.startSupportActionMode(mActionModeCallback);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;

        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager.getInstance(this).initLoader(400, null, this);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(400);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mInActionMode) {
            mActionMode.finish();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.clear();

        if (mFilter == Common.Filter.JOINED || mFilter == Common.Filter.SMART_JOINED) {
            inflater.inflate(R.menu.menu_notes_in_joined, menu);
            if (mNotebookDao != null && mNotebookDao.getAcl() != null && !TextUtils.isEmpty(mNotebookDao.getAcl().getPerm()) && "rw".equals(mNotebookDao.getAcl().getPerm())) {
                MenuItem item = menu.findItem(R.id.create);
                if (item != null) {
                    item.setVisible(true);
                }

                item = menu.findItem(R.id.create_note_plaintext);
                if (item != null) {
                    item.setVisible(true);
                }

                item = menu.findItem(R.id.create_note_ciphertext);
                if (item != null) {
                    item.setVisible(true);
                }
            } else {
                menu.removeItem(R.id.create);
                menu.removeItem(R.id.create_note_plaintext);
                menu.removeItem(R.id.create_note_ciphertext);
            }
        } else if (mFilter == Common.Filter.SMART_NOTEBOOK) {
            inflater.inflate(R.menu.menu_notes_in_smart, menu);
        } else {
            if (!TextUtils.isEmpty(mFilterId) && mFilterId.equals("trash")) {
                inflater.inflate(R.menu.menu_notes_in_trash, menu);
            } else if (!TextUtils.isEmpty(mFilterId) && mFilterId.equals("shared")) {
                inflater.inflate(R.menu.menu_notes_in_shared, menu);
            } else {
                inflater.inflate(R.menu.menu_notes, menu);
            }
        }

        // "allNotes" is not a single notebook, so creating a notebook is hidden there.
        if (!TextUtils.isEmpty(mFilterId) && mFilterId.equals("allNotes")) {
            MenuItem item = menu.findItem(R.id.create_notebook);
            if (item != null) {
                item.setVisible(false);
            }
        }

        // Tag views hide every create item, which overrides whatever the inflated menu offered.
        if (mFilter != null && mFilter == Common.Filter.TAG) {
            MenuItem item = menu.findItem(R.id.create);
            if (item != null) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.create_notebook);
            if (item != null) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.create_note_plaintext);
            if (item != null) {
                item.setVisible(false);
            }

            item = menu.findItem(R.id.create_note_ciphertext);
            if (item != null) {
                item.setVisible(false);
            }
        }

        // With nested tag support on a tag view, the subtag title reflects the current tag mode.
        // Otherwise the item is hidden, and without nested tag support the mode is also forced to
        // EXCLUSIVE and written to preferences.
        if (NetUtils.isSupportNestedTag(mActivity) && mFilter != null && mFilter == Common.Filter.TAG) {
            MenuItem item = menu.findItem(R.id.subtag);
            if (item != null) {
                if (mTagMode == TagMode.EXCLUSIVE) {
                    item.setTitle(R.string.tag_show_subtag);
                } else {
                    item.setTitle(R.string.tag_exclude_subtag);
                }
            }
        } else {
            MenuItem item = menu.findItem(R.id.subtag);
            if (item != null) {
                item.setVisible(false);
            }
            if (!NetUtils.isSupportNestedTag(mActivity)) {
                setTagMode(TagMode.EXCLUSIVE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.view) {
            toggleViewMode();
            return true;
        }
        if (item.getItemId() == R.id.select) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) mActivity;
            appCompatActivity.startSupportActionMode(mActionModeCallback);
            return true;
        }
        if (item.getItemId() == R.id.create_notebook) {
            Utils.createNotebook(mActivity, this);
            return true;
        }
        if (item.getItemId() == R.id.create_note_plaintext) {
            createNote();
            return true;
        }
        if (item.getItemId() == R.id.create_note_ciphertext) {
            createEncrypt();
            return true;
        }
        if (item.getItemId() == R.id.sort) {
            FragmentManager fm = ((AppCompatActivity) mActivity).getSupportFragmentManager();
            NoteSortOptionDialogFragment fragment = NoteSortOptionDialogFragment.newInstance();
            // After a sort option is picked, loader 400 is restarted so the list is read again.
            fragment.setCallbacks((dialog, position) -> LoaderManager.getInstance(NoteListFragment.this).restartLoader(400, null, this).forceLoad());
            fragment.show(fm, NoteSortOptionDialogFragment.TAG);
            return true;
        }
        if (item.getItemId() == R.id.subtag) {
            // toggleTagMode also reloads the notes, and the title then changes to the text
            // matching the new mode.
            toggleTagMode();
            if (mTagMode == TagMode.EXCLUSIVE) {
                item.setTitle(R.string.tag_show_subtag);
            } else {
                item.setTitle(R.string.tag_exclude_subtag);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs multi-select mode over whichever view is visible. The spinner shows the selected count
     * through mSelectAdapter, and every check change goes through selectAll, deselectAll or
     * mActionModeItemClickListener, each of which updates that count and the exit item.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Spinner positions of the select-all and deselect-all entries, matching the order of the
        // string array given to mSelectAdapter.
        private static final int SELECT_ALL = 0;
        private static final int DESELECT_ALL = 1;
        private SpinnerSelectAdapter mSelectAdapter;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // set spinner to the custom view
            View spinnerView = View.inflate(mActivity, R.layout.actionmode_spinner, null);
            ReSelectableSpinner spinner = spinnerView.findViewById(R.id.spinner);
            mSelectAdapter = new SpinnerSelectAdapter(mActivity, R.layout.actionmode_spinner_item, new String[] { getString(R.string.select_all), getString(R.string.deselect_all) });
            mSelectAdapter.setDropDownViewResource(R.layout.actionmode_spinner_dropdown_item);
            // The maximum is taken when the mode starts, so a reload during selection does not
            // change it.
            mSelectAdapter.setMaxCount(getCurrentAdapter().getCount());
            spinner.setAdapter(mSelectAdapter);
            mode.setCustomView(spinnerView);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case SELECT_ALL:
                            selectAll();
                            break;
                        case DESELECT_ALL:
                            deselectAll();
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // action mode menu
            MenuInflater inflater = mode.getMenuInflater();

            if (mFilter == Common.Filter.JOINED || mFilter == Common.Filter.SMART_JOINED) {
                inflater.inflate(R.menu.actionmode_joined, menu);
            } else {
                if (mFilterId.equals("trash")) {
                    inflater.inflate(R.menu.actionmode_notes_in_trash, menu);
                } else {
                    inflater.inflate(R.menu.actionmode_notes, menu);
                }
            }

            // resetView stores mode in mActionMode, which updateModeMenu needs in order to find
            // the exit item.
            resetView(mode, true);
            updateModeMenu();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that nothing in the menu changed on prepare; item states are
            // updated only through updateModeMenu.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.copy) {
                copymove("copy", mode);
                return true;
            }
            if (item.getItemId() == R.id.move) {
                copymove("move", mode);
                return true;
            }
            if (item.getItemId() == R.id.move_to_trash) {
                moveToTrash(mode);
                return true;
            }
            if (item.getItemId() == R.id.recover) {
                restore(mode);
                return true;
            }
            if (item.getItemId() == R.id.delete) {
                delete(mode);
                return true;
            }
            if (item.getItemId() == R.id.exit) {
                exitJoined(mode);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            resetView(mode, false);
        }

        // deselectAll runs after the flag is set, so it leaves multi-choice on when entering and
        // single choice when leaving. On entry the host hears onFullScreenClicked with true only
        // if no mode was already stored, because mActionMode is assigned after that call.
        private void resetView(ActionMode mode, boolean inActionMode) {
            mInActionMode = inActionMode;
            deselectAll();

            if (mInActionMode) {
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mListView.setOnItemClickListener(mActionModeItemClickListener);
                mListAdapter.setInActionMode(true);

                mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                mGridView.setOnItemClickListener(mActionModeItemClickListener);
                mGridAdapter.setInActionMode(true);

                if (mContainerViewResId == R.id.right_container && mCallbacks != null) {
                    mCallbacks.onFullScreenClicked(mActionMode == null);
                }

                mActionMode = mode;
            } else {
                mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mListView.setOnItemClickListener(mItemClickListener);
                mListAdapter.setInActionMode(false);

                mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
                mGridView.setOnItemClickListener(mItemClickListener);
                mGridAdapter.setInActionMode(false);

                if (mContainerViewResId == R.id.right_container && mCallbacks != null) {
                    mCallbacks.onNormalScreenClicked(true);
                }

                mActionMode = null;
            }
        }

        // Checks every row in the visible view only and sets the count to the adapter size; with 5
        // notes the spinner then reports 5.
        private void selectAll() {
            switch (getViewMode()) {
                case LIST:
                    for (int i = 0; i < mListAdapter.getCount(); i++) {
                        mListView.setItemChecked(i, true);
                    }
                    break;
                case CARD:
                    for (int i = 0; i < mGridAdapter.getCount(); i++) {
                        mGridView.setItemChecked(i, true);
                    }
                    break;
            }

            // Uses the adapter count rather than counting checks, so the number equals the row
            // count even for rows the view never showed.
            mSelectAdapter.setSelectCount(getCurrentAdapter().getCount());
            mSelectAdapter.notifyDataSetChanged();
            updateModeMenu();
        }

        // In single-choice mode, checking a row clears all other checks, and unchecking it then
        // leaves none; this clears all checks without visiting each row. Multi-choice mode is
        // restored only while action mode is active.
        private void deselectAll() {
            switch (getViewMode()) {
                case LIST:
                    mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    mListView.setItemChecked(0, true);
                    mListView.setItemChecked(0, false);

                    if (mInActionMode) {
                        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    }
                    break;
                case CARD:
                    mGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    mGridView.setItemChecked(0, true);
                    mGridView.setItemChecked(0, false);

                    if (mInActionMode) {
                        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    }
                    break;
            }

            mSelectAdapter.setSelectCount(0);
            mSelectAdapter.notifyDataSetChanged();
            updateModeMenu();
        }

        // In multi-choice mode the view flips the row's check before calling this listener, so a
        // checked row means it was just selected (+1) and an unchecked one was just cleared (-1).
        // Rows of other view types leave the count unchanged.
        private final AdapterView.OnItemClickListener mActionModeItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int increase = 0;

                if (view instanceof CheckableLinearLayout) {
                    if (((CheckableLinearLayout) view).isChecked()) {
                        increase = 1;
                    } else {
                        increase = -1;
                    }
                } else if (view instanceof CheckableRelativeLayout) {
                    if (((CheckableRelativeLayout) view).isChecked()) {
                        increase = 1;
                    } else {
                        increase = -1;
                    }
                }

                mSelectAdapter.incSelectCount(increase);
                mSelectAdapter.notifyDataSetChanged();
                updateModeMenu();
            }
        };

        // Returns early when no mode is stored yet, as happens during the first resetView call.
        // Only the exit item depends on the count and is enabled once at least one note is
        // selected.
        private void updateModeMenu() {
            if (mActionMode == null || (mActionMode.getMenu() == null)) {
                return;
            }
            Menu menu = mActionMode.getMenu();
            int selectCount = mSelectAdapter.getSelectCount();
            MenuItem item = menu.findItem(R.id.exit);
            if (item != null) {
                item.setEnabled(selectCount > 0);
            }
        }

        // The checked-position array can hold entries whose value is false after a row was
        // unchecked, so each value is tested before its note id is added. Ids come out in
        // ascending position order and only from the visible view.
        private ArrayList<String> getSelectedNoteIds() {
            ArrayList<String> noteIds = new ArrayList<>();
            switch (getViewMode()) {
                case LIST:
                    SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
                    for (int i = 0; i < checkedItemPositions.size(); i++) {
                        int position = checkedItemPositions.keyAt(i);
                        if (checkedItemPositions.get(position)) {
                            noteIds.add(mListAdapter.getItem(position).getNoteId());
                        }
                    }
                    break;
                case CARD:
                    SparseBooleanArray checkedPositions = mGridView.getCheckedItemPositions();
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        int position = checkedPositions.keyAt(i);
                        if (checkedPositions.get(position)) {
                            noteIds.add(mGridAdapter.getItem(position).getNoteId());
                        }
                    }
                    break;
            }
            return noteIds;
        }

        // Ids are collected before the dialog opens, so finishing the mode right after showing the
        // dialog clears the checks without changing what the dialog copies or moves.
        private void copymove(String op, ActionMode mode) {
            ArrayList<String> noteIds = getSelectedNoteIds();
            if (noteIds.isEmpty()) {
                return;
            }
            CopyMoveDialogFragment fragment = CopyMoveDialogFragment.newInstance(op, noteIds, mFilterId);
            fragment.setCallbacks(new CopyMoveDialogFragment.Callbacks() {
                @Override
                public void onCopyCompleted(ArrayList<String> noteIds, String notebookId) {
                    mode.finish();
                }

                @Override
                public void onMovedCompleted(ArrayList<String> noteIds, String notebookId) {
                    mode.finish();
                }
            });
            fragment.show(getFragmentManager(), CopyMoveDialogFragment.TAG);
            mode.finish();
        }

        // Runs loader 406 on this fragment's LoaderManager with the ids passed through the bundle,
        // and finishes the mode when it completes whatever the Result holds.
        private void moveToTrash(ActionMode mode) {
            final ArrayList<String> selectedNoteIds = getSelectedNoteIds();
            if (selectedNoteIds.isEmpty()) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("noteIds", selectedNoteIds);
            LoaderUtil.runLoader(NoteListFragment.this, 406, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {

                @Override
                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                    ArrayList<String> noteIds = args.getStringArrayList("noteIds");

                    MoveNoteToTrashLoader loader = new MoveNoteToTrashLoader(mActivity);
                    loader.setNoteIds(noteIds);
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                    mode.finish();
                }

                @Override
                public void onLoaderReset(Loader<Result<Integer>> loader) {
                }
            });
        }

        // Passes the activity's LoaderManager, so loader 411 belongs to the activity rather than
        // this fragment; the mode finishes when it completes.
        private void restore(ActionMode mode) {
            final ArrayList<String> selectedNoteIds = getSelectedNoteIds();
            if (selectedNoteIds.isEmpty()) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("noteIds", selectedNoteIds);
            LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) mActivity), 411, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {

                @Override
                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                    ArrayList<String> noteIds = args.getStringArrayList("noteIds");

                    RestoreNoteLoader loader = new RestoreNoteLoader(mActivity);
                    loader.setNoteIds(noteIds);
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                    mode.finish();
                }

                @Override
                public void onLoaderReset(Loader<Result<Integer>> loader) {
                }
            });
        }

        // Deletion asks first, with the count formatted into the message; for example, 3 selected
        // notes fill the message's number with 3. Cancel leaves the mode and the selection as they
        // were, and loader 404 runs only after OK.
        private void delete(ActionMode mode) {
            final ArrayList<String> selectedNoteIds = getSelectedNoteIds();
            if (selectedNoteIds.isEmpty()) {
                return;
            }

            String noteDeleteMessage = String.format(Locale.getDefault(), getString(R.string.delete_note_confirm), selectedNoteIds.size());
            new AlertDialog.Builder(mActivity).setTitle(R.string.delete).setMessage(noteDeleteMessage).setPositiveButton(R.string.str_ok, (dialog, which) -> {

                Bundle bundle = new Bundle();
                bundle.putStringArrayList("noteIds", selectedNoteIds);
                LoaderUtil.runLoader(NoteListFragment.this, 404, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {

                    @Override
                    public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                        ArrayList<String> noteIds = args.getStringArrayList("noteIds");

                        DeleteNoteLoader loader = new DeleteNoteLoader(mActivity);
                        loader.setNoteIds(noteIds);
                        return loader;
                    }

                    @Override
                    public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                        mode.finish();
                    }

                    @Override
                    public void onLoaderReset(Loader<Result<Integer>> loader) {
                    }
                });
            }).setNegativeButton(R.string.cancel, null).show();
        }

        // Leaves the joined notes through loader 601 on the activity's LoaderManager, naming the
        // owner found for the linked uid.
        private void exitJoined(ActionMode mode) {
            final ArrayList<String> selectedNoteIds = getSelectedNoteIds();
            if (selectedNoteIds.isEmpty()) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("noteIds", selectedNoteIds);
            LoaderUtil.runLoader(LoaderManager.getInstance((AppCompatActivity) mActivity), 601, bundle, new LoaderManager.LoaderCallbacks<Result<Integer>>() {

                @Override
                public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                    ArrayList<String> noteIds = args.getStringArrayList("noteIds");

                    ExitJoinedLoader loader = new ExitJoinedLoader(mActivity, ShortcutDao.Category.NOTE);
                    loader.setObjIds(noteIds);
                    // The linked uid is looked up when the loader is created, not when the
                    // selection was made.
                    long uid = NetUtils.getLinkedUID(mActivity);
                    loader.setUsername(NetUtils.getOwnerName(mActivity, uid));
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                    mode.finish();
                }

                @Override
                public void onLoaderReset(Loader<Result<Integer>> loader) {
                }
            });
        }
    };

    /**
     * Normal browsing: a note whose perm is "owner" opens through onNoteSelected, and any other
     * perm, including null, goes through onJoinSelected. The tapped row is then marked checked as
     * the current note.
     */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NoteDao note = getCurrentAdapter().getItem(position);

            String notebookId = note.getNotebookId();
            String noteId = note.getNoteId();
            String perm = note.getPerm();
            boolean fromSmartNotebook = note.isFromSmartNotebook();
            boolean recycle = note.isRecycle();

            if (perm != null && perm.equals("owner")) {
                mCallbacks.onNoteSelected(fromSmartNotebook, notebookId, noteId, recycle);
            } else {
                mCallbacks.onJoinSelected(fromSmartNotebook, notebookId, noteId, recycle);
            }

            ((AbsListView) parent).setItemChecked(position, true);
        }
    };

    /**
     * Only LIST selects the list adapter; every other mode falls to the grid adapter.
     */
    private NoteBaseAdapter getCurrentAdapter() {
        switch (getViewMode()) {
            case LIST:
                return mListAdapter;
            default:
                return mGridAdapter;
        }
    }

    /**
     * Ordinals are what preferences store, so reordering or removing constants changes the meaning
     * of saved values, and getItem throws for an index outside 0..size()-1.
     */
    private enum ViewMode {
        LIST,
        CARD;

        public int getPosition() {
            return ordinal();
        }

        public static int size() {
            return values().length;
        }

        public static ViewMode getItem(int position) {
            return values()[position];
        }
    }

    /**
     * Stored by ordinal like ViewMode; INCLUDE makes tag loads use TAG_WITH_CHILD.
     */
    private enum TagMode {
        EXCLUSIVE,
        INCLUDE;

        public int getPosition() {
            return ordinal();
        }

        public static int size() {
            return values().length;
        }

        public static TagMode getItem(int position) {
            return values()[position];
        }
    }

    /**
     * Steps to the next mode and wraps around; from CARD (1) the index is (1 + 1) % 2 = 0, which
     * is LIST.
     */
    private void toggleViewMode() {
        setViewMode(ViewMode.getItem((getViewMode().getPosition() + 1) % ViewMode.size()));
    }

    /**
     * Reads the preference once and caches it, with CARD as the default; a stored index outside
     * the enum range would throw.
     */
    public ViewMode getViewMode() {
        if (mViewMode == null) {
            int index = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PREF_VIEW_MODE, ViewMode.CARD.ordinal());
            mViewMode = ViewMode.values()[index];
        }
        return mViewMode;
    }

    /**
     * The newly visible adapter is synced with the hidden one before the mode is saved, so
     * switching views keeps the same notes without a reload.
     */
    private void setViewMode(ViewMode viewMode) {
        mViewMode = viewMode;

        switch (mViewMode) {
            case LIST:
                mListView.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.GONE);
                mListAdapter.syncItemWith(mGridAdapter);
                break;
            case CARD:
                mListView.setVisibility(View.GONE);
                mGridView.setVisibility(View.VISIBLE);
                mGridAdapter.syncItemWith(mListAdapter);
                break;
        }

        mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_VIEW_MODE, mViewMode.ordinal()).apply();
    }

    /**
     * Lazily reads the saved tag mode, defaulting to EXCLUSIVE, and caches it in mTagMode.
     */
    public TagMode getTagMode() {
        if (mTagMode == null) {
            int index = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PREF_TAG_MODE, TagMode.EXCLUSIVE.ordinal());
            mTagMode = TagMode.values()[index];
        }
        return mTagMode;
    }

    /**
     * Updates the cached mode and writes its ordinal with apply, so the preference is saved in the
     * background.
     */
    private void setTagMode(TagMode tagMode) {
        mTagMode = tagMode;
        mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_TAG_MODE, mTagMode.ordinal()).apply();
    }

    /**
     * Flips between the two modes only when one is cached, but reloads the notes in either case so
     * the tag filter takes effect.
     */
    private void toggleTagMode() {
        if (mTagMode != null) {
            if (mTagMode == TagMode.EXCLUSIVE) {
                setTagMode(TagMode.INCLUDE);
            } else {
                setTagMode(TagMode.EXCLUSIVE);
            }
        }
        LoaderManager.getInstance(this).restartLoader(400, null, this).forceLoad();
    }

    /**
     * Creates an untitled note and then opens it in the editor. When the filter id is empty,
     * "allNotes", "joined" or "trash", the note goes to the default notebook instead. The id comes
     * from the current time in milliseconds; for example 123456 gives "note_123456".
     */
    private void createNote() {
        String notebookId = mFilterId;
        if (TextUtils.isEmpty(notebookId) || notebookId.equals("allNotes") || notebookId.equals("joined") || notebookId.equals("trash")) {
            notebookId = NetUtils.getDefaultNotebookId(mActivity);
        }

        final String noteId = "note_" + System.currentTimeMillis();

        Bundle bundle = new Bundle();
        bundle.putString("noteId", noteId);
        bundle.putString("noteTitle", getString(R.string.untitled_note));
        bundle.putString("notebookId", notebookId);
        LoaderUtil.runLoader(this, 410, bundle, new LoaderManager.LoaderCallbacks<Result<Void>>() {

            // Holds the target notebook read from the loader arguments, so the editor intent uses
            // the same id that the loader wrote to.
            private String notebookId;

            @Override
            public Loader<Result<Void>> onCreateLoader(int id, Bundle args) {
                this.notebookId = args.getString("notebookId");

                CreateNoteLoader loader = new CreateNoteLoader(mActivity);
                loader.setNoteId(args.getString("noteId"));
                loader.setTitle(args.getString("noteTitle"));
                loader.setNotebookId(args.getString("notebookId"));
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Void>> loader, Result<Void> data) {
                Intent intent = new Intent(mActivity, EditorActivity.class);
                intent.putExtra("caller", mActivity.getClass());
                intent.putExtra("noteFilter", Common.Filter.NOTEBOOK);
                intent.putExtra("notebookId", notebookId);
                intent.putExtra("noteId", noteId);
                intent.putExtra("editAction", 200);
                startActivity(intent);
            }

            @Override
            public void onLoaderReset(Loader<Result<Void>> loader) {
            }
        });

    }

    /**
     * Uses the same notebook fallback as createNote, then leaves creating the note to the dialog.
     */
    private void createEncrypt() {
        String notebookId = mFilterId;
        if (TextUtils.isEmpty(notebookId) || notebookId.equals("allNotes") || notebookId.equals("joined") || notebookId.equals("trash")) {
            notebookId = NetUtils.getDefaultNotebookId(mActivity);
        }

        CreateEncryptDialogFragment fragment = CreateEncryptDialogFragment.newInstance(notebookId);
        fragment.show(getFragmentManager(), CreateEncryptDialogFragment.TAG);
    }

    /**
     * Implemented by the host activity, which onAttach enforces; the trashed argument receives the
     * note's recycle flag.
     */
    public interface Callbacks {
        void onNoteSelected(boolean fromSmartNotebook, String notebookId, String noteId, boolean trashed);

        void onJoinSelected(boolean fromSmartNotebook, String notebookId, String noteId, boolean trashed);

        /**
         * Sent only when the fragment sits in right_container, on entering action mode.
         */
        void onFullScreenClicked(boolean isFullScreen);

        void onNormalScreenClicked(boolean isNormalScreen);
    }

    /**
     * Loads the notebook named by mFilterId for loader 301; a null result is ignored, so an
     * earlier notebook and its menu stay in place.
     */
    private final LoaderManager.LoaderCallbacks<NotebookDao> notebookLoaderListener = new LoaderManager.LoaderCallbacks<NotebookDao>() {

        @Override
        public Loader<NotebookDao> onCreateLoader(int id, Bundle args) {
            GenerateNotebookLoader loader = new GenerateNotebookLoader(mActivity);
            loader.setNotebookId(mFilterId);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<NotebookDao> loader, NotebookDao data) {
            if (data != null) {
                mNotebookDao = data;
                // Rebuilds the options menu so the ACL permission can show or remove the create
                // items.
                mActivity.invalidateOptionsMenu();
            }
        }

        @Override
        public void onLoaderReset(Loader<NotebookDao> loader) {
        }
    };

    // NoteLoader
    @Override
    public Loader<List<NoteDao>> onCreateLoader(int id, Bundle args) {
        if (id != 400) {
            throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }

        // Shows the progress state until onLoadFinished brings the content back.
        setContentShown(false);

        GenerateNotesLoader loader = new GenerateNotesLoader(mActivity);
        loader.setFilter(mFilter);

        switch (mFilter) {
            case NOTEBOOK:
            case SMART_NOTEBOOK:
                loader.setNotebookId(mFilterId);
                break;
            case TAG:
                loader.setTagId(mFilterId);
                // INCLUDE replaces the TAG filter set above with TAG_WITH_CHILD, so notes of child
                // tags are loaded too.
                if (mTagMode == TagMode.INCLUDE) {
                    loader.setFilter(Common.Filter.TAG_WITH_CHILD);
                }
                break;
            case JOINED:
                if (!TextUtils.isEmpty(mFilterId)) {
                    loader.setNotebookId(mFilterId);
                } else {
                    loader.setUID(mUID);
                }
                break;
            case SMART_JOINED:
                loader.setNotebookId(mFilterId);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<NoteDao>> loader, List<NoteDao> list) {
        setContentEmpty(list == null || list.isEmpty());
        setContentShown(true);

        mListAdapter.setItems(list);
        mGridAdapter.setItems(list);

        mListView.setSelection(mListViewPosition);

        // Highlighting runs in a later message on the same looper, after this callback has
        // returned. It uses the list for the NOTEBOOK filter and the grid for every other filter,
        // whatever the view mode, and checks only the first note whose id matches.
        new Handler().post(() -> {
            NoteBaseAdapter adapter;
            AbsListView view;

            if (mFilter == Common.Filter.NOTEBOOK) {
                adapter = mListAdapter;
                view = mListView;
            } else {
                adapter = mGridAdapter;
                view = mGridView;
            }

            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).getNoteId().equalsIgnoreCase(mNoteId)) {
                    view.setItemChecked(i, true);
                    break;
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<NoteDao>> loader) {
        new Handler().post(() -> {
            mListAdapter.clearItems();
            mGridAdapter.clearItems();
        });
    }
}
