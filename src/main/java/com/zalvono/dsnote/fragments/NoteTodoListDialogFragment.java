package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressDialogFragment;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SynoRecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.adapters.TodoListAdapter;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.exceptions.ErrMsg;
import com.zalvono.dsnote.handlers.TodoHandler;
import com.zalvono.dsnote.loaders.CreateTodoLoader;
import com.zalvono.dsnote.loaders.GenerateTodoLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.loaders.UpdateTodoLoader;
import com.zalvono.dsnote.utils.LoaderUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Builds three views in onCreateView: a header, the list content and the returned progress layout.
 * The header and content are handed to the ProgressDialogFragment base in onActivityCreated, so
 * onViewCreated can use mToolbar and mRecyclerView before they are attached.
 */
public class NoteTodoListDialogFragment extends ProgressDialogFragment
        implements LoaderManager.LoaderCallbacks<List<Pair<TodoDao, List<TodoDao>>>>,
        NoteTodoDialogFragment.Callbacks,
        TodoListAdapter.Callbacks {
    public final static String TAG = NoteTodoListDialogFragment.class.getSimpleName();

    public interface Callbacks {
    }

    private Activity mActivity;
    private Context mAppContext;
    private String mNoteId;
    private View mHeaderView;
    private View mView;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private TodoListAdapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private SynoRecyclerViewSwipeManager mRecyclerViewSwipeManager;

    /**
     * Worker thread whose looper backs mTodoHandler, so deletions run off the main thread; started
     * in onCreate and handed to the handler to quit in onDestroy.
     */
    private HandlerThread mHandlerThread;
    private TodoHandler mTodoHandler;

    private long mCreateDueTime = Common.TODO_NO_DUE_TIME;

    public static NoteTodoListDialogFragment newInstance(String noteId) {
        NoteTodoListDialogFragment fragment = new NoteTodoListDialogFragment();
        Bundle args = new Bundle();
        args.putString("noteId", noteId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        // Depends on newInstance having set the arguments; a fragment built with the bare
        // constructor has null arguments and this call throws a NullPointerException.
        mNoteId = getArguments().getString("noteId");

        mHandlerThread = new HandlerThread(TAG + "-worker");
        // start() must come before getLooper(), which returns null while the thread is not alive.
        mHandlerThread.start();
        mTodoHandler = new TodoHandler(mHandlerThread.getLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header and list layouts are kept in fields rather than returned; only the progress
        // wrapper becomes this fragment's view.
        mHeaderView = inflater.inflate(R.layout.fragment_dialog_todos_hd, container, false);
        mToolbar = mHeaderView.findViewById(R.id.toolbar);
        // Sends a BACK key down/up pair to the root view, so the toolbar's navigation button
        // closes the dialog the same way the hardware back key does.
        mToolbar.setNavigationOnClickListener(v -> {
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        mView = inflater.inflate(R.layout.fragment_dialog_todos, container, false);
        mRecyclerView = mView.findViewById(R.id.recycler_view);

        return inflater.inflate(R.layout.fragment_progress_todo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup layout manager
        mLayoutManager = new LinearLayoutManager(mActivity);

        // touch guard manager
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        // Blocks vertical scrolling while a swipe animation is running, so a scroll gesture cannot
        // start on a row that is still animating.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // swipe manager
        mRecyclerViewSwipeManager = new SynoRecyclerViewSwipeManager();


        //adapter
        mAdapter = new TodoListAdapter(this);
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(mAdapter);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter

        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(mRecyclerView);

        mToolbar.setNavigationOnClickListener(v -> {
            View rootView = v.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        // Wires the quick-create controls in the header inflated in onCreateView.
        initCreateTodoView(mHeaderView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Installs the header and content views kept from onCreateView into the progress base, and
        // sets the image it shows when the list is empty.
        setHeaderView(mHeaderView);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, drops the dialog's dismiss listener so the dialog being torn
        // down with the view does not also dismiss the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }

        // Releases the managers, detaches the adapter and then releases the wrapper chain. Nulling
        // mAdapter makes the broadcast receiver and onLoadFinished skip adapter work after the
        // view is gone.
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
        // Asks the handler to stop the worker thread with zero delay; this pairs with the thread
        // started in onCreate.
        mTodoHandler.quitDelayed(mHandlerThread, 0);

        super.onDestroy();
    }

    private void initCreateTodoView(View headView) {
        EditText create = headView.findViewById(R.id.create);

        final ImageButton dueTime = headView.findViewById(R.id.due_time);
        final ImageButton createIcon = headView.findViewById(R.id.create_icon);

        create.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                return createTodoFromQuickInput(create, dueTime);
            }

            return false;
        });

        create.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty and hides the buttons. Hiding resets the
                // due icon's image, but mCreateDueTime is left as it was.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    dueTime.setVisibility(View.VISIBLE);
                    createIcon.setVisibility(View.VISIBLE);
                } else {
                    dueTime.setVisibility(View.GONE);
                    dueTime.setImageResource(R.drawable.bt_dueday);
                    createIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dueTime.setOnClickListener(v -> {
            CaldroidFragment dialogCal = CaldroidFragment.newInstance();
            dialogCal.setCaldroidListener(new CaldroidListener() {
                @Override
                public void onDateSelected(long time) {
                    mCreateDueTime = time;
                    dueTime.setImageResource(R.drawable.bt_dueday_aply);
                }

                @Override
                public void onDateCleared() {
                    mCreateDueTime = Common.TODO_NO_DUE_TIME;
                }
            });

            dialogCal.show(requireFragmentManager(), CaldroidFragment.TAG);
        });

        createIcon.setOnClickListener(v -> createTodoFromQuickInput(create, dueTime));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        }

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (Activity) context;
        mAppContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager.getInstance(this).initLoader(900, null, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalvono.dsnote.DELETE_TODO");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mDeleteTodoReceiver, filter);
    }

    @Override
    public void onPause() {
        LoaderManager.getInstance(this).destroyLoader(900);
        super.onPause();

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mDeleteTodoReceiver);
    }

    private boolean createTodoFromQuickInput(EditText create, ImageButton dueTime) {
        final String title = create.getText().toString().trim();
        final long due = mCreateDueTime;

        create.setText(null);
        dueTime.setImageResource(R.drawable.bt_dueday);
        mCreateDueTime = Common.TODO_NO_DUE_TIME;

        // On an empty title, shows an error whose OK button gives focus back to the input field;
        // nothing is added or saved.
        if (TextUtils.isEmpty(title)) {
            new ErrMsg(mActivity)
                    .setTitle(R.string.create_todo)
                    .setMessage(R.string.error_empty_todo_title)
                    .setPositiveButton(R.string.str_ok, (dialog, which) -> create.requestFocus())
                    .show();

            return false;
        }

        // insert onEnter
        final TodoDao todoDao = new TodoDao.Builder()
                .setTodoId("todo_" + System.currentTimeMillis())
                .setTitle(title)
                .setDueTime(due)
                .setPriority(Common.TODO_PRIORITY_NONE)
                .setReminderOffset(Common.TODO_NO_REMINDER_OFFSET)
                .build();
        todoDao.setNoteId(mNoteId);
        todoDao.setNewAdd(true);

        mAdapter.createItem(todoDao);

        setContentEmpty(mAdapter.getCount() == 0);
        setContentShown(true);

        // Add to the adapter first, then create the todo in the background.
        createTodoAsync(todoDao);

        return true;
    }

    private void createTodoAsync(final TodoDao todoDao) {
        LoaderManager.LoaderCallbacks<Result<Uri>> nullCallback = new LoaderManager.LoaderCallbacks<Result<Uri>>() {
            @Override
            public Loader<Result<Uri>> onCreateLoader(int id, Bundle args) {
                CreateTodoLoader loader = new CreateTodoLoader(mActivity);
                loader.setTodo(todoDao);

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Uri>> loader, Result<Uri> result) {
            }

            @Override
            public void onLoaderReset(Loader<Result<Uri>> loader) {
            }
        };


        LoaderUtil.runLoader(LoaderManager.getInstance(this), 902, null, nullCallback);
    }

    private final BroadcastReceiver mDeleteTodoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalvono.dsnote.DELETE_TODO".equals(action)) {
                String todoId = intent.getStringExtra("todoId");

                if (mAdapter != null) {
                    mAdapter.deleteItem(todoId);
                }
            }
        }
    };

    @Override
    public void onTodoRemoved(String todoId) {
        // Queues the deletion on the worker thread with no delay; the adapter row itself is
        // handled by the adapter.
        mTodoHandler.deleteDelayed(todoId, 0);
    }

    @Override
    public void onTodoWithNoteRemoved(String noteId) {
        mTodoHandler.deleteByNoteDelayed(noteId, 0);
    }

    @Override
    public void onTodosChanged(List<TodoDao> todoDaoList) {
    }

    @Override
    public void onEmpty() {
        // Hides the progress view in its empty state once the adapter reports it has no items.
        hideProgress(true);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if (mAdapter.isHeader(position)) {
            return;
        }
        TodoDao todoDao = mAdapter.getItem(position);

        String todoId = todoDao.getTodoId();

        NoteTodoDialogFragment dialogFragment = NoteTodoDialogFragment.newInstance(todoId);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(requireFragmentManager(), NoteTodoDialogFragment.TAG);
    }

    @Override
    public boolean showNoteIcon() {
        return false;
    }

    @Override
    public boolean isActionMode() {
        return false;
    }

    @Override
    public void onTodoChanged(final TodoDao todoDao) {
        LoaderManager.LoaderCallbacks<Result<Integer>> nullCallback = new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                UpdateTodoLoader loader = new UpdateTodoLoader(mActivity);
                loader.setTodo(todoDao);

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> result) {
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {
            }
        };

        LoaderUtil.runLoader(LoaderManager.getInstance(this), 903, null, nullCallback);
    }

    @Override
    public void onTodoUpdated(final TodoDao todoDao, final CountDownLatch countDownLatch) {
        // Each branch counts the latch down exactly once in a finally block, so a waiting thread
        // is released even if the update throws. While attached, the latch is released as soon as
        // the loader is scheduled, not when the write completes. Once detached, LoaderManager is
        // no longer usable, so the loader runs synchronously on a new thread with the application
        // context, and the latch is released after loadInBackground returns or throws.
        if (isAdded()) {
            try {
                runUpdateTodoLoader(todoDao);
            } finally {
                countDownLatch.countDown();
            }
        } else {
            final Context context = mAppContext;
            Thread thread = new Thread(() -> {
                try {
                    UpdateTodoLoader loader = new UpdateTodoLoader(context);
                    loader.setTodo(todoDao);

                    loader.loadInBackground();
                } finally {
                    countDownLatch.countDown();
                }
            });
            thread.start();
        }
    }

    private void runUpdateTodoLoader(final TodoDao todoDao) {
        final LoaderManager lm = LoaderManager.getInstance(this);

        LoaderManager.LoaderCallbacks<Result<Integer>> nullCallback = new LoaderManager.LoaderCallbacks<Result<Integer>>() {
            @Override
            public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                UpdateTodoLoader loader = new UpdateTodoLoader(mActivity);
                loader.setTodo(todoDao);

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> data) {
                lm.restartLoader(900, null, NoteTodoListDialogFragment.this).forceLoad();
            }

            @Override
            public void onLoaderReset(Loader<Result<Integer>> loader) {
            }
        };

        LoaderUtil.runLoader(lm, 903, null, nullCallback);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                          LOADER                                            //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public Loader<List<Pair<TodoDao, List<TodoDao>>>> onCreateLoader(int id, Bundle args) {
        if (id == 900) {
            showProgress();

            GenerateTodoLoader loader = new GenerateTodoLoader(mActivity);
            loader.setNoteId(mNoteId);

            return loader;
        }

        throw new IllegalArgumentException("An invalid Loader id was passed in.");
    }

    @Override
    public void onLoadFinished(Loader<List<Pair<TodoDao, List<TodoDao>>>> loader,
                               List<Pair<TodoDao, List<TodoDao>>> data) {
        // mAdapter is null after onDestroyView; in that case the progress view is hidden in its
        // empty state. The sort type is applied after the items are set.
        if (mAdapter != null) {
            mAdapter.setItems(data);
            mAdapter.setSortType(Common.TODO_SORT_BY_DUE_TIME);
        }

        hideProgress(mAdapter == null || mAdapter.getCount() == 0);
    }

    @Override
    public void onLoaderReset(Loader<List<Pair<TodoDao, List<TodoDao>>>> loader) {
        // Drops the adapter's items when the loader's data is released, unless the view has
        // already been destroyed.
        if (mAdapter != null) {
            mAdapter.clearItems();
        }
    }
}
