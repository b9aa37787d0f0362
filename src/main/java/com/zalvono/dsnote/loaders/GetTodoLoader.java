package com.zalvono.dsnote.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import com.zalvono.dsnote.daos.TodoDao;
import com.zalvono.dsnote.providers.NoteProvider;
import com.zalvono.dsnote.providers.TodoProvider;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.applog.core.SyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class GetTodoLoader extends AsyncTaskLoader<Result<TodoDao>> {
    private static final String TAG = "GetTodoLoader";
    private final String mTodoId;
    private final CountDownLatch mWaitLatch;

    private Result<TodoDao> mResult;

    /**
     * With a zero-count latch the background load starts without waiting.
     */
    public GetTodoLoader(Context context, String todoId) {
        this(context, todoId, new CountDownLatch(0));
    }

    /**
     * The load blocks until waitLatch reaches zero, so callers can hold the query back until some
     * other work has finished.
     */
    public GetTodoLoader(Context context, String todoId, CountDownLatch waitLatch) {
        super(context);
        mTodoId = todoId;
        mWaitLatch = waitLatch;
    }

    @Override
    public Result<TodoDao> loadInBackground() {
        try {
            // If interrupted, the wait is abandoned and the query still runs, so the load never
            // hangs on a latch that is never counted down.
            mWaitLatch.await();
        } catch (InterruptedException e) {
            SyLog.w("GetTodoLoader wait latch interrupted", e);
        }

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(TodoProvider.CONTENT_URI_TODOS + "/" + mTodoId);
            cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            // A missing row is reported as an IOException result instead of null, so the caller
            // always gets a Result.
            if (cursor == null || !cursor.moveToFirst()) {
                return new Result<>(new IOException("No task found: todoId: " + mTodoId));
            }

            // Flags are stored as integers, and only the value 1 counts as true below.
            int done = cursor.getInt(cursor.getColumnIndex("done"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long due = cursor.getLong(cursor.getColumnIndex("due_date"));
            int priority = cursor.getInt(cursor.getColumnIndex("priority"));
            long reminderOffset = cursor.getLong(cursor.getColumnIndex("reminder_offset"));
            String noteId = cursor.getString(cursor.getColumnIndex("note_id"));
            String comment = cursor.getString(cursor.getColumnIndex("comment"));
            int star = cursor.getInt(cursor.getColumnIndex("star"));

            // This can be null if the provider returns no cursor, which is distinct from an empty
            // list.
            List<TodoDao> subTasks = getSubTasks(mTodoId);

            TodoDao todo = new TodoDao.Builder()
                    .setTodoId(mTodoId)
                    .setDone(done == 1)
                    .setTitle(title)
                    .setDueTime(due)
                    .setPriority(priority)
                    .setReminderOffset(reminderOffset)
                    .setNoteId(noteId)
                    .setNoteTitle(getNoteTitle(noteId))
                    .setNotebookId(getNotebookId(noteId))
                    .setComment(comment)
                    .setStar(star == 1)
                    .setSubTasks(subTasks)
                    .build();
            return new Result<>(todo);
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    /**
     * Called when a load is complete, and its results are ready to be sent to its listener.
     *
     * @param result result to deliver
     */
    @Override
    public void deliverResult(Result<TodoDao> result) {
        // The loader was reset before this result arrived, so the result is dropped and mResult
        // keeps its null.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We don't need the result.
            releaseResources(result);
            return;
        }
        // The previous result is released only after the new one has been handed on, so a listener
        // never holds a released value.
        Result<TodoDao> oldResult = mResult;
        mResult = result;

        if (isStarted()) {
            super.deliverResult(mResult);
        }

        // At this point we can release the resources associated with 'oldResult' if needed; now that
        // the new result is delivered we know that it is no longer in use.
        if (oldResult != null && oldResult != mResult) {
            releaseResources(oldResult);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            // If we currently have a result available, deliver it immediately.
            deliverResult(mResult);
        }

        // takeContentChanged also clears the pending change flag, so one change triggers exactly
        // one reload.
        if (takeContentChanged() || mResult == null) {
            // If the data has changed since the last time it was loaded or is not currently available,
            // start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Called if the task was canceled before it was completed.  Gives the class a chance to clean
     * up post-cancellation and to properly dispose of the result.
     *
     * @param result result, if present
     */
    @Override
    public void onCanceled(Result<TodoDao> result) {
        super.onCanceled(result);
        releaseResources(result);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'mResult' if needed.
        if (mResult != null) {
            releaseResources(mResult);
            mResult = null;
        }
    }

    /**
     * Nothing is held by a Result here, so there is nothing to free; the calls stay as hooks for
     * the lifecycle order.
     */
    private void releaseResources(Result<TodoDao> result) {

    }

    private String getNoteTitle(String noteId) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            cursor = getContext().getContentResolver().query(uri, new String[]{"title"}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(cursor.getColumnIndex("title"));
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    /**
     * The note's parent_id is the notebook that holds it; null when the note is not found.
     */
    private String getNotebookId(String noteId) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(NoteProvider.CONTENT_URI_NOTES + "/" + noteId);
            cursor = getContext().getContentResolver().query(uri, new String[]{"parent_id"}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(cursor.getColumnIndex("parent_id"));
        } finally {
            IOUtils.closeSilently(cursor);
        }
    }

    private List<TodoDao> getSubTasks(String todoId) {
        Cursor subTaskCursor = null;
        try {
            Uri uri = Uri.parse(TodoProvider.CONTENT_URI_PARENT + "/" + todoId);
            // Sorting by "done desc" puts finished sub-tasks before open ones.
            subTaskCursor = getContext().getContentResolver().query(uri, new String[]{"object_id", "title", "done"}, null, null, "done desc");
            if (subTaskCursor == null) {
                return null;
            }

            List<TodoDao> subTasks = new ArrayList<TodoDao>();
            while (subTaskCursor.moveToNext()) {
                String subTaskId = subTaskCursor.getString(subTaskCursor.getColumnIndex("object_id"));
                String subTaskTitle = subTaskCursor.getString(subTaskCursor.getColumnIndex("title"));
                int done = subTaskCursor.getInt(subTaskCursor.getColumnIndex("done"));

                subTasks.add(new TodoDao.Builder()
                        .setTodoId(subTaskId)
                        .setTitle(subTaskTitle)
                        .setDone(done == 1).build());
            }

            return subTasks;
        } finally {
            IOUtils.closeSilently(subTaskCursor);
        }
    }
}
