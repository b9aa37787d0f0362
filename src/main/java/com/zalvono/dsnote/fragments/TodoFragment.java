package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressFragment;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SynoRecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.NoteActivity;
import com.zalvono.dsnote.adapters.TodoDetailAdapter;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.handlers.TodoHandler;
import com.zalvono.dsnote.loaders.DeleteTodoLoader;
import com.zalvono.dsnote.loaders.GetTodoLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the loader callback for fetching the item and as the adapter's callback for every edit
 * made in the detail list.
 */
public class TodoFragment extends ProgressFragment
        implements LoaderManager.LoaderCallbacks<Result<TodoDao>>,
        TodoDetailAdapter.Callbacks {
    /**
     * Names the worker thread and appears in the message thrown when the host lacks Callbacks.
     */
    public static final String TAG = "TodoFragment";

    /**
     * The same key is used both for the fragment arguments and for the bundle passed to the get
     * loader.
     */
    private static final String BUNDLE_KEY_TODO_ID = "todoId";
    /**
     * Only LOADER_GET_TODO goes through this class's onCreateLoader; the delete loader brings its
     * own anonymous callbacks.
     */
    private static final int LOADER_GET_TODO = 901;
    private static final int LOADER_DELETE_TODO = 904;
    private static final int DELAY = 700;

    /**
     * ACTION_DELETE_TODO is also sent by onTodoRemove, so other listeners learn of deletions made
     * here.
     */
    private static final String ACTION_UPDATE_TODO = "com.zalvono.dsnote.UPDATE_TODO";
    private static final String ACTION_UPDATE_TODOS = "com.zalvono.dsnote.UPDATE_TODOS";
    private static final String ACTION_DELETE_TODO = "com.zalvono.dsnote.DELETE_TODO";
    private static final String ACTION_DELETE_TODO_BY_NOTE = "com.zalvono.dsnote.DELETE_TODO_BY_NOTE";
    private static final String ACTION_DELETE_TODOS = "com.zalvono.dsnote.DELETE_TODOS";

    private static final String KEY_TODO = "todo";
    private static final String KEY_TODOS = "todos";
    private static final String KEY_IS_SUBTASK = "isSubTask";
    private static final String KEY_TODO_ID = "todoId";
    private static final String KEY_TODO_IDS = "todoIds";
    private static final String KEY_NOTE_ID = "noteId";

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface Callbacks {
        void onTodoRemoved(String todoId);
    }

    private Activity mActivity;
    private Callbacks mCallbacks;
    private View mView;

    private RecyclerView mRecyclerView;
    private TodoDetailAdapter mAdapter;
    private HandlerThread mHandlerThread;
    private TodoHandler mTodoHandler;

    /**
     * mTodoDao is the working copy that edits change, and mOriginalDao is a separate copy built
     * after the last load or write, against which updateDatabase compares.
     */
    private TodoDao mTodoDao;
    private TodoDao mOriginalDao;
    /**
     * Stays null when the fragment has no arguments, which turns off loading and deletion.
     */
    private String mTodoId;

    public static TodoFragment newInstance(String todoId) {
        TodoFragment todoFragment = new TodoFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TODO_ID, todoId);
        todoFragment.setArguments(args);

        return todoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mTodoId = arguments.getString(BUNDLE_KEY_TODO_ID);
        }

        setHasOptionsMenu(true);

        mHandlerThread = new HandlerThread(TAG + "-worker");
        mHandlerThread.start();
        mTodoHandler = new TodoHandler(mHandlerThread.getLooper());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The detail layout is inflated and kept in mView, but the returned view is the progress
        // layout; onActivityCreated later places mView inside it with setContentView.
        mView = inflater.inflate(R.layout.fragment_todo_detail, container, false);
        mRecyclerView = mView.findViewById(R.id.recycler_view);
        return inflater.inflate(R.layout.fragment_progress_todo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Works on mRecyclerView from mView rather than on the view passed in, which holds only
        // the progress layout.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        final RecyclerViewTouchActionGuardManager guardManager = new RecyclerViewTouchActionGuardManager();
        guardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        guardManager.setEnabled(true);

        // swipe manager
        final SynoRecyclerViewSwipeManager swipeManager = new SynoRecyclerViewSwipeManager();

        mAdapter = new TodoDetailAdapter(this);
        // The swipe manager returns a wrapper around mAdapter, and the RecyclerView must be given
        // that wrapper.
        final RecyclerView.Adapter wrappedAdapter = swipeManager.createWrappedAdapter(mAdapter);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter

        guardManager.attachRecyclerView(mRecyclerView);
        swipeManager.attachRecyclerView(mRecyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, so the loaded item, the adapter and
        // the worker thread survive a rotation.
        setRetainInstance(true);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast to Activity runs before the Callbacks check, so a context that is not an
        // Activity fails here.
        mActivity = (Activity) context;
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + TAG +
                    ".Callbacks");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sync service stays paused while this screen is visible; onPause resumes it.
        Utils.pauseSyncService(mActivity);

        // With no id, no loader is started and the adapter is never filled.
        if (!TextUtils.isEmpty(mTodoId)) {
            final Bundle args = new Bundle();
            args.putString(BUNDLE_KEY_TODO_ID, mTodoId);
            // initLoader would reuse an existing loader, but onPause destroys it, so each resume
            // fetches the item again.
            LoaderManager.getInstance(this).initLoader(LOADER_GET_TODO, args, this);
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_TODO);
        intentFilter.addAction(ACTION_UPDATE_TODOS);
        intentFilter.addAction(ACTION_DELETE_TODO);
        intentFilter.addAction(ACTION_DELETE_TODO_BY_NOTE);
        intentFilter.addAction(ACTION_DELETE_TODOS);
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mRefreshTodosReceiver,
                intentFilter);
    }

    private final BroadcastReceiver mRefreshTodosReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_UPDATE_TODO:
                    TodoDao todo = (TodoDao) intent.getSerializableExtra(KEY_TODO);
                    boolean isSubTask = intent.getBooleanExtra(KEY_IS_SUBTASK, false);
                    // Sub-task updates go straight to the adapter; an update to a main task counts
                    // only when its id equals mTodoId.
                    if (isSubTask) {
                        mAdapter.updateSubTaskTodo(todo);
                    } else {
                        if (TextUtils.equals(mTodoId, todo.getTodoId())) {
                            if (mAdapter != null) {
                                mAdapter.setDone(todo.isDone());
                                mAdapter.setStar(todo.isStar());
                            }
                        }
                    }
                    break;
                case ACTION_UPDATE_TODOS:
                    List<TodoDao> todos = (List<TodoDao>) intent
                            .getSerializableExtra(KEY_TODOS);
                    // Each entry whose id matches copies done, priority and due time into the
                    // adapter; star is not taken from this broadcast.
                    for (TodoDao todoDao : todos) {
                        if (TextUtils.equals(mTodoId, todoDao.getTodoId())) {
                            if (mAdapter != null) {
                                mAdapter.setDone(todoDao.isDone());
                                mAdapter.setPriority(todoDao.getPriority());
                                mAdapter.setDueTime(todoDao.getDueTime());
                            }
                        }
                    }
                    break;
                case ACTION_DELETE_TODO:
                    String todoId = intent.getStringExtra(KEY_TODO_ID);
                    if (TextUtils.equals(mTodoId, todoId)) {
                        if (mCallbacks != null) {
                            mCallbacks.onTodoRemoved(todoId);
                        }
                    }
                    break;
                case ACTION_DELETE_TODO_BY_NOTE:
                    String noteId = intent.getStringExtra(KEY_NOTE_ID);
                    // Matching goes by the loaded item's note id, so this broadcast is ignored
                    // until the load has finished.
                    if (mTodoDao != null && TextUtils.equals(noteId, mTodoDao.getNoteId())) {
                        if (mCallbacks != null) {
                            mCallbacks.onTodoRemoved(mTodoDao.getTodoId());
                        }
                    }
                    break;
                case ACTION_DELETE_TODOS:
                    List<String> todoIds = (List<String>) intent
                            .getSerializableExtra(KEY_TODO_IDS);
                    // There is no break, so an id listed twice reports the removal twice.
                    for (String id : todoIds) {
                        if (TextUtils.equals(mTodoId, id)) {
                            if (mCallbacks != null) {
                                mCallbacks.onTodoRemoved(id);
                            }
                        }
                    }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mRefreshTodosReceiver);
        // Destroying the loader makes the next onResume create a new GetTodoLoader instead of
        // reusing the old result.
        LoaderManager.getInstance(this).destroyLoader(LOADER_GET_TODO);
        Utils.resumeSyncService(mActivity);
    }

    @Override
    public void onDestroy() {
        mTodoHandler.quitDelayed(mHandlerThread, DELAY);
        super.onDestroy();
    }

    @Override
    public void onTitleChanged(String title) {
        // Every edit callback ignores input until a load has set mTodoDao, so edits made before
        // then are dropped.
        if (mTodoDao != null) {
            mTodoDao.setTitle(title);
            updateDatabase();
        }
    }

    @Override
    public void onDone(boolean done) {
        if (mTodoDao != null) {
            mTodoDao.setDone(done);
            // Marking the item done also marks each sub-task done; clearing done leaves sub-tasks
            // unchanged.
            if (done) {
                List<TodoDao> todoDaos = mTodoDao.getSubTasks();
                if (todoDaos != null && !todoDaos.isEmpty()) {
                    for (TodoDao todoDao : todoDaos) {
                        todoDao.setDone(true);
                    }
                    mOriginalDao.setSubTasks(todoDaos);
                }
            }
            updateDatabase();
        }
    }

    @Override
    public void onStarChanged(boolean isStar) {
        if (mTodoDao != null) {
            mTodoDao.setStar(isStar);
            updateDatabase();
        }
    }

    @Override
    public void onDueTimeSelected(long selectTime) {
        if (mTodoDao != null) {
            mTodoDao.setDueTime(selectTime);
            updateDatabase();
        }
    }

    @Override
    public void onDueTimeRemoved() {
        if (mTodoDao != null) {
            // Removing the due time also clears the reminder offset, since an offset is measured
            // from the due time.
            mTodoDao.setDueTime(Common.TODO_NO_DUE_TIME);
            mTodoDao.setReminderOffset(Common.TODO_NO_REMINDER_OFFSET);
            updateDatabase();
        }
    }

    @Override
    public void onPriorityChanged(int priority) {
        if (mTodoDao != null) {
            mTodoDao.setPriority(priority);
            updateDatabase();
        }
    }

    @Override
    public void onReminderOffsetChanged(long offset) {
        if (mTodoDao != null) {
            mTodoDao.setReminderOffset(offset);
            updateDatabase();
        }
    }
    @Override
    public void onNoteClick() {
        if (mTodoDao != null) {
            // Opens the note that owns this item in NoteActivity, filtered to its notebook and
            // outside the recycle view.
            Intent intent = new Intent(mActivity, NoteActivity.class);
            intent.putExtra("noteFilter", Common.Filter.NOTEBOOK);
            intent.putExtra("isSmartNotebook", false);
            intent.putExtra("notebookId", mTodoDao.getNotebookId());
            intent.putExtra("noteId", mTodoDao.getNoteId());
            intent.putExtra("recycle", false);
            mActivity.startActivity(intent);
        }
    }

    @Override
    public void onSubTaskCreated(String todoId, String title) {
        if (mTodoDao != null) {
            List<TodoDao> todoDaos = mTodoDao.getSubTasks();
            // A missing list is created and attached to mTodoDao before the add, so the new
            // sub-task is part of the item that gets written.
            if (todoDaos == null) {
                todoDaos = new ArrayList<>();
                mTodoDao.setSubTasks(todoDaos);
            }
            // The new sub-task carries only id and title; its other fields are whatever the
            // builder leaves by default.
            TodoDao todoDao = new TodoDao.Builder()
                    .setTodoId(todoId)
                    .setTitle(title)
                    .build();

            todoDaos.add(todoDao);
            updateDatabase();
        }
    }

    @Override
    public void onSubTaskChanged(String todoId, boolean isDone, String title) {
        if (mTodoDao != null) {
            List<TodoDao> todoDaos = mTodoDao.getSubTasks();
            if (todoDaos == null) {
                return;
            }

            TodoDao todoDao = null;
            for (TodoDao dao : todoDaos) {
                if (TextUtils.equals(dao.getTodoId(), todoId)) {
                    dao.setDone(isDone);
                    dao.setTitle(title);
                    todoDao = dao;
                    break;
                }
            }
            // Only the matching sub-task is written, flagged as a sub-task, and then the copy is
            // refreshed. An id with no match writes nothing.
            if (todoDao != null) {
                updateSingleSubTaskDatabase(todoDao);
            }
        }
    }

    @Override
    public void onSubTaskDeleted(String todoId) {
        if (mTodoDao != null) {
            List<TodoDao> todoDaos = mTodoDao.getSubTasks();
            // Removes the first sub-task whose id matches, then writes the whole item.
            Iterator<TodoDao> iterator = todoDaos.iterator();
            while (iterator.hasNext()) {
                TodoDao todoDao = iterator.next();
                if (TextUtils.equals(todoDao.getTodoId(), todoId)) {
                    iterator.remove();
                    break;
                }
            }
            updateDatabase();
        }
    }

    @Override
    public void onCommentChanged(String comment) {
        if (mTodoDao != null) {
            mTodoDao.setComment(comment);
            updateDatabase();
        }
    }

    private void updateDatabase() {
        if (!mTodoDao.equals(mOriginalDao)) {
            mTodoHandler.updateTodo(mTodoDao);
            mOriginalDao = mTodoDao.newBuilder().build();
        }
    }

    /**
     * Writes without comparing, since the sub-task object was changed in place inside mTodoDao's
     * list, and then refreshes the copy of the whole item.
     */
    private void updateSingleSubTaskDatabase(TodoDao todoDao) {
        mTodoHandler.updateTodo(todoDao, true);
        mOriginalDao = mTodoDao.newBuilder().build();
    }

    @Override
    public void onTodoRemove() {
        if (mTodoId != null) {
            // The delete loader's result value is not read; onLoadFinished always broadcasts the
            // deletion and notifies the host.
            LoaderUtil.runLoader(LoaderManager.getInstance(this),
                    LOADER_DELETE_TODO,
                    null,
                    new LoaderManager
                            .LoaderCallbacks<Result<Integer>>() {
                        @Override
                        public Loader<Result<Integer>> onCreateLoader(int i,
                                                                      Bundle bundle) {
                            DeleteTodoLoader loader = new DeleteTodoLoader(mActivity);
                            loader.setTodoId(mTodoId);
                            return loader;
                        }

                        @Override
                        public void onLoadFinished(
                                Loader<Result<Integer>> loader,
                                Result<Integer> result) {
                            // Other screens listening for ACTION_DELETE_TODO drop the item by this
                            // id.
                            Intent intent = new Intent(ACTION_DELETE_TODO);
                            intent.putExtra(KEY_TODO_ID, mTodoId);
                            LocalBroadcastManager.getInstance(mActivity)
                                    .sendBroadcast(intent);
                            // Notify the removal on a later message loop pass
                            new Handler().post(() -> mCallbacks.onTodoRemoved(mTodoId));
                        }

                        @Override
                        public void onLoaderReset(Loader<Result<Integer>> loader) {
                        }
                    });
            // Shows the progress state while the delete runs; the host is expected to remove the
            // fragment once notified.
            setContentShown(false);
        }
    }

    @Override
    public Loader<Result<TodoDao>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_GET_TODO:
                // Progress shows until onLoadFinished makes the content visible again.
                setContentShown(false);
                String todoId = args.getString(BUNDLE_KEY_TODO_ID);
                return new GetTodoLoader(mActivity, todoId);
            default:
                // Any id other than LOADER_GET_TODO is rejected.
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<Result<TodoDao>> loader, Result<TodoDao> result) {
        // A failed load switches to the empty image, but the content area is still made visible so
        // the progress spinner does not stay.
        if (result.hasException()) {
            setContentEmpty(true);
        }
        setContentShown(true);

        if (result.isSuccess()) {
            mTodoDao = result.getResult();
            // The adapter is bound to mTodoDao itself, and a separate copy becomes the baseline,
            // so the first edit compares against the loaded state.
            mAdapter.setTodoViews(mTodoDao);
            mOriginalDao = mTodoDao.newBuilder().build();
        }
    }

    /**
     * Nothing is held from the loader's data, so nothing needs releasing.
     */
    @Override
    public void onLoaderReset(Loader<Result<TodoDao>> loader) {
    }
}
