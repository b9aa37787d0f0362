package com.zalvono.dsnote.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.devspark.progressfragment.ProgressDialogFragment;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SynoRecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.zalvono.dsnote.Common;
import com.zalvono.dsnote.R;
import com.zalvono.dsnote.activities.NoteActivity;
import com.zalvono.dsnote.adapters.TodoDetailAdapter;
import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.handlers.DismissHandler;
import com.zalvono.dsnote.loaders.DeleteTodoLoader;
import com.zalvono.dsnote.loaders.GetTodoLoader;
import com.zalvono.dsnote.loaders.Result;
import com.zalvono.dsnote.utils.LoaderUtil;
import com.zalvono.dsnote.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class NoteTodoDialogFragment extends ProgressDialogFragment implements LoaderManager.LoaderCallbacks<Result<TodoDao>>,
        TodoDetailAdapter.Callbacks {
    public static final String TAG = NoteTodoDialogFragment.class.getSimpleName();

    public interface Callbacks {
        void onTodoUpdated(TodoDao todoDao, CountDownLatch latch);
        void onTodoRemoved(String todoId);
    }

    /**
     * Created in onCreate with this fragment; onTodoRemove posts a message with what = 1 to it
     * once the delete loader finishes.
     */
    private DismissHandler mHandler;

    private Activity mActivity;
    private Callbacks mCallbacks;

    /**
     * Both views are inflated in onCreateView but placed into the progress layout only in
     * onActivityCreated, via setHeaderView and setContentView.
     */
    private View mHeaderView;
    private View mView;
    private RecyclerView mRecyclerView;

    private TodoDetailAdapter mAdapter;

    private String mTodoId;

    private TodoDao mOriginalDao;
    /**
     * Stays null until the first successful load, so every edit callback below does nothing before
     * then.
     */
    private TodoDao mTodoDao;

    /**
     * Starts at count zero and is replaced by a count-one latch only when onDismiss reports
     * changes; onCreateLoader passes whichever latch is current to GetTodoLoader.
     */
    private CountDownLatch mUpdateLatch = new CountDownLatch(0);


    public static NoteTodoDialogFragment newInstance(String todoId) {
        NoteTodoDialogFragment fragment = new NoteTodoDialogFragment();
        Bundle args = new Bundle();
        args.putString("todoId", todoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity throws ClassCastException here, before the Callbacks
        // checks run.
        mActivity = (Activity) context;
        // The context is checked first, so an activity implementing Callbacks wins over a target
        // fragment; if neither implements it, attaching fails.
        if (context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        } else if (getTargetFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks) getTargetFragment();
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + TAG + ".Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge);

        Bundle args = getArguments();
        if (args != null) {
            mTodoId = args.getString("todoId");
        }

        mHandler = new DismissHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mHeaderView = inflater.inflate(R.layout.fragment_dialog_todo_detail_hd, container, false);

        Toolbar toolbar = mHeaderView.findViewById(R.id.toolbar);
        // The navigation icon acts as the back key by dispatching a down and an up KEYCODE_BACK
        // event to the root view.
        toolbar.setNavigationOnClickListener(view -> {
            View rootView = view.getRootView();
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });

        mView = inflater.inflate(R.layout.fragment_todo_detail, container, false);
        mRecyclerView = mView.findViewById(R.id.recycler_view);

        // The returned view is the progress layout; the header and content views are handed to it
        // later in onActivityCreated.
        return inflater.inflate(R.layout.fragment_progress_todo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        RecyclerViewTouchActionGuardManager touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        touchActionGuardManager.setEnabled(true);

        // swipe manager
        SynoRecyclerViewSwipeManager recyclerViewSwipeManager = new SynoRecyclerViewSwipeManager();

        mAdapter = new TodoDetailAdapter(this);
        // The RecyclerView gets the wrapped adapter, while item callbacks still reach this
        // fragment through mAdapter.
        RecyclerView.Adapter wrappedAdapter = recyclerViewSwipeManager.createWrappedAdapter(mAdapter);

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(wrappedAdapter);

        touchActionGuardManager.attachRecyclerView(mRecyclerView);
        recyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps mTodoDao and the baseline across configuration changes;
        // onDestroyView clears the dismiss listener for this reason.
        setRetainInstance(true);
        setHeaderView(mHeaderView);
        setContentView(mView);
        setEmptyImage(R.drawable.bgicon_nodata1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Only the window's enter and exit animation is changed; the size and theme come from
            // the style set in onCreate.
            params.windowAnimations = android.R.style.Animation_Translucent;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sync stays paused while the dialog is in the foreground; with an empty id no loader
        // starts and the progress view is never shown.
        Utils.pauseSyncService(mActivity);
        if (!TextUtils.isEmpty(mTodoId)) {
            Bundle args = new Bundle();
            args.putString("todoId", mTodoId);
            LoaderManager.getInstance(this).initLoader(901, args, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader makes each resume build a new one, so onCreateLoader shows
        // progress again and picks up the latest mUpdateLatch.
        LoaderManager.getInstance(this).destroyLoader(901);
        Utils.resumeSyncService(mActivity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mTodoDao != null && !mTodoDao.equals(mOriginalDao)) {
            // The host gets a one-count latch for this update; a GetTodoLoader created after this
            // point receives the same latch.
            mUpdateLatch = new CountDownLatch(1);
            mCallbacks.onTodoUpdated(mTodoDao, mUpdateLatch);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog the listener is cleared before the view goes, so tearing down the
        // dialog on a configuration change does not run onDismiss and report a half-finished edit.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public Loader<Result<TodoDao>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 901: {
                // Progress is shown each time the loader is created, including every resume.
                showProgress();
                String todoId = args.getString("todoId");
                return new GetTodoLoader(mActivity, todoId, mUpdateLatch);
            }
            default:
                throw new IllegalArgumentException("An invalid Loader id was passed in.");
        }
    }

    @Override
    public void onLoadFinished(Loader<Result<TodoDao>> loader, Result<TodoDao> result) {
        // Progress is hidden on every result; hasException decides how the progress layout
        // presents the outcome.
        hideProgress(result.hasException());

        if (result.isSuccess()) {
            // A reload after pause keeps the edited todo and its baseline and only refills the views.
            boolean firstLoad = mTodoDao == null;
            if (firstLoad) {
                mTodoDao = result.getResult();
            }
            mAdapter.setTodoViews(mTodoDao, false);
            if (!firstLoad) {
                return;
            }
            // The baseline is set only on the first load. For example, a title loaded as "A" and
            // edited to "B" keeps "B" across a pause and resume while the baseline stays "A", so
            // dismiss reports the change.
            mOriginalDao = mTodoDao.newBuilder().build();
        }
    }

    @Override
    public void onLoaderReset(Loader<Result<TodoDao>> loader) {
    }

    @Override
    public void onTitleChanged(String title) {
        if (mTodoDao != null) {
            mTodoDao.setTitle(title);
        }
    }

    @Override
    public void onDone(boolean isDone) {
        if (mTodoDao != null) {
            mTodoDao.setDone(isDone);

            if (isDone) {
                List<TodoDao> subTasks = mTodoDao.getSubTasks();
                if (subTasks != null && !subTasks.isEmpty()) {
                    for (TodoDao dao : subTasks) {
                        dao.setDone(true);
                    }
                }
            }
        }
    }

    @Override
    public void onStarChanged(boolean isStar) {
        if (mTodoDao != null) {
            mTodoDao.setStar(isStar);
        }
    }

    @Override
    public void onDueTimeSelected(long time) {
        if (mTodoDao != null) {
            mTodoDao.setDueTime(time);
        }
    }

    @Override
    public void onDueTimeRemoved() {
        if (mTodoDao != null) {
            // Removing the due time also clears the reminder offset, since the reminder depends on
            // it.
            mTodoDao.setDueTime(Common.TODO_NO_DUE_TIME);
            mTodoDao.setReminderOffset(Common.TODO_NO_REMINDER_OFFSET);
        }
    }

    @Override
    public void onPriorityChanged(int priority) {
        if (mTodoDao != null) {
            mTodoDao.setPriority(priority);
        }
    }

    @Override
    public void onReminderOffsetChanged(long reminderOffset) {
        if (mTodoDao != null) {
            mTodoDao.setReminderOffset(reminderOffset);
        }
    }

    @Override
    public void onNoteClick() {
        if (mTodoDao != null) {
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
    public void onSubTaskCreated(String id, String title) {
        if (mTodoDao != null) {
            List<TodoDao> subTasks = mTodoDao.getSubTasks();
            if (subTasks == null) {
                subTasks = new ArrayList<>();
                mTodoDao.setSubTasks(subTasks);
            }
            // The new subtask carries only the id and title from the adapter; its other fields
            // keep the builder's defaults.
            subTasks.add(new TodoDao.Builder().setTodoId(id).setTitle(title).build());
        }
    }

    @Override
    public void onSubTaskChanged(String id, boolean isDone, String title) {
        if (mTodoDao != null) {
            List<TodoDao> subTasks = mTodoDao.getSubTasks();
            if (subTasks == null) {
                return;
            }
            for (TodoDao dao: subTasks) {
                if (TextUtils.equals(dao.getTodoId(), id)) {
                    dao.setDone(isDone);
                    dao.setTitle(title);
                    // Only the first subtask with a matching id is updated and refreshed in the
                    // adapter; an unknown id changes nothing.
                    mAdapter.updateSubTaskTodo(dao);
                    break;
                }
            }
        }
    }

    @Override
    public void onSubTaskDeleted(String id) {
        if (mTodoDao != null) {
            // The first subtask whose id matches is removed through the iterator, which avoids
            // modifying the list while looping over it.
            Iterator<TodoDao> iterator = mTodoDao.getSubTasks().iterator();
            while (iterator.hasNext()) {
                TodoDao dao = iterator.next();
                if (TextUtils.equals(dao.getTodoId(), id)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    @Override
    public void onCommentChanged(String comment) {
        if (mTodoDao != null) {
            mTodoDao.setComment(comment);
        }
    }

    @Override
    public void onTodoRemove() {
        if (mTodoDao != null) {
            LoaderUtil.runLoader(LoaderManager.getInstance(this), 904, null,
                    new LoaderManager.LoaderCallbacks<Result<Integer>>() {
                        @Override
                        public Loader<Result<Integer>> onCreateLoader(int id, Bundle args) {
                            DeleteTodoLoader loader = new DeleteTodoLoader(mActivity);
                            // The id is read from mTodoDao when the loader is created, not when
                            // onTodoRemove is called.
                            loader.setTodoId(mTodoDao.getTodoId());
                            return loader;
                        }

                        @Override
                        public void onLoadFinished(Loader<Result<Integer>> loader, Result<Integer> result) {
                            // A result that arrives after the fragment is detached is dropped, so
                            // neither the host nor the handler is touched.
                            if (!isAdded()) {
                                return;
                            }

                            // The host is told the id from the arguments, not the id read from
                            // mTodoDao.
                            mCallbacks.onTodoRemoved(mTodoId);
                            Message message = Message.obtain();
                            // asks the handler to dismiss this dialog
                            message.what = 1;
                            mHandler.sendMessage(message);
                        }

                        @Override
                        public void onLoaderReset(Loader<Result<Integer>> loader) {

                        }
                    });
            // Progress stays up until the handler dismisses the dialog after the delete.
            showProgress();
        }
    }
}
