package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressFragment;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SynoRecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.actionmode.TodoActionModeCallback;
import com.zalvono.dsnote.adapters.TodoListAdapter;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.handlers.TodoHandler;
import com.zalvono.dsnote.loaders.CreateTodoLoader;
import com.zalvono.dsnote.loaders.GenerateTodoLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.services.SyncService;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.NetUtils;
import com.zalvono.dsnote.utils.ServiceHelper;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TodoListFragment extends ProgressFragment implements
        LoaderManager.LoaderCallbacks<List<Pair<TodoDao, List<TodoDao>>>>, TodoListAdapter.Callbacks {
    public static final String TAG = "TodoListFragment";

    private Callbacks mCallbacks;
    /**
     * Bound to mHandlerThread's looper, so every update and delete it queues runs off the main
     * thread.
     */
    private TodoHandler mTodoHandler;

    private Activity mActivity;
    /**
     * List layout inflated in onCreateView but installed only in onActivityCreated via
     * ProgressFragment.setContentView; the recycler view is looked up in here.
     */
    private View mView;
    /**
     * Root view actually returned from onCreateView; it holds the quick-create field and its two
     * buttons.
     */
    private View mContainerView;
    private SearchView mSearchView;
    private HandlerThread mHandlerThread;
    private RecyclerView mRecyclerView;
    private TodoListAdapter mAdapter;
    private String mTodoId;
    private long mCreateDueTime = Common.TODO_NO_DUE_TIME;

    private RecyclerView.LayoutManager mLayoutManager;
    private TodoActionModeCallback mActionModeCallback;

    /**
     * First visible row saved in onPause and scrolled back to in onLoadFinished; -1 means nothing
     * has been saved yet.
     */
    private int mFirstVisiblePosition = -1;

    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    /**
     * Outermost adapter: mAdapter wrapped first by the drag manager and then by the swipe manager;
     * this wrapper, not mAdapter, is what the RecyclerView holds.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private SynoRecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface Callbacks {
        /**
         * Callback of todo selected.
         *
         * @param id todo id
         */
        void onTodoSelected(String id);
    }

    public static TodoListFragment newInstance(boolean showSoftInput) {
        TodoListFragment fragment = new TodoListFragment();
        Bundle args = new Bundle();
        args.putBoolean("showSoftInput", showSoftInput);
        fragment.setArguments(args);
        return fragment;
    }

    public static TodoListFragment newInstance(String todoId, boolean showSoftInput) {
        TodoListFragment fragment = new TodoListFragment();
        Bundle args = new Bundle();
        args.putString("todoId", todoId);
        args.putBoolean("showSoftInput", showSoftInput);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One-time warning: the flag is written right after the dialog is shown, so later launches
        // skip it even if the user never pressed OK.
        if (Utils.isInstalledOnSdCard()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            boolean hasShow = sp.getBoolean("warning_msg_app_in_sdcard_for_alarm_has_show", false);
            if (!hasShow) {
                new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.warning_msg_app_in_sdcard_for_alarm)
                        .setPositiveButton(R.string.str_ok, null)
                        .show();
                sp.edit().putBoolean("warning_msg_app_in_sdcard_for_alarm_has_show", true).apply();
            }
        }

        Bundle args = getArguments();
        if (args != null) {
            mTodoId = args.getString("todoId", "");
            if (!TextUtils.isEmpty(mTodoId)) {
                // Safe to call here because onAttach has already set mCallbacks before onCreate
                // runs.
                mCallbacks.onTodoSelected(mTodoId);
            }
            boolean showSoftInput = args.getBoolean("showSoftInput", false);
            if (showSoftInput) {
                // Any failure while changing the window's soft-input mode is swallowed, so the
                // keyboard request is best effort only.
                try {
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } catch (Exception ignored) {}
            }
        }
        setHasOptionsMenu(true);
        // The thread has to be started before getLooper, because HandlerThread returns a null
        // looper for a thread that is not running; onDestroy quits it.
        mHandlerThread = new HandlerThread(TAG + "-worker");
        mHandlerThread.start();
        mTodoHandler = new TodoHandler(mHandlerThread.getLooper());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the quick-input text only when non-empty; onViewCreated puts it back into the same
        // field.
        EditText create = mContainerView.findViewById(R.id.create);
        String text = create.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            outState.putString("todoText", text);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Two layouts are inflated here: the list layout is kept for setContentView, and the
        // container with the create field becomes the fragment's root view.
        mView = inflater.inflate(R.layout.fragment_todos, container, false);
        mContainerView = inflater.inflate(R.layout.fragment_progress_todo_list, container, false);
        return mContainerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up in mView, not in the view passed in, because the list lives in the separate
        // content layout.
        mRecyclerView = mView.findViewById(R.id.lv_todos);
        mLayoutManager = new LinearLayoutManager(mActivity);

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // While item animations run, the guard intercepts vertical scrolling so touches don't
        // start a scroll mid-animation.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewSwipeManager = new SynoRecyclerViewSwipeManager();

        mAdapter = new TodoListAdapter(this);
        // Wrapping order matters for teardown: the drag wrapper wraps the base adapter, the swipe
        // wrapper wraps that, and onDestroyView releases the whole chain via
        // WrapperAdapterUtils.releaseAll.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);      // wrap for dragging
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mWrappedAdapter);      // wrap for swiping

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        initCreateTodoView(mContainerView);

        // Built after the adapter and the worker handler exist, since it is given both;
        // isActionMode delegates to it, so it must exist before the adapter asks.
        mActionModeCallback = new TodoActionModeCallback(this, mAdapter, mTodoHandler);
        if (isActionMode()) {
            ((AppCompatActivity) mActivity).startSupportActionMode(mActionModeCallback);
        }

        // After recreation, getString returns null when no text was saved, and setText(null) then
        // leaves the field empty.
        if (savedInstanceState != null) {
            String todoText = savedInstanceState.getString("todoText");
            EditText create = mContainerView.findViewById(R.id.create);
            create.setText(todoText);
        }
    }

    /**
     * Wires the quick-create row: the keyboard action and the create button both call
     * createTodoFromQuickInput, and the due-date button edits mCreateDueTime through a calendar
     * picker.
     */
    private void initCreateTodoView(View v) {
        EditText create = v.findViewById(R.id.create);
        ImageButton dueTimeBtn = v.findViewById(R.id.due_time);
        ImageButton createBtn = v.findViewById(R.id.create_icon);

        create.setOnEditorActionListener((textView, actionId, event) -> {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                return createTodoFromQuickInput(create, dueTimeBtn);
            }
            return false;
        });
        create.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed text decides visibility: whitespace-only input hides both buttons and
                // resets the due icon, although mCreateDueTime itself is not touched here.
                String content = s.toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    dueTimeBtn.setVisibility(View.VISIBLE);
                    createBtn.setVisibility(View.VISIBLE);
                } else {
                    dueTimeBtn.setVisibility(View.GONE);
                    dueTimeBtn.setImageResource(R.drawable.bt_dueday);
                    createBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        create.requestFocus();

        dueTimeBtn.setOnClickListener(button -> {
            final CaldroidFragment dueTimePicker = CaldroidFragment.newInstance(mCreateDueTime);
            dueTimePicker.setCaldroidListener(new CaldroidListener() {
                @Override
                public void onDateSelected(long timeInMillis) {
                    mCreateDueTime = timeInMillis;
                    // The icon tracks whether a real due time is set, so choosing the no-due-time
                    // value shows the plain icon again.
                    if (mCreateDueTime != Common.TODO_NO_DUE_TIME) {
                        dueTimeBtn.setImageResource(R.drawable.bt_dueday_aply);
                    } else {
                        dueTimeBtn.setImageResource(R.drawable.bt_dueday);
                    }
                }

                @Override
                public void onDateCleared() {
                    mCreateDueTime = Common.TODO_NO_DUE_TIME;
                }
            });
            dueTimePicker.show(requireFragmentManager(), CaldroidFragment.TAG);
        });

        // The boolean result is not used here; only the editor-action listener passes it on.
        createBtn.setOnClickListener(button -> createTodoFromQuickInput(create, dueTimeBtn));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps this object across configuration changes, so onCreate, and
        // with it the worker thread, runs once and not on every rotation.
        setRetainInstance(true);
        setContentView(mView);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every Activity use in this class, including prefs, dialogs and services, goes through
        // this reference.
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
        // sync pause
        Intent intent = new Intent(mActivity, SyncService.class);
        // Pull sync is paused while the list is visible; onPause sends PULL_RESUME to undo it.
        intent.putExtra("action", SyncService.Action.PULL_PAUSE);
        ServiceHelper.startService(mActivity, intent);

        // load todos
        LoaderManager.getInstance(this).initLoader(900, null, this);

        // Registered only while resumed, and unregistered in onPause, so broadcasts patch the
        // adapter only while the list is on screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvono.dsnote.UPDATE_TODO");
        intentFilter.addAction("com.zalvono.dsnote.DELETE_TODO");
        LocalBroadcastManager.getInstance(mActivity)
                .registerReceiver(mRefreshTodosReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any drag in progress before the fragment leaves the foreground.
        mRecyclerViewDragDropManager.cancelDrag();
        // sync resume
        Intent intent = new Intent(mActivity, SyncService.class);
        intent.putExtra("action", SyncService.Action.PULL_RESUME);
        ServiceHelper.startService(mActivity, intent);

        // Saves the scroll position because the loader is destroyed below; the next onResume then
        // runs a fresh load, and onLoadFinished scrolls back to this row.
        mFirstVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mRefreshTodosReceiver);
        LoaderManager.getInstance(this).destroyLoader(900);

        // Hides the keyboard, which may have been forced visible via showSoftInput.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        // Action mode ends before the adapter it was given is released below.
        mActionModeCallback.finishActionMode();

        // Teardown order: the touch managers are released first, then the RecyclerView drops its
        // adapter and animator, and then the wrapper chain is released; each field is nulled so
        // the released objects aren't used again.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerViewSwipeManager != null) {
            mRecyclerViewSwipeManager.release();
            mRecyclerViewSwipeManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            // Detaching the adapter removes the RecyclerView's reference to the wrapper before the
            // wrapper chain is released.
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mAdapter = null;
        mLayoutManager = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops the worker thread with no delay; with the instance retained, this runs only when
        // the fragment is truly destroyed.
        mTodoHandler.quitDelayed(mHandlerThread, 0);
        try {
            // Resets the window's soft-input mode so an ALWAYS_VISIBLE mode set in onCreate does
            // not outlive the fragment.
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_todos, menu);
        mSearchView = (SearchView) menu.findItem(R.id.todo_search).getActionView();
        mSearchView.setQueryHint(getString(R.string.search));
        // Closing the search restarts loader 900 with null args, which reloads the full,
        // unsearched list.
        mSearchView.setOnCloseListener(() -> {
            LoaderManager.getInstance(TodoListFragment.this).restartLoader(900, null, TodoListFragment.this)
                    .forceLoad();
            return false;
        });
        // The query listener is attached only while the search field has focus and removed when it
        // loses focus, so query changes made without focus don't restart the loader.
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // A blank or whitespace-only query sends null args and loads everything;
                        // otherwise the untrimmed text is passed, so "  milk " is sent as "  milk
                        // ".
                        Bundle args = null;
                        String query = newText.trim();
                        if (!TextUtils.isEmpty(query)) {
                            args = new Bundle();
                            args.putString("search", newText);
                        }
                        // Every keystroke restarts and force-loads loader 900, so each new query
                        // replaces the previous load.
                        LoaderManager.getInstance(TodoListFragment.this).restartLoader(900, args, TodoListFragment.this)
                                .forceLoad();
                        return true;
                    }
                });
            } else {
                mSearchView.setOnQueryTextListener(null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentManager fm = requireFragmentManager();
        if (item.getItemId() == R.id.select) {
            ((AppCompatActivity) mActivity).startSupportActionMode(mActionModeCallback);
            return true;
        } else if (item.getItemId() == R.id.filter) {
            // The dialog's filter values are ignored here; the reload only refreshes the list, and
            // onLoadFinished reads the filters back from the "pref_sort" preferences to build the
            // subtitle.
            TodoFilterOptionDialogFragment filterTodoFragment = TodoFilterOptionDialogFragment.newInstance();
            filterTodoFragment.setCallbacks((doneFilter, priorityFilter, categoryFilter) ->
                    LoaderManager.getInstance(TodoListFragment.this).restartLoader(900, null, TodoListFragment.this)
                            .forceLoad());
            filterTodoFragment.show(fm, TodoSortOptionDialogFragment.TAG);
            return true;
        } else if (item.getItemId() == R.id.sort) {
            TodoSortOptionDialogFragment sortTodoFragment = TodoSortOptionDialogFragment.newInstance();
            // Same pattern for sorting: onLoadFinished reads the sort type from preferences, not
            // from this callback.
            sortTodoFragment.setCallbacks(sortType ->
                    LoaderManager.getInstance(TodoListFragment.this).restartLoader(900, null, TodoListFragment.this)
                            .forceLoad());
            sortTodoFragment.show(fm, TodoSortOptionDialogFragment.TAG);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private final BroadcastReceiver mRefreshTodosReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.zalvono.dsnote.UPDATE_TODO":
                    TodoDao todo = (TodoDao) intent.getSerializableExtra("todo");
                    if (mAdapter != null) {
                        mAdapter.updateItem(todo);
                    }
                    break;
                case "com.zalvono.dsnote.DELETE_TODO":
                    String todoId = intent.getStringExtra("todoId");
                    if (mAdapter != null) {
                        mAdapter.deleteItem(todoId);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private boolean createTodoFromQuickInput(EditText create, ImageButton dueTimeBtn) {
        String content = create.getText().toString().trim();
        long dueTime = mCreateDueTime;

        // Reset
        create.setText(null);
        dueTimeBtn.setImageResource(R.drawable.bt_dueday);
        mCreateDueTime = Common.TODO_NO_DUE_TIME;

        if (TextUtils.isEmpty(content)) {
            new ErrMsg(mActivity).setTitle(R.string.create_todo).setMessage(R.string.error_empty_todo_title)
                    .setPositiveButton(R.string.str_ok, (dialog, which) -> create.requestFocus())
                    .show();
            return false;
        } else {
            TodoDao todo = TodoDao.createTodo("todo_" + System.currentTimeMillis(), content, dueTime, false,
                    -1, -1L);
            todo.setNewAdd(true);
            mAdapter.createItem(todo);
            // Updates the empty state right away, because the list may have been showing its empty
            // view before this first item.
            setContentEmpty(mAdapter.getCount() == 0);
            setContentShown(true);
            createTodoAsync(todo);
            return true;
        }
    }

    private void createTodoAsync(final TodoDao todo) {
        LoaderUtil.runLoader(LoaderManager.getInstance(this), 902, null, new LoaderManager.LoaderCallbacks<Result<Uri>>() {
            @NonNull
            @Override
            public Loader<Result<Uri>> onCreateLoader(int id, @Nullable Bundle args) {
                CreateTodoLoader loader = new CreateTodoLoader(mActivity);
                loader.setTodo(todo);
                return loader;
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Result<Uri>> loader, Result<Uri> result) {
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Result<Uri>> loader) {
            }
        });
    }

    @Override
    public boolean isActionMode() {
        return mActionModeCallback.isActionMode();
    }

    @Override
    public boolean showNoteIcon() {
        SharedPreferences sp = mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        return sp.getInt("todo_sort_type", Common.TODO_SORT_BY_DUE_TIME) != Common.TODO_SORT_BY_NOTE;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (!isActionMode()) {
            TodoDao todo = mAdapter.getItem(position);
            if (!mAdapter.isHeader(todo)) {
                mTodoId = todo.getTodoId();
                mCallbacks.onTodoSelected(mTodoId);
            }
        } else {
            int checkedDelta = 0;
            View container = view.findViewById(R.id.container);
            if (container instanceof Checkable) {
                checkedDelta = ((Checkable) container).isChecked() ? 1 : -1;
            }
            mActionModeCallback.incSelectCount(checkedDelta);
        }
    }

    @Override
    public void onTodoChanged(TodoDao todo) {
        mTodoHandler.updateTodo(todo);
    }

    @Override
    public void onTodosChanged(List<TodoDao> todos) {
        // Copies the list so the worker thread gets its own list and not one the adapter may still
        // change.
        mTodoHandler.updateTodo(new ArrayList<>(todos));
    }

    @Override
    public void onTodoRemoved(String todoId) {
        // Zero delay: the delete is queued to run on the worker thread as soon as possible.
        mTodoHandler.deleteDelayed(todoId, 0);
    }

    @Override
    public void onTodoWithNoteRemoved(String todoId) {
        mTodoHandler.deleteByNoteDelayed(todoId, 0);
    }

    @Override
    public void onEmpty() {
        // Called when the adapter runs out of items; it shows the empty view and not the progress
        // spinner.
        setContentEmpty(true);
        setContentShown(true);
    }

    @NonNull
    @Override
    public Loader<List<Pair<TodoDao, List<TodoDao>>>> onCreateLoader(int loaderId, @Nullable Bundle args) {
        // Only id 900 is handled, and the progress view is shown until onLoadFinished. The
        // optional "search" arg becomes the loader's query.
        if (loaderId == 900) {
            setContentShown(false);

            String search = null;

            if (args != null) {
                search = args.getString("search");
            }
            GenerateTodoLoader loader = new GenerateTodoLoader(mActivity);
            if (!TextUtils.isEmpty(search)) {
                loader.setQuery(search);
            }
            return loader;
        }
        // Any other id is a programming error, so an exception is thrown.
        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Pair<TodoDao, List<TodoDao>>>> loader, List<Pair<TodoDao, List<TodoDao>>> todoLists) {
        SharedPreferences sp = mActivity.getSharedPreferences("pref_sort", Context.MODE_PRIVATE);
        final int sortType = sp.getInt("todo_sort_type", Common.TODO_SORT_BY_DUE_TIME);
        mAdapter.invalidate();
        mAdapter.setSortType(sortType);
        mAdapter.setItems(todoLists);
        if (mFirstVisiblePosition < 0 || mFirstVisiblePosition >= mAdapter.getItemCount()) {
            mFirstVisiblePosition = 0;
        }
        mRecyclerView.getLayoutManager().scrollToPosition(mFirstVisiblePosition);
        setContentEmpty(mAdapter.getCount() == 0);
        setContentShown(true);

        // Update subtitle
        int doneFilter = sp.getInt("todo_done_filter", Common.TODO_DONE_ALL);
        int priorityFilter = sp.getInt("todo_priority_filter", Common.TODO_PRIORITY_ALL);
        int dueTimeFilter = sp.getInt("todo_due_time_filter", Common.TODO_DUE_TIME_ALL);
        int starFilter = sp.getInt("todo_star_filter", Common.TODO_STAR_ALL);

        // Builds the subtitle as a ", "-joined list of active filters in a fixed order: done,
        // priority, due time, star. "All" values add nothing; for example, uncompleted plus high
        // priority yields the uncompleted label, then ", ", then the high-priority label.
        StringBuilder builder = new StringBuilder();
        switch (doneFilter) {
            case Common.TODO_DONE_UNCOMPLETED:
                builder.append(getString(R.string.uncompleted));
                break;
            case Common.TODO_DONE_COMPLETED:
                builder.append(getString(R.string.completed));
                break;
            default:
                break;
        }

        String priorityStr = "";
        switch (priorityFilter) {
            case Common.TODO_PRIORITY_NONE:
                priorityStr = getString(R.string.str_priority_none);
                break;
            case Common.TODO_PRIORITY_LOW:
                priorityStr = getString(R.string.str_priority_low);
                break;
            case Common.TODO_PRIORITY_MEDIUM:
                priorityStr = getString(R.string.str_priority_medium);
                break;
            case Common.TODO_PRIORITY_HIGH:
                priorityStr = getString(R.string.str_priority_high);
                break;
        }
        if (!TextUtils.isEmpty(priorityStr)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(priorityStr);
        }

        String dueTimeStr = "";
        switch (dueTimeFilter) {
            case Common.TODO_DUE_TIME_NO_DUE_DATE:
                dueTimeStr = getString(R.string.no_due_date);
                break;
            case Common.TODO_DUE_TIME_TODAY:
                dueTimeStr = getString(R.string.today);
                break;
            case Common.TODO_DUE_TIME_TOMORROW:
                dueTimeStr = getString(R.string.tomorrow);
                break;
            case Common.TODO_DUE_TIME_OVERDUE:
                dueTimeStr = getString(R.string.overdue);
                break;
            case Common.TODO_DUE_TIME_NEXT_7_DAYS:
                dueTimeStr = getString(R.string.next_7_days);
                break;
            case Common.TODO_DUE_TIME_NEXT_30_DAYS:
                dueTimeStr = getString(R.string.next_30_days);
                break;
        }
        if (!TextUtils.isEmpty(dueTimeStr)) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(dueTimeStr);
        }

        if (NetUtils.supportApi(requireContext(), "SYNO.NoteStation.Todo", 2)) {
            String starString = "";
            switch (starFilter) {
                case Common.TODO_STAR_MARK:
                    starString = getString(R.string.mark_star);
                    break;
                case Common.TODO_STAR_UNMARK:
                    starString = getString(R.string.unmark_star);
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(starString)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(starString);
            }
        }

        ActionBar ab = ((AppCompatActivity) mActivity).getSupportActionBar();
        if (ab != null) {
            // With no filter active the builder is empty, so null clears any earlier subtitle.
            ab.setSubtitle(builder.length() > 0 ? builder.toString() : null);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Pair<TodoDao, List<TodoDao>>>> loader) {
        // Clearing is posted to the current thread's looper instead of done inline; the null check
        // covers a view that is destroyed before the post runs.
        new Handler().post(() -> {
            if (mAdapter != null) {
                mAdapter.clearItems();
            }
        });
    }
}
